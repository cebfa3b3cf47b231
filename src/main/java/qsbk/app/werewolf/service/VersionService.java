/*
 * Downloads an update APK from a URL to external storage while showing progress in a notification.
 * launch passes the URL in the "data" extra. onStartCommand derives the target file and starts
 * FileDownloader with the shared listener. That listener tracks progress, redraws the notification
 * only when the percentage rises, and opens the package installer on the downloaded file when it
 * finishes. Failure or reaching 100 percent cancels notification 0 and stops the service.
 */
package qsbk.app.werewolf.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.FileDownloader;

public class VersionService extends Service {

    private static final int NOTIFICATION_ID = 1;

    private NotificationManager notificationMrg;
    /**
     * This is the last percentage shown. A new notification is posted only when progress goes
     * above it.
     */
    private int old_process = 0;
    private int progress;
    private String mApkUrl;
    /**
     * Set on each start and cleared after the first progress update, so only the first
     * notification plays sound and vibration.
     */
    private boolean isFirstStart = false;
    private Notification notification = null;
    private File mDesFile;

    public static void launch(Context context, String url) {
        Intent intent = new Intent(context, VersionService.class);
        intent.putExtra("data", url);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            isFirstStart = true;
            notificationMrg = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mApkUrl = intent.getStringExtra("data");

            mDesFile = new File(Environment.getExternalStorageDirectory(), mApkUrl.substring(mApkUrl.lastIndexOf("/"), mApkUrl.length()));
            downLoadApk();
        } catch (Exception e) {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void downLoadApk() {
        FileDownloader.getInstance().download(mApkUrl, mDesFile, downloadListener);
    }

    private FileDownloader.DownloadListener downloadListener = new FileDownloader.DownloadListener() {
        @Override
        public void onStart(String url) {
            // -1 marks an unknown percentage. displayNotificationMessage then omits the progress
            // bar.
            setProgress(-1);
        }

        @Override
        public void onProgress(String url, long bytesRead, long contentLength) {
            // Multiplying before dividing keeps integer precision. For example, 512 of 2048 bytes
            // gives 51200 / 2048 = 25.
            int process = (int) ((bytesRead * 100) / contentLength);
            setProgress(process);
            // Above 99 the notification with id 0 is cancelled and the service stops. Below that,
            // the bar is redrawn only for a higher percentage.
            if (progress > 99) {
                notificationMrg.cancel(0);
                stopSelf();
            } else {
                if (progress > old_process) {
                    displayNotificationMessage();
                }
                old_process = progress;
                isFirstStart = false;
            }
        }

        @Override
        public void onFinished(String url) {
            // Opens the installer for the downloaded file. NEW_TASK is needed because the call
            // starts from a non-activity context.
            Intent mIntent = new Intent(Intent.ACTION_VIEW);
            mIntent.setDataAndType(Uri.fromFile(mDesFile), "application/vnd.android.package-archive");
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(mIntent);
            stopSelf();
        }

        @Override
        public void onFailure(String url, Throwable e) {
            setProgress(-1);
            notificationMrg.cancel(0);
            stopSelf();
        }
    };

    /**
     * 设置通知的当前进度
     */
    public void setProgress(int process) {
        this.progress = process;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 显示更新进度的通知
     */

    private void displayNotificationMessage() {
        Context context = getApplicationContext();
        String source = context.getString(R.string.main_updating);
        String message = AppHelper.formatAppName(source);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(message);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setAutoCancel(true);
        builder.setTicker(message);
        // With progress -1 the notification is built without a bar and is not marked ongoing by
        // the builder.
        if (progress != -1) {
            builder.setProgress(100, this.progress, false);
            builder.setOngoing(true);
        }
        // The content intent targets this service class and wraps it with
        // PendingIntent.getActivity. NOTIFICATION_ID serves only as its request code.
        Intent intent = new Intent(this, this.getClass());//指定内容意图
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingintent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingintent);
        notification = builder.build();
        // After the first update, sound and vibration repeat only when progress passes 97.
        if (isFirstStart) {
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        } else {
            if (progress > 97) {
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
        }
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // Posts under id 0, the same id the cancel calls in the listener remove.
        notificationMrg.notify(0, notification);
    }

}
