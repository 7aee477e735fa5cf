package org.dordetix.droidstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class SmartRouteActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void launches() {
        Intent launch = launcher().putExtra(Messages.EXTRA_CHAT, "K1ABC");
        ActivityController<SmartRouteActivity> c =
                Robolectric.buildActivity(SmartRouteActivity.class, launch).setup();
        assertFalse(c.get().isFinishing());
        System.out.println("SmartRouteActivity running");
        // Qt's static entry point takes the launch chat once, then nothing.
        assertEquals("K1ABC", SmartRouteActivity.takeOpenChat());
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
        a.onRequestPermissionsResult(4711, perm, new int[] {-1});
        assertTrue(slm.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        shadowOf(app).grantPermissions(perm);
        a.onRequestPermissionsResult(4711, perm, new int[] {0});
        a.onRequestPermissionsResult(4711, perm, new int[] {0});
        assertEquals(1, slm.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        slm.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Gps.hasFix());
        assertEquals(52.5, Gps.lat(), 0);
        assertEquals(13.4, Gps.lon(), 0);
    }
}
