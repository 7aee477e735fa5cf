/*
 * Checks Ring. In normal ringer mode ringing vibrates in a repeating pattern and stops on false,
 * and in silent mode it does not vibrate at all. Ringback plays the ringing tone once, and a
 * second stop plays nothing.
 */
package org.dordetix.droidstar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class RingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final ShadowVibrator vib =
            shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));

    @Test
    public void ringVibratesUnlessSilentAndStops() {
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        Ring.ring(app, true);
        assertTrue(vib.isVibrating());
        // No initial delay, 800 ms on, 1200 ms off; repeat index 0 loops the pattern from its
        // start until stopped.
        assertArrayEquals(new long[] {0, 800, 1200}, vib.getPattern());
        assertEquals(0, vib.getRepeat());
        Ring.ring(app, false);
        assertFalse(vib.isVibrating());

        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Ring.ring(app, true);
        assertFalse(vib.isVibrating());
        Ring.ring(app, false);
    }

    @Test
    public void ringbackPlaysTheRingingTone() {
        Ring.ringback(app, true);
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE,
                ShadowToneGenerator.getPlayedTones().get(0).type());
        Ring.ringback(app, false);
        // A second stop must not play another tone, so the played count stays at one.
        Ring.ringback(app, false);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }
}
