/*
 * Builds and posts the app's notifications with NotificationCompat on a single high-importance
 * channel. Every post goes through manager, which creates the channel on Android O and later and
 * remembers the application context. cancelCallNotification relies on that remembered context, so
 * it only acts after a notification has been posted in this process. builder supplies the shared
 * parts (icon, title, text, tap intent, avatar), and the public methods add the message count or
 * the call's full-screen behaviour; updateBadge sends a launcher broadcast instead.
 */
package com.jalnono.android.app.jin.talk.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.talk.PopupActivity;

/**
 * Talk notifications on one channel: a message, an incoming video call (full screen over the lock
 * screen, opening PopupActivity), and the launcher badge.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "jin_talk";
    // Message notifications use their talk row id, which starts at 1.
    private static final int CALL_NOTIFICATION_ID = 0;
    /**
     * Set by manager, so cancelCallNotification can cancel without being given a context; it stays
     * null until the first notification is posted.
     */
    private static Context appContext;

    private static NotificationManager manager(Context context) {
        appContext = context.getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps the existing channel, so calling
            // this on every post does not add a second one.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.util_notification_channel), NotificationManager.IMPORTANCE_HIGH));
        }
        return manager;
    }

    private static PendingIntent activityIntent(Context context, int requestCode, Intent intent) {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent, so a
        // repeated notification opens with the newest intent; FLAG_IMMUTABLE keeps the receiver
        // from changing it.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    /** encodedAvatar is the sender's Base64 avatar, or null. */
    private static NotificationCompat.Builder builder(Context context, Intent intent, int id, String encodedAvatar,
                                                      String title, String text) {
        // Auto-cancel removes the notification once it is tapped, and high priority lets it show
        // as a heads-up on versions before channels.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(activityIntent(context, id, intent))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        if (encodedAvatar != null) {
            // Base64.decode throws IllegalArgumentException on malformed input; bytes that are not
            // an image decode to null, which leaves no large icon.
            byte[] image = Base64.decode(encodedAvatar, Base64.DEFAULT);
            builder.setLargeIcon(BitmapFactory.decodeByteArray(image, 0, image.length));
        }
        return builder;
    }

    /** A message; a count above 0 is shown as the notification's number. */
    public static void showNotification(Context context, Intent intent, int id, String encodedAvatar, String title,
                                        String text, int count) {
        NotificationCompat.Builder builder = builder(context, intent, id, encodedAvatar, title, text);
        if (count > 0) {
            builder.setNumber(count);
        }
        // The id is also the pending intent's request code, so posting again with the same talk id
        // replaces that talk's notification and its tap intent.
        manager(context).notify(id, builder.build());
    }

    /** An incoming video call: PopupActivity opens full screen with the raw message as "msg". */
    public static void showCallNotification(Context context, Intent intent, String nickname, String text,
                                            String message, String encodedAvatar) {
        Intent popup = new Intent(context, PopupActivity.class);
        // The popup is started from outside any activity task, which needs NEW_TASK.
        popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        popup.putExtra("msg", message);
        // Ongoing stops the user from swiping the call away until cancelCallNotification runs. The
        // full-screen intent opens the popup over the lock screen, while a tap on the notification
        // opens the given intent instead.
        NotificationCompat.Builder builder = builder(context, intent, CALL_NOTIFICATION_ID, encodedAvatar, nickname, text)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setFullScreenIntent(activityIntent(context, CALL_NOTIFICATION_ID, popup), true);
        manager(context).notify(CALL_NOTIFICATION_ID, builder.build());
    }

    /** Ends the ongoing call alert that showCallNotification started. */
    public static void cancelCallNotification() {
        // There is nothing to cancel before any notification has been posted in this process.
        if (appContext != null) {
            ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(CALL_NOTIFICATION_ID);
        }
    }

    /** Shows the unread count on the launcher icon (launchers that take the badge broadcast). */
    public static void updateBadge(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The badge broadcast names the launcher activity's class, so without a launch component
        // nothing is sent.
        if (launch == null || launch.getComponent() == null) {
            return;
        }
        // Launchers that don't listen for this action ignore the broadcast.
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badge.putExtra("badge_count", count);
        badge.putExtra("badge_count_package_name", context.getPackageName());
        badge.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(badge);
    }
}
