/*
 * Downloads the frame-animation zip packages listed in GameConfigCache when the local copy is
 * stale, unpacks each into its own folder, then rewrites the unpacked files. checkUpdate filters
 * on network, Wi-Fi and free space, and buildIncrementUpdateUrlIfRequired collects tasks through
 * downloadFrameAnimations and starts them as one queue. Each task's tag "gameFlag$zip$md5" carries
 * everything the completed callback needs. Unzipping and rewriting run on executorService, and the
 * preference "animName_<gameFlag>" records the md5 of the last unpacked package for the next
 * staleness check.
 */
package qsbk.app.werewolf.utils;

import android.os.Environment;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import qsbk.app.core.model.GiftAnimation;
import qsbk.app.core.utils.AppVersion;
import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.StoragePaths;
import qsbk.app.core.utils.ZipUtils;
import qsbk.app.werewolf.model.AnimationResource;

public class AnimationUpdater {
    private static final String TAG = AnimationUpdater.class.getSimpleName();
    /**
     * Static pool of core count + 1 threads shared by all completed callbacks for the life of the
     * process.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(AppVersion.getCpuNumCores() + 1);

    public static void checkUpdate() {
        checkUpdate(false);
    }

    /**
     * wifiOnly true skips the check unless Wi-Fi is up; the storage checks divide bytes by 1024 *
     * 1024, so 40 MB free external storage fails the 50 MB minimum and returns.
     */
    public static void checkUpdate(boolean wifiOnly) {
        if (NetworkUtils.getInstance().isNetworkAvailable()) {
            if (wifiOnly && !NetworkUtils.getInstance().isWifiAvailable()) {
                return;
            }
            if (!AppVersion.isExternalStorageAvailable()) {
                return;
            }
            if (AppVersion.getAvailableExternalMemorySize() / (1024 * 1024) < 50) {
                // 外置存储空间低于50M
                return;
            }
            if (AppVersion.getAvailableInternalMemorySize() / (1024 * 1024) < 10) {
                // 内置存储空间低于10M
                return;
            }
            // 构造增量更新任务并执行
            buildIncrementUpdateUrlIfRequired();
        }
    }

    private static void buildIncrementUpdateUrlIfRequired() {
        Map<String, AnimationResource> otherGameAnimations = GameConfigCache.getInstance().getGameFrameAnimations();
        // With no configured animations no listener or queue is created.
        if (otherGameAnimations == null || otherGameAnimations.size() <= 0) {
            return;
        }
        // Set before any task is created so downloads land under StoragePaths.getPath().
        FileDownloadUtils.setDefaultSaveRootPath(StoragePaths.getPath());
        FileDownloadListener listener = new FileDownloadListener() {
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
            }

            @Override
            protected void blockComplete(BaseDownloadTask task) {
                Logger.d(TAG, "blockComplete " + task.getTag() + " -> " + task.getUrl());
            }

            @Override
            protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {
                Logger.d(TAG, "retry " + task.getTag() + " -> " + task.getUrl());
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                Logger.d(TAG, "completed " + task.getTag() + " -> " + task.getUrl() + " and " +
                        task.getFilename() + " -> " + task.getTargetFilePath());
                // Unzipping and file rewriting move onto the pool instead of running in the
                // download callback.
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (task.getTag() instanceof String) {
                            String tag = (String) task.getTag();
                            if (tag.contains("$")) {
                                String[] infos = tag.split("\\$");
                                // The tag must split into exactly three parts with "zip" in the
                                // middle, e.g. "wolf$zip$abc" gives folder "wolf" and md5 "abc"; a
                                // game flag containing "$" gives more parts and the package is
                                // ignored.
                                if (infos.length == 3) {
                                    if (infos[1].equals("zip")) {
                                        String srcFilePathName = task.getTargetFilePath();
                                        String destFilePath = Environment.getExternalStorageDirectory() + "/QbWolf/.Animation/" + infos[0];
                                        File destFile = new File(destFilePath);
                                        // An existing folder is deleted and recreated so files
                                        // from an older package never mix with the new one.
                                        if (!destFile.exists()) {
                                            destFile.mkdirs();
                                        } else {
                                            FileUtils.deleteDir(destFilePath, true);
                                            destFile.mkdirs();
                                        }
                                        // If the zip or the folder is missing, both are removed
                                        // and no md5 is recorded, so the next check downloads
                                        // again.
                                        if (new File(srcFilePathName).exists() && destFile.exists()) {
                                            try {
                                                ZipUtils.unZipFile(srcFilePathName, destFilePath, new ZipUtils.UnzipListener() {
                                                    @Override
                                                    public void onFinished() {
                                                        FileUtils.deleteFileIfExist(srcFilePathName);
                                                        // The md5 is recorded only after unzipping finishes,
                                                        // so an interrupted unpack keeps the old value and
                                                        // triggers a new download later.
                                                        PreferenceUtils.instance().putString("animName_" + infos[0], infos[2]);
                                                        // Devices reported as low specification keep the
                                                        // unpacked files unchanged.
                                                        if (!JsonUtils.getInstance().isLowSpecificationDevice()) {
                                                            encrypt(destFilePath);
                                                        }
                                                    }
                                                });
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                // On failure the partial folder is deleted while the
                                                // downloaded zip stays where it is.
                                                FileUtils.deleteDir(destFilePath, true);
                                            }
                                        } else {
                                            FileUtils.deleteDir(destFilePath, true);
                                            FileUtils.deleteFileIfExist(srcFilePathName);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }

            @Override
            protected void paused(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {
                Logger.d(TAG, "paused " + task.getTag() + " -> " + task.getUrl());
            }

            @Override
            protected void error(final BaseDownloadTask task, final Throwable e) {
                Logger.d(TAG, "error " + task.getTag() + " -> " + task.getUrl());
            }

            @Override
            protected void warn(final BaseDownloadTask task) {
                Logger.d(TAG, "warn " + task.getTag() + " -> " + task.getUrl());
            }
        };

        List<BaseDownloadTask> downloadTasks = new ArrayList<>();
        downloadFrameAnimations(otherGameAnimations, downloadTasks);

        if (downloadTasks.size() > 0) {
            // All tasks share the one listener, run in parallel, each retry up to 3 times, and
            // skip per-progress callbacks.
            FileDownloadQueueSet downloadQueue = new FileDownloadQueueSet(listener);
            downloadQueue.disableCallbackProgressTimes();
            downloadQueue.setAutoRetryTimes(3);       // 自动重试3次
            downloadQueue.downloadTogether(downloadTasks);
            downloadQueue.start();
        }
    }

    /**
     * Walks the folder recursively and replaces each file not ending in ".ecp" with a transformed
     * copy, e.g. "a.png" becomes "a.ecp" and "b.json" becomes "b.json.ecp". Skipping ".ecp" files
     * keeps a second run from transforming them again, and a failure on one file is printed while
     * the rest continue.
     */
    public static void encrypt(String targetDirPath) {
        File targetDir = new File(targetDirPath);
        if (targetDir.exists()) {
            File[] files = targetDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        encrypt(file.getPath());
                    } else {
                        if (!file.getAbsolutePath().endsWith(".ecp")) {
                            try {
                                byte[] bs = FileUtils.fileToBytes(file.getAbsolutePath());
                                if (bs != null) {
                                    encrypt(bs);
                                    String filePath = file.getAbsolutePath();
                                    if (filePath.endsWith(".png")) {
                                        filePath = filePath.substring(0, filePath.length() - 4);
                                    }
                                    File encryptedFile = new File(filePath + ".ecp");
                                    FileOutputStream fileOutputStream = new FileOutputStream(encryptedFile);
                                    try {
                                        fileOutputStream.write(bs);
                                        fileOutputStream.flush();
                                    } finally {
                                        fileOutputStream.close();
                                    }
                                    // The original is deleted only after the .ecp file was fully
                                    // written. A failure before this point leaves the file
                                    // untouched.
                                    file.delete();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * XORs each of the first 100 bytes with its index in place; applying it twice restores the
     * bytes.
     */
    private static void encrypt(byte[] bs) {
        for (int i = 0; i < 100; ++i) {
            bs[i] ^= i;
        }
    }

    /**
     * Only builds tasks into the caller's list; nothing is started here. An entry is skipped when
     * the stored md5 equals resource.md5 and its folder's top level holds exactly fileCount
     * entries; a missing folder or the "md5" default forces a download.
     */
    public static void downloadFrameAnimations(Map<String, AnimationResource> resources, List<BaseDownloadTask> downloadTasks) {
        if (resources != null) {
            String currentAnimName;
            for (Map.Entry<String, AnimationResource> entry : resources.entrySet()) {
                GiftAnimation resource = entry.getValue();
                String gameFlag = entry.getKey();
                if (resource.url != null) {
                    File currentResDir = new File(entry.getValue().getPath());
                    File[] files = currentResDir.listFiles();
                    currentAnimName = PreferenceUtils.instance().getString("animName_" + gameFlag, "md5");
                    if (currentAnimName.equals(resource.md5) && files != null && files.length == resource.fileCount) {
                        continue;
                    }
                    BaseDownloadTask task = FileDownloader.getImpl().create(resource.url).setTag(gameFlag + "$zip$" + resource.md5);
                    downloadTasks.add(task);
                }
            }
        }
    }
}
