/*
 * Plain stand-in for the Qt runtime's QtActivity, which ships only with Qt and no registry serves.
 * It is a bare Activity, so SmartRouteActivity can be built and run under Robolectric; the real one
 * loads the Qt libraries and hosts the Qt UI.
 */
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
