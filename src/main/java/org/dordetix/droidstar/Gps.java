/*
 * Starts GPS location updates once the location permission is granted. SmartRouteActivity hands it
 * every permission result for request code 4711; when the permission is still denied nothing
 * starts. One listener is registered for the life of the process, so a second grant changes
 * nothing. The latest fix is kept in volatile static fields, which Qt polls.
 */
package org.dordetix.droidstar;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

public class Gps {

    /**
     * Set once updates have been requested; a later grant leaves the registered listener alone.
     */
    private static LocationListener listener;
    /**
     * Volatile because the listener writes it on the main looper while Qt reads it from its own
     * thread. Null until the first fix arrives.
     */
    private static volatile Location sFix;

    public static synchronized void onPermissionResult(Context ctx) {
        if (listener != null) return;
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;
        LocationListener l = loc -> sFix = loc;
        try {
            // One update a second at most, whatever the distance moved.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, l,
                    Looper.getMainLooper());
            listener = l;
        } catch (Exception e) { Log.w("SRGps", "location updates", e); }
    }

    public static boolean hasFix() { return sFix != null; }
    public static double lat() { Location f = sFix; return f == null ? 0 : f.getLatitude(); }
    public static double lon() { Location f = sFix; return f == null ? 0 : f.getLongitude(); }
}
