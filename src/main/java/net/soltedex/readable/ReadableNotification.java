/*
 * Builds and posts the sync-progress notifications: one when a sync starts, a progress bar while
 * it runs, and a result summary when it ends. Each stage is posted under its own fixed id, so the
 * three can be on screen at once and are removed one at a time through clearSyncNotification or
 * all together through clearAllNotification. Posting again under the same id replaces that
 * notification in place, which is how repeated progress updates reuse one entry. Tapping a
 * notification opens PreMainActivity, except for the in-progress one posted by
 * updateSyncNotification, which opens StopSyncDialogActivity.
 */
package net.soltedex.readable;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class ReadableNotification {
    /**
     * Notification ids for the three sync stages; pass one of these to clearSyncNotification to
     * remove that stage's notification.
     */
    public static final int SYNC_START_ID = 100;
    public static final int SYNC_UPDATE_ID = 200;
    public static final int SYNC_FINISH_ID = 300;

    public static void startSyncNotification(Context context) {
        Intent notificationIntent = new Intent(context, PreMainActivity.class);
        // SINGLE_TOP delivers the intent to an existing PreMainActivity at the top of the stack
        // instead of starting another one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent that already
        // exists, updating its extras rather than creating a new one.
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(context,
                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // setOnlyAlertOnce keeps a re-post under the same id from alerting again, and setWhen(0)
        // leaves the notification with no meaningful timestamp.
        Notification notification = new NotificationCompat.Builder(context)
        .setContentIntent(notificationPendingIntent)
        .setSmallIcon(R.drawable.stat_notify_sync_anim0)
        .setOnlyAlertOnce(true)
        .setTicker(context.getString(R.string.message_sync_started))
        .setContentTitle("Readable")
        .setWhen(0)
        .build();

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(SYNC_START_ID, notification);
    }

    /**
     * Builds but does not post; the caller passes the result to NotificationManager.notify itself.
     */
    public static Notification initUpdateSyncNotification(Context context, int progress) {
        // PreMainActivityを表示
        Intent notificationIntent = new Intent(context, PreMainActivity.class);
        // CLEAR_TOP finishes any activities above an existing PreMainActivity in its task, so that
        // instance comes to the front.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(context,
                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // progress is a percentage against a maximum of 100: for example 42 gives "42%" as content
        // info and a bar 42/100 full.
        return new NotificationCompat.Builder(context)
        .setContentIntent(notificationPendingIntent)
        .setSmallIcon(R.drawable.stat_notify_sync_anim0)
        .setContentTitle(context.getString(R.string.message_sync_in_progress))
        .setContentInfo(String.valueOf(progress) + "%")
        .setContentText(context.getString(R.string.message_sync_tap))
        .setProgress(100, progress, false)
        .setWhen(0)
        .build();
    }

    public static void updateSyncNotivication(Context context, int progress, Notification notification) {
    }

    public static void updateSyncNotification(Context context,
            int progress) {
        // StopSyncDialogActivityを表示
        Intent notificationIntent = new Intent(context, StopSyncDialogActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(context,
                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The same layout as initUpdateSyncNotification, but tapping it opens
        // StopSyncDialogActivity.
        Notification notification = new NotificationCompat.Builder(context)
        .setContentIntent(notificationPendingIntent)
        .setSmallIcon(R.drawable.stat_notify_sync_anim0)
        .setContentTitle(context.getString(R.string.message_sync_in_progress))
        .setContentInfo(String.valueOf(progress) + "%")
        .setContentText(context.getString(R.string.message_sync_tap))
        .setProgress(100, progress, false)
        .setWhen(0)
        .build();


        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed SYNC_UPDATE_ID makes each call overwrite the previous progress notification
        // instead of adding a new one.
        nm.notify(SYNC_UPDATE_ID, notification);
    }

    public static void finishSyncNotification(Context context,
            int numSyncedItemsTotal, int numUnreadItemsTotal) {
        Intent notificationIntent = new Intent(context, PreMainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(context,
             0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Unlike the progress notifications, this one shows the current time and is dismissed when
        // tapped, because of setAutoCancel.
        Notification notification = new NotificationCompat.Builder(context)
        .setContentIntent(notificationPendingIntent)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(
                String.format(
                            context.getString(R.string.message_sync_result),
                            numSyncedItemsTotal,
                            ""))
        .setAutoCancel(true)
        .setWhen(System.currentTimeMillis())
        .setContentText(String.format(
                            context.getString(R.string.message_sync_unread),
                            numUnreadItemsTotal,
                            ""))
        .build();

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(SYNC_FINISH_ID, notification);
    }

    public static void clearSyncNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    public static void clearAllNotification(Context context) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }
}
