/*
 * Checks Messages' notification flow. The permission prompt goes through an activity, and nothing
 * is posted while the permission is denied. Each chat gets one notification, with tag "chat" and
 * the chat key's hashCode as id, and a later message to the same chat replaces it. Tapping the
 * notification hands the chat to SmartRouteActivity, and cancel removes only that chat's entry.
 */
package org.dordetix.droidstar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager snm = shadowOf(nm);

    @Test
    public void askPermissionPromptsOnlyFromAnActivityWhenDenied() {
        SmartRouteActivity a = Robolectric.buildActivity(SmartRouteActivity.class).setup().get();
        assertFalse(Messages.granted(app));
        Messages.askPermission(app);
        // Only the activity can show a permission dialog; the application-context call above is
        // expected to request nothing.
        Messages.askPermission(a);
        // Running the main looper lets any request posted by askPermission reach the shadow
        // activity before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(Messages.REQ, req.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, req.requestedPermissions);

        // Nothing is posted without the permission.
        Messages.notify(app, "K1ABC", "K1ABC", "hello");
        assertEquals(0, snm.size());
    }

    @Test
    public void notifyPostsOnePerChatThatOpensIt() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(Messages.granted(app));
        Messages.notify(app, "K1ABC", "K1ABC", "hello");
        Messages.notify(app, "K1ABC", "K1ABC", "again");
        Messages.notify(app, "DL2XYZ", "DL2XYZ", "hi");
        // Three messages across two chats leave two notifications, because the second K1ABC
        // message replaces the first under the same tag and id.
        assertEquals(2, snm.size());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                nm.getNotificationChannel("smartroute_messages").getImportance());
        Notification n = snm.getNotification("chat", "K1ABC".hashCode());
        assertEquals("smartroute_messages", n.getChannelId());
        assertEquals("again", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Tapping it brings the running activity forward with that chat.
        ActivityController<SmartRouteActivity> c =
                Robolectric.buildActivity(SmartRouteActivity.class).setup();
        // Draining any chat left over from the setup means the next takeOpenChat reflects only the
        // tap below.
        SmartRouteActivity.takeOpenChat();
        // The saved intent is the one wrapped in the PendingIntent, and newIntent delivers it the
        // way a tap on a running task would.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        c.newIntent(tap);
        assertEquals("K1ABC", SmartRouteActivity.takeOpenChat());

        Messages.cancel(app, "K1ABC");
        assertNull(snm.getNotification("chat", "K1ABC".hashCode()));
        assertNotNull(snm.getNotification("chat", "DL2XYZ".hashCode()));
    }
}
