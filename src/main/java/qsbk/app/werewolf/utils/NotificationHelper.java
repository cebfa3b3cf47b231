/*
 * Posts and removes status-bar notifications by id. The Intent overload falls back to the app name
 * for an empty title, wraps the intent in a pending activity intent, and uses the title as the
 * ticker. The general overload supplies the app icon when no large icon is given, shows the full
 * content in expanded big-text style, and adds default sound and vibration before posting. cancel
 * removes a notification by the same id used to post it.
 */
package qsbk.app.werewolf.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import qsbk.app.werewolf.R;

public class NotificationHelper {
    /**
     * @param context   上下文
     * @param intent    点击时启动的intent
     * @param title     标题
     * @param content   内容
     * @param notifyRid 消息id
     */
    public static void notification(Context context, Intent intent, String title,
                                    String content, final int notifyRid) {
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.app_name);
        }

        // Using notifyRid as the request code keeps pending intents for different ids apart.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same code, and
        // FLAG_ONE_SHOT lets it fire only once.
        notification(context, notifyRid, PendingIntent.getActivity(context, notifyRid, intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT),
                title, content, null, title);
    }

    public static void notification(Context context, int notifyId, PendingIntent pendingIntent,
                                    String title, String content, Bitmap largeIcon, String tick) {
        if (largeIcon == null) {
            // The icon is decoded from resources again on each call that has no large icon.
            largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon);
        }
        Notification notification = new NotificationCompat.Builder(context).setAutoCancel(true)
                .setContentIntent(pendingIntent).setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.mipmap.ic_launcher).setLargeIcon(largeIcon)
                .setTicker(tick)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content)).build();

        // The flags are OR-ed into defaults, so sound and vibration are added without clearing any
        // defaults already set.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already shown replaces that notification instead of adding a
        // second one.
        notificationManager.notify(notifyId, notification);
    }

    public static void cancel(Context context, int notifyId) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Works only for notifications posted by this app under the same id.
        notificationManager.cancel(notifyId);
    }
}
