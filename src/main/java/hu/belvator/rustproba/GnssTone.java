/*
 * Plays a named feedback cue through one ToneGenerator on the notification stream, created at
 * volume 70 on first use and shared by all calls under the class lock. The ok, warn and saved cues
 * also start a one-shot vibration just before the tone. Names that match no cue do nothing. A
 * RuntimeException releases and drops the generator, so the next call builds a fresh one.
 */
package hu.belvator.rustproba;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * A GNSS-vevő hangjelzései ({@code ack}, {@code beep}, {@code saved}, {@code warn},
 * {@code ok}), egyes jelzéseknél rezgéssel.
 */
public final class GnssTone {
    private GnssTone() {}

    private static ToneGenerator gen;

    public static synchronized void tone(String name) {
        try {
            if (gen == null) gen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 70);
            if ("ack".equals(name)) {
                gen.startTone(ToneGenerator.TONE_PROP_ACK, 300);
            } else if ("beep".equals(name)) {
                gen.startTone(ToneGenerator.TONE_PROP_BEEP, 60);
            } else if ("ok".equals(name)) {
                // Vibration is started first and runs alongside the tone; warn uses 700 ms for
                // both.
                vibrate(120);
                gen.startTone(ToneGenerator.TONE_PROP_PROMPT, 250);
            } else if ("warn".equals(name)) {
                vibrate(700);
                gen.startTone(ToneGenerator.TONE_SUP_ERROR, 700);
            } else if ("saved".equals(name)) {
                vibrate(60);
                gen.startTone(ToneGenerator.TONE_PROP_BEEP2, 150);
            }
        } catch (RuntimeException ignored) {
            if (gen != null) {
                // Release can throw as well; the field is nulled anyway so the next call recreates
                // it.
                try { gen.release(); } catch (RuntimeException alsoIgnored) {}
                gen = null;
            }
        }
    }

    private static void vibrate(int ms) {
        Context ctx = BelvatorApplication.context;
        // Uses the application context kept in a static field; without it, or on devices without a
        // vibrator, the cue plays its tone only.
        if (ctx == null) return;
        Vibrator v = ctx.getSystemService(Vibrator.class);
        if (v != null && v.hasVibrator())
            v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
    }
}
