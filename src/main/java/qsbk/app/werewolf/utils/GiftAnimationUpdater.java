/*
 * Keeps locally stored gift frame animations in step with the cached gift configuration by
 * downloading zipped frame sets, checking them, unpacking them and scrambling the frames.
 * checkUpdate guards on network, Wi-Fi (for background runs) and free storage, then
 * buildIncrementUpdateUrlIfRequired asks downloadFrameAnimations which gifts are stale and starts
 * one FileDownloader queue for them. Each finished download is handed to a shared thread pool,
 * where its MD5 is compared with the one carried in the task tag before it is unzipped into a
 * per-gift directory. The hash is then remembered in preferences, and encrypt XORs the start of
 * each frame file unless the device is flagged low spec.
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
import qsbk.app.core.model.GiftItem;
import qsbk.app.core.utils.AppVersion;
import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.Md5Utils;
import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.StoragePaths;
import qsbk.app.core.utils.ZipUtils;

/**
 * 礼物帧动画更新
 */
public class GiftAnimationUpdater {
    private static final String TAG = GiftAnimationUpdater.class.getSimpleName();
    /**
     * Shared by every completed download, so unzipping and encryption run off the downloader
     * callback thread; one thread more than the number of CPU cores.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(AppVersion.getCpuNumCores() + 1);

    public static void checkUpdate() {
        checkUpdate(false);
    }

    /**
     * Returns silently when any precondition fails: no network, background mode without Wi-Fi,
     * external storage missing or under 50 MB free, or internal storage under 10 MB free. For
     * example, 49 MB free on external storage stops the update.
     */
    public static void checkUpdate(boolean isBackground) {//更新礼物动画检查
        if (!NetworkUtils.getInstance().isNetworkAvailable()) {
            return;
        }

        if (isBackground && !NetworkUtils.getInstance().isWifiAvailable()) {
            return;
        }

        // Sizes are divided by 1024 twice, so the thresholds are in MB; integer division rounds
        // down, so 50.9 MB counts as 50.
        if (!AppVersion.isExternalStorageAvailable() || (AppVersion.getAvailableExternalMemorySize() / 1024 / 1024) < 50) {
            return;
        }

        if ((AppVersion.getAvailableInternalMemorySize() / 1024 / 1024) < 10) {
            return;
        }

        buildIncrementUpdateUrlIfRequired();
    }

    private static void buildIncrementUpdateUrlIfRequired() {
        final List<GiftItem> giftItems = GameConfigCache.getInstance().getGiftList();
        final Map<Long, GiftAnimation> animations = GameConfigCache.getInstance().getGiftFrameAnimations();
        // The gift list only gates the update; the stale animations are found from the animations
        // map, and nothing is queued when that map is null.
        if (giftItems != null && giftItems.size() > 0) {
            // Downloaded zips land under the app storage path before they are unpacked into the
            // animation directory.
            FileDownloadUtils.setDefaultSaveRootPath(StoragePaths.getPath());
            final FileDownloadListener fileDownloadListener = new FileDownloadListener() {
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
                protected void completed(final BaseDownloadTask task) {
                    Logger.d(TAG, "completed " + task.getTag() + " -> " + task.getUrl() + " and " + task.getFilename() + " -> " + task.getTargetFilePath());
                    // The check, unzip and encryption are blocking file work, so they run on the
                    // pool instead of in the callback.
                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (task.getTag() instanceof String) {
                                String tag = (String) task.getTag();
                                if (tag.contains("$")) {
                                    // The tag built in downloadFrameAnimations has the form
                                    // giftId$zip$md5, so a valid tag splits into exactly three
                                    // parts: gift id, type and expected hash.
                                    final String[] infos = tag.split("\\$");
                                    if (infos.length == 3) {
                                        if (infos[1].equals("zip")) {
                                            final String srcFilePathName = task.getTargetFilePath();
                                            final String desFilePathName = Environment.getExternalStorageDirectory() + "/QbWolf/.Animation/" + infos[0];

                                            // Any existing directory is wiped and recreated so
                                            // frames from an older version cannot mix with the new
                                            // ones.
                                            final File desFileDir = new File(desFilePathName);
                                            if (!desFileDir.exists()) {
                                                desFileDir.mkdirs();
                                            } else {
                                                FileUtils.deleteDir(desFilePathName, true);
                                                desFileDir.mkdirs();
                                            }

                                            File cacheFile = new File(srcFilePathName);
                                            // A missing zip, a directory that could not be
                                            // created, or an MD5 that differs from the tag's hash
                                            // removes both the directory and the zip, so the next
                                            // check queues the gift again.
                                            if (!cacheFile.exists() || !desFileDir.exists() || !infos[2].equals(Md5Utils.getMd5ByFile(cacheFile, true))) {
                                                FileUtils.deleteDir(desFilePathName, true);
                                                FileUtils.deleteFileIfExist(srcFilePathName);
                                                return;
                                            }
                                            try {
                                                ZipUtils.unZipFile(srcFilePathName, desFilePathName, new ZipUtils.UnzipListener() {
                                                    @Override
                                                    public void onFinished() {
                                                        FileUtils.deleteFileIfExist(srcFilePathName);
                                                        // The stored hash is what downloadFrameAnimations
                                                        // compares with gift.m on the next check, so it is
                                                        // written only after a successful unzip.
                                                        PreferenceUtils.instance().putString("giftId_" + infos[0], infos[2]);
                                                        //低规格机型image 不加密
                                                        if (!JsonUtils.getInstance().isLowSpecificationDevice()) {
                                                            encrypt(desFilePathName);
                                                        }
                                                    }
                                                });
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                // A failed unzip leaves the directory empty, so the
                                                // file count no longer matches and the gift is
                                                // downloaded again on a later check.
                                                FileUtils.deleteDir(desFilePathName, true);
                                            }
                                        }
                                    }
                                }

                            }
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
                }

                @Override
                protected void warn(BaseDownloadTask task) {
                    Logger.d(TAG, "warn " + task.getTag() + " -> " + task.getUrl());
                }
            };

            final List<BaseDownloadTask> downloadTasks = new ArrayList<>();
            downloadFrameAnimations(animations, downloadTasks);

            // A queue is built only when at least one gift is stale; progress callbacks are
            // switched off and each task is retried up to three times.
            if (downloadTasks.size() > 0) {
                FileDownloadQueueSet queueSet = new FileDownloadQueueSet(fileDownloadListener);
                queueSet.disableCallbackProgressTimes();
                queueSet.setAutoRetryTimes(3);

                queueSet.downloadTogether(downloadTasks);
                queueSet.start();
            }
        }
    }

    /**
     * Scrambles each file directly inside the directory (subdirectories are not entered) and
     * replaces it with a .ecp copy. Files already ending in .ecp are skipped, so running it twice
     * does not scramble a file twice. A failure on one file is printed and the loop moves on.
     */
    public static void encrypt(String filePathName) {
        File dir = new File(filePathName);
        if (!dir.exists()) return;
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {

            if (file.getAbsolutePath().endsWith(".ecp"))
                continue;
            try {

                byte[] bytes = FileUtils.fileToBytes(file.getAbsolutePath());

                if (bytes != null) {
                    encrypt(bytes);
                    String filePathName0 = file.getAbsolutePath();
                    // Only a .png suffix is stripped: frame1.png becomes frame1.ecp, while
                    // frame1.jpg becomes frame1.jpg.ecp.
                    if (filePathName0.endsWith(".png")) {
                        filePathName0 = filePathName0.substring(0, filePathName0.length() - 4);
                    }
                    File newFile = new File(filePathName0 + ".ecp");
                    // The source is deleted only after the new file is written.
                    FileOutputStream fs = new FileOutputStream(newFile);
                    try {
                        fs.write(bytes);
                        fs.flush();
                    } finally {
                        fs.close();
                    }
                    // The original is removed after the stream is closed, so a failed write leaves
                    // the source in place.
                    file.delete();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * XORs each of the first 100 bytes with its own index; the index is read before i++ takes
     * effect. A byte 5 at index 3 becomes 5 ^ 3 = 6, and applying the same step again restores the
     * byte.
     */
    private static void encrypt(byte[] data) {

        int i = 0;
        while (i < 100) {
            data[i] = (byte) (data[i] ^ i++);
        }
    }


    /**
     * Adds one download task to downloadTasks for each gift that has a non-null gift.r and whose
     * stored hash or frame file count is out of date. Gifts with a null gift.r are skipped, as is
     * everything when the map is null.
     */
    public static void downloadFrameAnimations(Map<Long, GiftAnimation> animations, List<BaseDownloadTask> downloadTasks) {
        if (animations == null)
            return;

        for (Map.Entry<Long, GiftAnimation> entry : animations.entrySet()) {
            GiftAnimation gift = entry.getValue();
            Long giftId = entry.getKey();
            if (gift.r != null) {
                String animationInImage = Environment.getExternalStorageDirectory() + "/QbWolf/.Animation/" + giftId;
                File name = new File(animationInImage);

                File[] subNames = name.listFiles();
                // When no hash has been stored for the gift, the lookup returns the placeholder
                // string md5, so a download is queued unless gift.m equals it.
                String md5 = PreferenceUtils.instance().getString("giftId_" + giftId, "md5");

                // Stale means the stored hash differs from gift.m, the directory cannot be listed
                // (for example it does not exist), or its file count differs from gift.f.
                if (!md5.equals(gift.m) || (subNames == null || subNames.length != gift.f)) {
                    // The tag carries the gift id and expected hash to the completed callback,
                    // which parses it back.
                    downloadTasks.add(FileDownloader.getImpl().create(gift.r).setTag(giftId + "$zip$" + gift.m));
                }
            }
        }
    }
}
