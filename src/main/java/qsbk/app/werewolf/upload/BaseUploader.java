/*
 * Uploads a file through an UploadManager that the subclass builds on the first call and that is
 * reused after that. Each upload turns its params into prefixed custom variables. Its progress and
 * completion handlers loop over the listener list when they are called, so a listener added during
 * an upload still hears it.
 */
package qsbk.app.werewolf.upload;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads one file with the UploadManager the subclass creates and reports progress and the
 * result to every added listener.
 */
public abstract class BaseUploader {
    /**
     * Only grows; null callbacks are skipped.
     */
    private final List<UploadCallback> mListeners = new ArrayList<>();
    private UploadManager mUploadManager;

    protected abstract UploadManager creatUploadManager();

    public void addUploadListener(UploadCallback callback) {
        if (callback != null) {
            mListeners.add(callback);
        }
    }

    /**
     * Custom variables must carry the "x:" prefix to reach the upload callback, so params keys
     * without it get it added.
     */
    public void uploadFile(String path, String key, String token, Map<String, String> params) {
        if (mUploadManager == null) {
            mUploadManager = creatUploadManager();
        }
        Map<String, String> vars = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // {"uid": "5"} becomes {"x:uid": "5"}; if both "uid" and "x:uid" are given,
                // whichever is iterated last wins.
                vars.put(entry.getKey().startsWith("x:") ? entry.getKey() : "x:" + entry.getKey(), entry.getValue());
            }
        }
        UploadOptions options = new UploadOptions(vars, null, false, new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
                for (UploadCallback listener : mListeners) {
                    listener.uploadProgress(key, percent);
                }
            }
        }, null);
        mUploadManager.put(path, key, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                for (UploadCallback listener : mListeners) {
                    // Every listener gets the same outcome: isOK and the error text from
                    // ResponseInfo, plus the response body.
                    listener.uploadStat(key, info.isOK(), info.error, response);
                }
            }
        }, options);
    }
}
