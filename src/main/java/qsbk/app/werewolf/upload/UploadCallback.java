/*
 * Receives upload progress per key and a status report with its JSON body.
 */
package qsbk.app.werewolf.upload;

import org.json.JSONObject;

public interface UploadCallback {
    void uploadProgress(String key, double percent);

    void uploadStat(String netId, boolean isOK, String info, JSONObject jsonObject);
}
