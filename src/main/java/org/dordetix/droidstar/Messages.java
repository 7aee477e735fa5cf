/*
 * Posts and cancels one message notification per chat. notify checks the runtime permission
 * through granted and creates the high-importance channel on first use. It builds a notification
 * whose tap brings the app's launch activity forward with the chat id in EXTRA_CHAT. The tag
 * "chat" plus chatId.hashCode() identifies each chat's notification, and notify and cancel share
 * that key. askPermission only prompts when given an Activity.
 */
package org.dordetix.droidstar;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.microgis.smartroute.R;

/*
 * Message notifications. HIGH importance makes them show as heads-up banners, and the
 * content intent brings our launch activity forward with the chat id as an extra.
 * On API 33+ the notifications permission is requested at runtime.
 */
public class Messages {

    public static final String EXTRA_CHAT = "org.dordetix.droidstar.CHAT";
    /**
     * The permission result reaches the Activity's onRequestPermissionsResult carrying this code.
     */
    public static final int REQ = 4712;                    // requestCode for the permission dialog

    /** Has the notification permission been granted? (API < 33: always). */
    public static boolean granted(Context c) {
        // POST_NOTIFICATIONS became a runtime permission in API 33; earlier versions need no
        // grant.
        return Build.VERSION.SDK_INT < 33
            || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request the notifications permission if it isn't granted and `ctx` is an Activity.
     * The request is posted to the main thread; the result comes through `onRequestPermissionsResult`.
     */
    public static void askPermission(Context ctx) {
        if (granted(ctx)) return;
        if (!(ctx instanceof Activity)) return;              // dialog impossible without Activity
        // Posting to the main looper lets callers on any thread trigger the dialog.
        new Handler(Looper.getMainLooper()).post(() -> {
            ((Activity) ctx).requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ);
        });
    }

    /** Create the "messages" channel (idempotent). API < 26: no channels. */
    private static void channel(Context app) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is left as is. After creation the user controls its importance, so a
        // change to IMPORTANCE_HIGH here only affects devices where the channel does not exist
        // yet.
        if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Messages",
            NotificationManager.IMPORTANCE_HIGH);            // HIGH → banner + heads-up in the bar
        ch.setDescription("SmartRoute messages");
        ch.setShowBadge(true);
        nm.createNotificationChannel(ch);
    }

    /**
     * Declared after channel() but initialised when the class loads, before any method runs.
     */
    private static final String CHANNEL_ID = "smartroute_messages";

    /** Post a message notification for `chatId` (tap → brings the activity forward, chat already on it). */
    public static void notify(Context ctx, String chatId, String title, String text) {
        // Without permission nothing is posted, and nothing is queued for later.
        if (!granted(ctx)) return;
        Context app = ctx.getApplicationContext();
        // On API 26+ the channel must exist before posting, or the system drops the notification.
        channel(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(app, CHANNEL_ID)
            : new Notification.Builder(app);

        // content intent → launch activity + chat id
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch != null) {
            // CLEAR_TOP with SINGLE_TOP reuses a running instance of the launch activity, which
            // receives the extra through onNewIntent.
            launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launch.putExtra(EXTRA_CHAT, chatId);
            // Extras do not count when PendingIntents are matched, so a per-chat request code
            // keeps them separate. FLAG_UPDATE_CURRENT refreshes the chat extra, and
            // FLAG_IMMUTABLE is required from API 31. chatId must be non-null.
            b.setContentIntent(PendingIntent.getActivity(app, chatId.hashCode(), launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        b.setSmallIcon(R.drawable.ic_stat_smartroute)                         // monochrome bar icon
         .setContentTitle(title)
         .setContentText(text)
         .setStyle(new Notification.BigTextStyle().bigText(text))
         .setCategory(Notification.CATEGORY_MESSAGE)
         .setAutoCancel(true)
         .setShowWhen(true);
        // From API 26, sound, vibration and lights come from the channel settings instead.
        if (Build.VERSION.SDK_INT < 26) b.setDefaults(Notification.DEFAULT_ALL);            // API <26: sound/vibration/lights per builder

        // A new message for the same chat replaces that chat's earlier notification.
        nm.notify("chat", chatId.hashCode(), b.build());     // stable id per chat → one entry in the bar per conversation
    }

    /** Cancel a chat's notification. */
    public static void cancel(Context ctx, String chatId) {
        NotificationManager nm = (NotificationManager) ctx.getApplicationContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same tag and id as notify, so it removes exactly that chat's notification.
        if (nm != null) nm.cancel("chat", chatId.hashCode());
    }
}
