/*
 * Plays the incoming-call cues and the outgoing ringback tone. The live Ringtone, Vibrator and
 * ToneGenerator are kept in static fields, so each call to ring() or ringback() first stops
 * whatever the previous call started, and passing false only stops them. Both public methods and
 * the volume-ramp runnable lock Ring.class, so the ramp on the main looper never sees a
 * half-replaced ringtone.
 */
package org.dordetix.droidstar;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

/** Audio + vibration cues for an incoming call, and the outgoing-call ringback tone. */
public class Ring {

    private static final String TAG = "SRRing";
    private static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * These fields are set only while a ring is active; stopRing() nulls them, and the ramp's null
     * check relies on that.
     */
    private static Ringtone ringtone;
    private static Vibrator vibrator;
    private static ToneGenerator back;

    public static synchronized void ring(Context ctx, boolean on) {
        // Stopping first makes a repeated ring(true) restart the cues instead of stacking a second
        // ringtone or vibration.
        stopRing();
        if (!on) return;
        try {
            Context app = ctx.getApplicationContext();
            AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            // Without an AudioManager, normal mode is assumed, so both sound and vibration are
            // tried.
            int mode = (am != null) ? am.getRingerMode() : AudioManager.RINGER_MODE_NORMAL;
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                ringtone = RingtoneManager.getRingtone(app,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                if (ringtone != null) {
                    ringtone.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                    // Looping and volume control need API 28; on older releases the ringtone plays
                    // without looping or ramp.
                    if (Build.VERSION.SDK_INT >= 28) {
                        ringtone.setLooping(true);
                        ringtone.setVolume(VOL_START);
                        rampStep = 0;
                        ui.postDelayed(ramp, RAMP_MS);
                    }
                    ringtone.play();
                }
            }
            /* Vibrate on RINGER_MODE_VIBRATE and RINGER_MODE_NORMAL; only a
             * fully silent ringer (RINGER_MODE_SILENT) is left quiet. */
            if (mode != AudioManager.RINGER_MODE_SILENT) {
                vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    // Timings are in ms: no initial delay, 800 on, 1200 off. Repeat index 0 loops
                    // the whole pattern until cancel().
                    long[] pattern = {0, 800, 1200};
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                    } else {
                        vibrator.vibrate(pattern, 0);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged, and anything started before the exception keeps running
            // until the next ring() call.
            Log.w(TAG, "ring", e);
        }
    }

    /* Ramp the ringtone volume up from VOL_START to a modest ceiling so an
     * incoming call is audible but never suddenly loud.  The ramp runs on the
     * main (ui) looper while ring() may clear the ringtone from another
     * thread, hence the synchronized + null re-check. */
    private static final float VOL_START = 0.12f;
    private static final float VOL_MAX = 0.5f;
    private static final int RAMP_MS = 500;
    /**
     * Sixteen steps of RAMP_MS reach VOL_MAX after 8 seconds.
     */
    private static final int RAMP_STEPS = 16;
    private static int rampStep;
    private static final Runnable ramp = new Runnable() {
        @Override public void run() {
            synchronized (Ring.class) {
                if (ringtone == null || Build.VERSION.SDK_INT < 28) return;
                rampStep++;
                // The ramp is linear: at step 8, f = 0.5 and vol = 0.12 + 0.38 * 0.5 = 0.31, and
                // at step 16 vol is exactly 0.5.
                float f = Math.min(1f, rampStep / (float) RAMP_STEPS);
                float vol = VOL_START + (VOL_MAX - VOL_START) * f;
                try { ringtone.setVolume(vol); } catch (Exception ignored) { return; }
                // The runnable reschedules itself until the last step, so one post from ring()
                // drives the whole ramp.
                if (rampStep < RAMP_STEPS) ui.postDelayed(this, RAMP_MS);
            }
        }
    };

    private static void stopRing() {
        // Removing pending posts keeps an old ramp chain from running alongside the fresh one
        // ring() posts.
        ui.removeCallbacks(ramp);
        try { if (ringtone != null) ringtone.stop(); } catch (Exception ignored) {}
        try { if (vibrator != null) vibrator.cancel(); } catch (Exception ignored) {}
        ringtone = null;
        vibrator = null;
    }

    /* Outgoing-call ringback (the tone you hear while calling someone). */
    public static synchronized void ringback(Context ctx, boolean on) {
        // Any earlier generator is stopped and released before replacement, even when on is true.
        try { if (back != null) { back.stopTone(); back.release(); } } catch (Exception ignored) {}
        back = null;
        if (!on) return;
        try {
            // Volume 80 is on ToneGenerator's 0–100 scale, played on the voice-call stream.
            back = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
            back.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        } catch (Exception e) { Log.w(TAG, "ringback", e); back = null; }
    }
}
