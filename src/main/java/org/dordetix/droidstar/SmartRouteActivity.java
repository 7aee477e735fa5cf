/*
 * Hosts the Qt UI and adds a map WebView, created on first use, on top of the content view. Qt
 * calls the static entry points, and each one reaches the live activity through s_instance and
 * hands the work to the UI thread. Scene and APRS JSON are cached and pushed into the page once it
 * has finished loading. The page reports map picks, the APRS layer state and the viewport through
 * a JavaScript bridge into volatile static fields, which Qt polls. The activity also holds a chat
 * callsign that arrives by intent until Qt takes it, and it forwards hardware keys to native code
 * first.
 */
package org.dordetix.droidstar;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.qtproject.qt.android.bindings.QtActivity;

// Main host activity. The Qt side talks to it through static methods
// (showMap, hideMap, setDrawer, pickState, ...).
public class SmartRouteActivity extends QtActivity {

    /**
     * Set in onCreate; every static entry point copies it into a local and returns without effect
     * while it is still null.
     */
    private static SmartRouteActivity s_instance;
    /**
     * Volatile because intents write it on the UI thread while Qt reads and clears it through
     * takeOpenChat from its own thread.
     */
    private static volatile String s_openChat = null;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        s_instance = this;
        // Covers a chat requested by the launching intent; onNewIntent covers later ones.
        keepChat(getIntent());
        // Allow remote debugging of the map WebView in debuggable builds only.
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        try { WebView.setWebContentsDebuggingEnabled(debuggable); }
        catch (Throwable ignored) {}
    }

    // A chat request delivered while running is stored; the UI polls
    // takeOpenChat() for it.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        keepChat(intent);
    }

    /**
     * Only a non-empty callsign replaces the pending one, so a newer request overwrites one that
     * was never taken. Removing the extra means a later read of the same Intent, for example via
     * getIntent(), does not queue it again.
     */
    private static synchronized void keepChat(Intent intent) {
        if (intent == null) return;
        String callsign = intent.getStringExtra("org.dordetix.droidstar.CHAT");
        if (callsign != null && !callsign.isEmpty()) s_openChat = callsign;
        intent.removeExtra("org.dordetix.droidstar.CHAT");
    }

    // Returns the pending chat (or "") and clears it.
    public static synchronized String takeOpenChat() {
        // For example, after one chat intent the first call returns its callsign and the next call
        // returns "".
        String c = s_openChat;
        s_openChat = null;
        return c == null ? "" : c;
    }

    // Back behavior: send the app to the background, keeping it running.
    // "Exit" ends it for real via exitApp().
    public static void minimize() {
        final SmartRouteActivity a = s_instance;
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            @Override public void run() { a.moveTaskToBack(true); }
        });
    }

    // Exit: close the task (removing it from Recents) and kill the process
    // shortly afterwards.
    public static void exitApp() {
        final SmartRouteActivity a = s_instance;
        if (a != null) {
            a.runOnUiThread(new Runnable() {
                @Override public void run() { a.finishAndRemoveTask(); }
            });
        }
        // Scheduled even when there is no instance; the 300 ms delay gives the posted
        // finishAndRemoveTask a chance to run before the process dies.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() { android.os.Process.killProcess(android.os.Process.myPid()); }
        }, 300);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for request code 4711 go to Gps; all others just reach the superclass.
        if (requestCode == 4711) Gps.onPermissionResult(this);
    }

    public static void showMap(final String url) {
        final SmartRouteActivity a = s_instance;
        if (a == null || url == null) return;
        // doShowMap creates and attaches views, so it must run on the UI thread.
        a.runOnUiThread(new Runnable() { @Override public void run() { a.doShowMap(url); } });
    }

    public static void hideMap() {
        final SmartRouteActivity a = s_instance;
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (a.mapWeb != null) a.mapWeb.setVisibility(android.view.View.GONE);
            }
        });
    }

    // Push the scene JSON to the webview map (window.srSetScene).
    public static void setScene(final String json) {
        final SmartRouteActivity a = s_instance;
        if (a == null || json == null) return;
        a.runOnUiThread(new Runnable() {
            // The JSON is stored even when the page is not ready, so onPageFinished can deliver it
            // later; only the latest scene is kept.
            @Override public void run() { a.mapScene = json; a.pushScene(); }
        });
    }

    private void pushScene() {
        if (mapWeb == null || !mapPageReady || mapScene == null) return;
        // The JSON is placed into the script as a literal argument, so it must be a valid
        // JavaScript expression; the && guard makes the call do nothing if the page has no
        // srSetScene.
        mapWeb.evaluateJavascript("window.srSetScene&&srSetScene(" + mapScene + ")", null);
    }

    // Latest APRS station overlay JSON, pushed to window.srSetAprs.
    private String mapAprs;

    public static void setAprs(final String json) {
        final SmartRouteActivity a = s_instance;
        if (a == null || json == null) return;
        a.runOnUiThread(new Runnable() {
            @Override public void run() { a.mapAprs = json; a.pushAprs(); }
        });
    }

    private void pushAprs() {
        if (mapWeb == null || !mapPageReady || mapAprs == null) return;
        mapWeb.evaluateJavascript("window.srSetAprs&&srSetAprs(" + mapAprs + ")", null);
    }

    // APRS layer state and map viewport reported by the page through the
    // bridge; polled by the Qt side using the sequence counter.
    private static volatile int sAprsLayer = -1;   // -1 never reported
    /**
     * Qt compares this with its last seen value to detect a new report; it is bumped after the new
     * values are written.
     */
    private static volatile int sAprsSeq = 0;      // bumped on every change
    private static volatile double sAprsS, sAprsW, sAprsN, sAprsE;
    public static int aprsLayer() { return sAprsLayer; }
    public static int aprsSeq() { return sAprsSeq; }
    public static double aprsS() { return sAprsS; }
    public static double aprsW() { return sAprsW; }
    public static double aprsN() { return sAprsN; }
    public static double aprsE() { return sAprsE; }

    // While the drawer is open the map is clipped to the part not covered by
    // the drawer, dimmed, and lets touches pass through.
    private boolean mapPassThrough = false;
    public static void setDrawer(final float openAmount, final float stripDp) {
        final SmartRouteActivity a = s_instance;
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            @Override public void run() { a.doSetDrawer(openAmount, stripDp); }
        });
    }
    private void doSetDrawer(float openAmount, float stripDp) {
        if (mapWeb == null) return;
        // Treats amounts up to 0.001 as closed, which restores the full, undimmed and touchable
        // map.
        mapPassThrough = openAmount > 0.001f;
        if (!mapPassThrough) {
            mapWeb.setClipBounds(null);
            mapWeb.setForeground(null);
            return;
        }
        // Example: stripDp 80, density 2, openAmount 0.5 gives 80 px hidden at the left edge;
        // fully open, the dimming alpha reaches 115 of 255.
        int strip = Math.round(
            stripDp * getResources().getDisplayMetrics().density * openAmount);
        mapWeb.setClipBounds(new Rect(
                strip, 0, Math.max(strip, mapWeb.getWidth()), mapWeb.getHeight()));
        mapWeb.setForeground(new ColorDrawable(
                Color.argb(Math.round(115f * openAmount), 0, 0, 0)));
    }

    // JS bridge ("SRBridge"): map picks and APRS layer/viewport reports.
    // Results are stored in volatile fields and polled by the Qt side.
    public static class PickBridge {
        @JavascriptInterface public void picked(double lat, double lon) {
            // The state is written last, so a poller that sees 1 reads coordinates that were
            // already stored.
            sPickLat = lat; sPickLon = lon; sPickState = 1;
        }
        @JavascriptInterface public void cancelled() { sPickState = 2; }
        /**
         * JavascriptInterface methods are called on a WebView background thread, not the UI
         * thread, which is why the fields they write are volatile.
         */
        @JavascriptInterface public void aprsLayer(boolean on) {
            sAprsLayer = on ? 1 : 0; sAprsSeq++;
        }
        @JavascriptInterface public void aprsView(
                double s, double w, double n, double e) {
            sAprsS = s; sAprsW = w; sAprsN = n; sAprsE = e; sAprsSeq++;
        }
    }
    private static volatile int sPickState = 0; // 0 none, 1 picked, 2 cancelled
    private static volatile double sPickLat, sPickLon;
    public static int pickState() { return sPickState; }
    public static double pickLat() { return sPickLat; }
    public static double pickLon() { return sPickLon; }
    /**
     * Qt must call this before a new pick; otherwise pickState keeps reporting the previous
     * result.
     */
    public static void resetPick() { sPickState = 0; }

    private WebView mapWeb;
    private String mapUrl, mapScene;
    /**
     * False from each new loadUrl until onPageFinished, and the push methods do nothing while it
     * is false.
     */
    private boolean mapPageReady = false;

    private static final int HEADER_DP = 50;  // keeps the header clear
    private void doShowMap(String url) {
        try {
        if (mapWeb == null) {
            // Declines all touches while the drawer is open.
            mapWeb = new WebView(this) {
                @Override public boolean dispatchTouchEvent(MotionEvent ev) {
                    // Returning false lets the parent offer the touch to the views beneath, such
                    // as the Qt drawer.
                    if (mapPassThrough) return false;
                    return super.dispatchTouchEvent(ev);
                }
            };
            WebSettings s = mapWeb.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setDatabaseEnabled(true);
            s.setGeolocationEnabled(true);
            s.setCacheMode(WebSettings.LOAD_DEFAULT);
            mapWeb.addJavascriptInterface(new PickBridge(), "SRBridge");
            mapWeb.setWebViewClient(new WebViewClient() {
                @Override public void onPageFinished(WebView view, String url) {
                    // Set before pushing so both push methods pass their readiness check.
                    mapPageReady = true;
                    // Deliver any scene and APRS data that arrived before the page was ready.
                    pushScene();
                    pushAprs();
                }
            });
            // Grant the page geolocation without prompting.
            mapWeb.setWebChromeClient(new WebChromeClient() {
                @Override public void onGeolocationPermissionsShowPrompt(
                        String origin, GeolocationPermissions.Callback cb) {
                    // Allows the request but passes retain as false, so the decision is not
                    // remembered and the prompt callback fires again on a later request.
                    cb.invoke(origin, true, false);
                }
                @Override public boolean onConsoleMessage(ConsoleMessage m) {
                    Log.i("SRMapJS", "[" + m.messageLevel() + "] " + m.message()
                            + " @" + m.sourceId() + ":" + m.lineNumber());
                    // Returning true marks the message as handled, so the WebView does not also
                    // log it itself.
                    return true;
                }
            });
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.topMargin = Math.round(HEADER_DP * getResources()
                    .getDisplayMetrics().density);   // stay below the header
            ((ViewGroup) findViewById(android.R.id.content)).addView(mapWeb, lp);
        }
        mapWeb.setVisibility(android.view.View.VISIBLE);
        // Keeps the map above any sibling views added after it.
        mapWeb.bringToFront();
        // Load only when the URL changes; the WebView itself is reused.
        if (!url.equals(mapUrl)) { mapUrl = url; mapPageReady = false; mapWeb.loadUrl(url); }
        } catch (Throwable t) { Log.w("SRMap", "showMap failed", t); }
    }

    // Forward hardware keys to the native handler. Handled natively → swallow
    // (return true); otherwise fall back to the default dispatch.
    @Override public boolean dispatchKeyEvent(KeyEvent ev) {
        try {
            // Both press and release events are forwarded, along with the repeat count.
            if (ev != null
                && nativeHandleKey(ev.getKeyCode(), ev.getAction(), ev.getRepeatCount()))
                return true;
        } catch (Throwable t) { /* native not ready yet — fall through */ }
        return super.dispatchKeyEvent(ev);
    }

    private static native boolean nativeHandleKey(int keyCode, int action, int repeatCount);
}
