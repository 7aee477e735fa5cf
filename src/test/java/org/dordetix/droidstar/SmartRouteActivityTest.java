/*
 * Robolectric tests of SmartRouteActivity and the static entry points Qt calls. They cover the
 * chat handed over at launch, starting GPS on a location grant, and one reused map WebView. Scene
 * and APRS data reach the page only after it finishes loading. The tests also check the JavaScript
 * bridge's pick and APRS state, the drawer's clip, dim and touch pass-through, minimize and exit,
 * and the back key. The static calls are expected to act on the activity each test has just
 * started, so each test starts its own.
 */
package org.dordetix.droidstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SmartRouteActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launcher() {
        // The package's launch intent starts the activity the way the launcher would.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Records what the activity asks of WebView remote debugging. */
    @Implements(WebView.class)
    public static class DebugSwitch extends ShadowWebView {
        /**
         * Static and never reset, so it stays false unless some call passes true.
         */
        static boolean enabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean on) { enabled = on; }
    }

    @Test
    @Config(shadows = DebugSwitch.class)
    public void launches() {
        Intent launch = launcher().putExtra(Messages.EXTRA_CHAT, "K1ABC");
        ActivityController<SmartRouteActivity> c =
                Robolectric.buildActivity(SmartRouteActivity.class, launch).setup();
        assertFalse(c.get().isFinishing());
        System.out.println("SmartRouteActivity running");
        // A build that is not debuggable keeps the map's remote debugging off.
        assertFalse(DebugSwitch.enabled);
        // Qt's static entry point takes the launch chat once, then nothing.
        assertEquals("K1ABC", SmartRouteActivity.takeOpenChat());
        // Once taken, the chat is cleared, and later calls return an empty string rather than
        // null.
        assertEquals("", SmartRouteActivity.takeOpenChat());
    }

    @Test
    public void gpsStartsOnceLocationIsGranted() {
        SmartRouteActivity a = Robolectric.buildActivity(SmartRouteActivity.class, launcher())
                .setup().get();
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager slm = shadowOf(lm);
        String[] perm = {Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(app).denyPermissions(perm);
        // Result -1 is a denial, and with the permission denied no GPS request may be registered.
        a.onRequestPermissionsResult(4711, perm, new int[] {-1});
        assertTrue(slm.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        shadowOf(app).grantPermissions(perm);
        a.onRequestPermissionsResult(4711, perm, new int[] {0});
        a.onRequestPermissionsResult(4711, perm, new int[] {0});
        // Two grants still leave one request, because Gps keeps the listener from the first grant.
        assertEquals(1, slm.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        slm.simulateLocation(fix);
        // The listener runs on the main looper, so the fix is stored only once the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Gps.hasFix());
        assertEquals(52.5, Gps.lat(), 0);
        assertEquals(13.4, Gps.lon(), 0);
    }

    private SmartRouteActivity start() {
        return Robolectric.buildActivity(SmartRouteActivity.class, launcher()).setup().get();
    }

    private static WebView map(SmartRouteActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        WebView found = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) {
                // Fails the test if the content view ever holds a second WebView.
                assertNull("one map WebView only", found);
                found = (WebView) content.getChildAt(i);
            }
        }
        return found;
    }

    @Test
    public void showMapAddsOneWebViewAndReusesIt() {
        SmartRouteActivity a = start();
        SmartRouteActivity.showMap("https://map.example/a");
        WebView web = map(a);
        ShadowWebView sw = shadowOf(web);
        assertEquals("https://map.example/a", sw.getLastLoadedUrl());
        SmartRouteActivity.hideMap();
        assertEquals(View.GONE, web.getVisibility());

        // Same url: shown again without a reload; a new url loads.
        web.loadUrl("about:blank");
        SmartRouteActivity.showMap("https://map.example/a");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("about:blank", sw.getLastLoadedUrl());
        SmartRouteActivity.showMap("https://map.example/b");
        // A new URL loads into the same WebView instance rather than adding another.
        assertEquals(web, map(a));
        assertEquals("https://map.example/b", sw.getLastLoadedUrl());
    }

    @Test
    public void sceneAndAprsWaitForThePage() {
        SmartRouteActivity a = start();
        SmartRouteActivity.showMap("https://map.example/s");
        ShadowWebView sw = shadowOf(map(a));
        SmartRouteActivity.setScene("{\"n\":1}");
        // Before the page finishes, the scene is held back and nothing is evaluated.
        assertNull(sw.getLastEvaluatedJavascript());
        sw.getWebViewClient().onPageFinished(map(a), "https://map.example/s");
        // Finishing the page pushes the held scene as a guarded call, so a page without srSetScene
        // is left alone.
        assertEquals("window.srSetScene&&srSetScene({\"n\":1})", sw.getLastEvaluatedJavascript());
        SmartRouteActivity.setAprs("[1]");
        // Once the page is loaded, APRS data is evaluated at once.
        assertEquals("window.srSetAprs&&srSetAprs([1])", sw.getLastEvaluatedJavascript());
    }

    @Test
    public void bridgeReportsPicksAndAprs() {
        SmartRouteActivity a = start();
        SmartRouteActivity.showMap("https://map.example/p");
        SmartRouteActivity.PickBridge bridge =
                (SmartRouteActivity.PickBridge) shadowOf(map(a)).getJavascriptInterface("SRBridge");
        bridge.picked(48.1, 11.6);
        // Pick state reads 1 after a pick, 2 after a cancel and 0 after resetPick.
        assertEquals(1, SmartRouteActivity.pickState());
        assertEquals(48.1, SmartRouteActivity.pickLat(), 0);
        assertEquals(11.6, SmartRouteActivity.pickLon(), 0);
        bridge.cancelled();
        assertEquals(2, SmartRouteActivity.pickState());
        SmartRouteActivity.resetPick();
        assertEquals(0, SmartRouteActivity.pickState());

        int seq = SmartRouteActivity.aprsSeq();
        bridge.aprsLayer(true);
        assertEquals(1, SmartRouteActivity.aprsLayer());
        bridge.aprsView(1, 2, 3, 4);
        // Each bridge callback bumps the sequence once, so the layer toggle plus the view change
        // add 2.
        assertEquals(seq + 2, SmartRouteActivity.aprsSeq());
        assertEquals(1, SmartRouteActivity.aprsS(), 0);
        assertEquals(2, SmartRouteActivity.aprsW(), 0);
        assertEquals(3, SmartRouteActivity.aprsN(), 0);
        assertEquals(4, SmartRouteActivity.aprsE(), 0);
    }

    @Test
    public void drawerClipsDimsAndPassesTouches() {
        SmartRouteActivity a = start();
        SmartRouteActivity.showMap("https://map.example/d");
        WebView web = map(a);
        float density = a.getResources().getDisplayMetrics().density;
        SmartRouteActivity.setDrawer(0.5f, 80);
        // Strip width is 80 dp times the fraction: at density 1.0, 80 × 1.0 × 0.5 rounds to 40 px.
        int strip = Math.round(80 * density * 0.5f);
        // Under Robolectric the WebView has no size, so only the hidden strip shows.
        assertEquals(strip, web.getClipBounds().left);
        assertEquals(Color.argb(58, 0, 0, 0), ((ColorDrawable) web.getForeground()).getColor());
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // The touch is not consumed by the WebView, so it can reach the views beneath it.
        assertFalse(web.dispatchTouchEvent(down));

        SmartRouteActivity.setDrawer(0f, 80);
        // A fraction of 0 removes both the clip and the dimming foreground.
        assertNull(web.getClipBounds());
        assertNull(web.getForeground());
    }

    @Test
    public void minimizeAndExit() {
        SmartRouteActivity a = start();
        SmartRouteActivity.minimize();
        // minimize moves the task back without finishing, and exitApp finishes the activity.
        assertTrue(shadowOf(a).isTaskMovedToBack());
        SmartRouteActivity.exitApp();
        assertTrue(a.isFinishing());
    }

    @Test
    public void keysFallBackWithoutNativeCode() {
        SmartRouteActivity a = start();
        long t = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        // With no native code loaded, back down and up fall through to the default handling, which
        // finishes the activity.
        assertTrue(a.isFinishing());
    }
}
