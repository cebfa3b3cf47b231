/*
 * Downloads effect bundles as one FileDownloader queue set and keeps unfinished tasks in tasks.
 * downloadEffectItem adds a task unless the item is already cached with a matching md5 or is
 * already queued. Each download method then starts every pending task together. When a task
 * completes, a worker thread copies the file into a per-sid folder on external storage and stores
 * the md5 in preferences, then success is reported on the main thread. The tag "effectId$sid$md5"
 * carries an item's identity through all callbacks.
 */
package qsbk.app.werewolf.ui.faceunity;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import qsbk.app.core.utils.AppVersion;
import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.werewolf.utils.GameConfigCache;

public class EffectDownloader {
    private static final String TAG = EffectDownloader.class.getSimpleName();
    /**
     * A shared pool sized to cores + 1 does the post-download folder wiping and file copying off
     * the callback thread.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(AppVersion.getCpuNumCores()+1);

    /**
     * Pending tasks, used to skip duplicate tags and to decide the isFinished flag; entries leave
     * on error or after completion is posted.
     */
    private final List<BaseDownloadTask> tasks = new ArrayList<>();
    private DownloadListener mDownLoadListener;
    private final FileDownloadListener downloadListener = new FileDownloadListener() {
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Logger.d(TAG, "pending " + task.getTag() + " -> " + task.getUrl());

        }

        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
            Logger.d(TAG, "connected " + task.getTag() + " -> " + task.getUrl());
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Logger.d(TAG, "progress " + task.getTag() + " -> " + task.getUrl());
            if(mDownLoadListener != null){
                // Integer percent of bytes so far: 512 of 2048 bytes gives 51200 / 2048 = 25.
                mDownLoadListener.onDownloadProgress(task.getTag().toString(), (soFarBytes * 100) / totalBytes);
            }
        }

        @Override
        protected void blockComplete(final BaseDownloadTask task) {
            Logger.d(TAG, "blockComplete " + task.getTag() + " -> " + task.getUrl());
        }

        @Override
        protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {
            Logger.d(TAG, "retry " + task.getTag() + " -> " + task.getUrl());
        }

        @Override
        protected void completed(final BaseDownloadTask task) {
            Logger.d(TAG, "completed " + task.getTag() + " -> " + task.getUrl() + " and " + task.getFilename() + " -> " + task.getTargetFilePath());
            final String tag = task.getTag().toString();
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // A tag built by downloadEffectItem splits into three parts, "effectId", sid
                    // and md5; any other shape is reported as completed without copying.
                    String[] split = tag.split("\\$");
                    if(split.length != 3){
                        notifyCompleted(task);
                        return;
                    }
                    String targetFilePath = task.getTargetFilePath();
                    // Each sid gets its own folder, and an existing folder is wiped first so an
                    // older bundle cannot remain beside the new one.
                    String bundlePath = Environment.getExternalStorageDirectory() + "/QbWolf/.Effect/" + split[1];
                    Logger.e(TAG, targetFilePath);
                    Logger.e(TAG, bundlePath);
                    File file = new File(bundlePath);
                    if(!file.exists()) {
                        file.mkdirs();
                    }else{
                        FileUtils.deleteDir(bundlePath , true);
                        file.mkdirs();
                    }
                    // For sid 7 this is .../QbWolf/.Effect/7/effectId_7.bundle, because split[0]
                    // is always "effectId".
                    File bundle = new File(bundlePath + "/" + split[0] + "_" + split[1] + ".bundle");
                    File targetFile = new File(targetFilePath);
                    if(targetFile.exists()){
                        FileUtils.copyfile(targetFile, bundle, true);
                        // Records the md5 under "effectId_<sid>", the key downloadEffectItem reads
                        // to decide whether a re-download is needed.
                        PreferenceUtils.instance().putString("effectId_"+split[1], split[2]);
                    }else{
                        // When the downloaded file is missing, the empty bundle folder and any
                        // leftover target file are removed so the cache check will not pass later.
                        FileUtils.deleteDir(bundlePath , true);
                        FileUtils.deleteFileIfExist(targetFilePath);
                    }
                    // Success is reported in both branches, including when no bundle was produced.
                    notifyCompleted(task);
                }
            });
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Logger.d(TAG, "paused " + task.getTag() + " -> " + task.getUrl());

        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            Logger.d(TAG, "error " + task.getTag() + " -> " + task.getUrl());
            // A failed task is dropped so it is not resubmitted and does not hold isFinished
            // false; no listener callback is made for it.
            tasks.remove(task);
        }

        @Override
        protected void warn(BaseDownloadTask task) {
            Logger.d(TAG, "warn " + task.getTag() + " -> " + task.getUrl());
        }

    };

    private FileDownloadQueueSet queueSet = new FileDownloadQueueSet(downloadListener);

    public void setDownLoadListener(DownloadListener downLoadListener){
        mDownLoadListener = downLoadListener;
    }

    public void download(EffectItem effectItem){
        Logger.d(TAG, Environment.getExternalStorageDirectory() + "/QbWolf/.Effect/");
        // The close and download-all items have nothing to fetch.
        if(effectItem == null || effectItem.isDownloadAll() || effectItem.isCloseEffectItem()){
            return;
        }
        downloadEffectItem(effectItem);
        // Submits the whole pending list, including tasks queued earlier that have not finished
        // yet, and retries each failing task up to 3 times before error is called.
        if (tasks.size() > 0) {
            queueSet.disableCallbackProgressTimes();
            queueSet.setAutoRetryTimes(3);
            queueSet.downloadTogether(tasks);
            queueSet.start();
        }
    }

    public void download(List<EffectItem> effectItems){
        if(effectItems == null || effectItems.isEmpty()){
            return;
        }
        for(EffectItem effectItem : effectItems){
            if(effectItem.isDownloadAll() || effectItem.isCloseEffectItem()){
                continue;
            }
            downloadEffectItem(effectItem);
        }
        if (tasks.size() > 0) {
            queueSet.disableCallbackProgressTimes();
            queueSet.setAutoRetryTimes(3);
            queueSet.downloadTogether(tasks);
            queueSet.start();
        }

    }

    public void downloadEffectItem(EffectItem effectItem){
        if (effectItem == null || TextUtils.isEmpty(effectItem.dwn)) {
            return;
        }
        // The folder is created if missing so listFiles returns an array rather than null; an
        // empty folder counts as not downloaded.
        final File bundlePath = new File(GameConfigCache.getInstance().getEffectDir(effectItem.sid));
        if (!bundlePath.exists()) {
            bundlePath.mkdirs();
        }
        File[] files = bundlePath.listFiles();
        String id = "effectId_"+effectItem.sid;
        // Without a stored value the literal "md5" is returned. An item is skipped only when the
        // stored md5 equals its m and its folder holds at least one file.
        String md5 = PreferenceUtils.instance().getString(id, "md5");
        if(TextUtils.equals(md5, effectItem.m) && files != null && files.length != 0){
            //已经下载的话就不再下载了
            return;
        }
        // This tag format is what completed() splits on "$" to recover the sid and md5.
        String tag = "effectId$"+effectItem.sid+"$"+effectItem.m;
        //判断是不是已经在下载列表里了
        if(tasks.size() > 0){
            for(BaseDownloadTask downLoadTask : tasks){
                if(TextUtils.equals(tag, downLoadTask.getTag().toString())){
                    return;
                }
            }
        }
        // Only creates the task; it runs when a download method submits the pending list.
        tasks.add(FileDownloader.getImpl().create(effectItem.dwn).setTag(tag));
    }

    private void notifyCompleted(final BaseDownloadTask task) {
        // Runs on the main thread once the copy has finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Marks the full tag as done in preferences.
                PreferenceUtils.instance().putBoolean(task.getTag().toString(), true);
                tasks.remove(task);
                if(mDownLoadListener != null){
                    // isFinished becomes true once this was the last pending task.
                    mDownLoadListener.onDownLoadSuccess(task.getTag().toString(), tasks.isEmpty());
                }
            }
        });
    }

    public interface DownloadListener{
        void onDownLoadSuccess(String dwnTag, boolean isFinished);

        void onDownloadProgress(String dwnTag, int progress);
    }
}
