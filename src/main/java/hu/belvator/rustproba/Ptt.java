package hu.belvator.rustproba;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Push-to-talk: a learned hardware key (via the accessibility service or the app), PTT broadcasts
 * and teach mode that captures the key or broadcast.
 *
 * The state machine is idempotent (only the press ↔ release edge triggers an action), so overlapping
 * broadcast/key events never cause a double press or a stuck PTT.
 */
public final class Ptt {

    private static final String PREFS = "radio";
    private static final String KEY_KEYCODE = "ptt_keycode";
    /** Learned PTT actions — intent action name. */
    private static final String A_DOWN = "ptt_action_down";
    private static final String A_UP = "ptt_action_up";

    /** Known PTT broadcast actions. */
    static final Set<String> DOWN = new HashSet<>(Arrays.asList(
            "android.intent.action.PTT.down",
            "com.android.intent.action.PTT.down",
            "android.intent.action.PTT_DOWN",
            "android.intent.action.ACTION_PTT_DOWN",
            "com.sonim.intent.action.PTT_KEY_DOWN",
            "com.runbo.ptt.key.down",
            "android.intent.action.PTT_KEY_DOWN",
            "com.android.action.PTT_DOWN"));
    static final Set<String> UP = new HashSet<>(Arrays.asList(
            "android.intent.action.PTT.up",
            "com.android.intent.action.PTT.up",
            "android.intent.action.PTT_UP",
            "android.intent.action.ACTION_PTT_UP",
            "com.sonim.intent.action.PTT_KEY_UP",
            "com.runbo.ptt.key.up",
            "android.intent.action.PTT_KEY_UP",
            "com.android.action.PTT_UP"));

    /** Radio on: PTT broadcasts are acted on. */
    static volatile boolean radioOn;
    /** A call is in progress. */
    static volatile boolean callActive;
    /** Service up: the receiver is registered while it is (or while teaching). */
    private static volatile boolean serviceUp;

    private Ptt() {}

    private static volatile boolean teaching;          // teach mode: capture the next key or broadcast
    private static volatile String lastEvent;          // last captured key/broadcast — diag view
    private static boolean receiverOn;                 // receiver registered
    private static volatile boolean held;              // current PTT state

    /** Is the accessibility service enabled. */
    public static boolean accessibilityOn(Context c) {
        try {
            String list = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (list == null) return false;
            ComponentName cn = new ComponentName(c, PttAccessibilityService.class);
            for (String s : list.split(":")) {
                if (s.equalsIgnoreCase(cn.flattenToString()) || s.equalsIgnoreCase(cn.flattenToShortString())) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private static void changed() {
        RadioService r = RadioService.instance;
        if (r != null) r.refresh();
    }

    public static void clear(Context c) {
        prefs(c).edit().remove(KEY_KEYCODE).apply();
        changed();
    }

    /**
     * PTT key handling — both press and release edges; returns whether the event is consumed.
     * In teach mode the pressed key is saved; outside it only the learned key has effect.
     *
     * @param systemOrigin when the radio is off, a key from this origin (or a volume key) is passed through
     */
    public static boolean handleKey(Context c, KeyEvent event, boolean systemOrigin) {
        int code = event.getKeyCode();
        if (teaching) {
            // back, home and menu are not captured in teach mode
            if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_HOME || code == KeyEvent.KEYCODE_MENU) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                prefs(c).edit().putInt(KEY_KEYCODE, code).apply();
                teaching = false;
                lastEvent = "saved:" + code;
                settle(c);
                changed();
            }
            return true;        // everything else is swallowed during teaching
        }
        int ptt = keyCode(c);
        if (ptt < 0 || code != ptt) return false;
        if (!radioOn && (systemOrigin || isVolume(ptt))) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) press(true);
        else if (event.getAction() == KeyEvent.ACTION_UP) press(false);
        return true;
    }

    /** Diagnostics: current key code, modes and the last captured event. */
    public static String info(Context c) {
        int k = keyCode(c);
        String ev = lastEvent;
        lastEvent = null;
        try {
            return new JSONObject()
                    .put("keycode", k)
                    .put("name", k >= 0 ? KeyEvent.keyCodeToString(k).replace("KEYCODE_", "") : "")
                    .put("accessibility", accessibilityOn(c))
                    .put("teaching", teaching)
                    .put("sdk", Build.VERSION.SDK_INT)
                    .put("event", ev != null ? ev : JSONObject.NULL)
                    .toString();
        } catch (Exception e) { return null; }
    }

    public static boolean isVolume(int code) { return code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN; }

    public static int keyCode(Context c) { return prefs(c).getInt(KEY_KEYCODE, -1); }

    public static native void nativePtt(boolean down);
    public static native void nativeSuspend();

    private static SharedPreferences prefs(Context c) { return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /** Sends a press/release edge to native code; a repeated state is ignored. */
    public static synchronized void press(boolean down) {
        if (held == down) return;     // idempotent: only the press ↔ release edge triggers an action
        held = down;
        Log.i("belvator-rs", "PTT " + (down ? "lenyomva" : "elengedve"));
        nativePtt(down);
    }

    /** Service came up / went down: a held press is released when it goes down. */
    public static void serviceState(Context c, boolean nowOn) {
        serviceUp = nowOn;
        if (!nowOn) press(false);
        settle(c);
    }

    /** Registers the broadcast receiver while the service is up or teaching, unregisters it otherwise. */
    private static synchronized void settle(Context c) {
        boolean need = serviceUp || teaching;
        Context app = c.getApplicationContext();
        if (need && !receiverOn) {
            IntentFilter f = new IntentFilter();
            for (String s : DOWN) f.addAction(s);
            for (String s : UP) f.addAction(s);
            // learned actions, if any
            SharedPreferences p = prefs(app);
            String ad = p.getString(A_DOWN, null), au = p.getString(A_UP, null);
            if (ad != null) f.addAction(ad);
            if (au != null) f.addAction(au);
            ContextCompat.registerReceiver(app, RECEIVER, f, ContextCompat.RECEIVER_EXPORTED);
            receiverOn = true;
        } else if (!need && receiverOn) {
            try { app.unregisterReceiver(RECEIVER); } catch (Exception ignored) {}
            receiverOn = false;
        }
    }

    private static final BroadcastReceiver RECEIVER = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            String a = i.getAction();
            if (a == null) return;
            // teach: record the first broadcast and leave teach mode
            if (teaching) { lastEvent = "action:" + a; teaching = false; settle(c); return; }
            if (!radioOn) return;
            SharedPreferences p = prefs(c);
            if (DOWN.contains(a) || a.equals(p.getString(A_DOWN, null))) press(true);
            else if (UP.contains(a) || a.equals(p.getString(A_UP, null))) press(false);
        }
    };

    /** Teach mode on/off; the receiver stays registered while teaching to capture broadcasts. */
    public static void teach(Context c, boolean on) {
        teaching = on;
        if (on) lastEvent = null;   // don't let an old event show as the initial state
        settle(c);
    }

    /** Toggles the PTT state. */
    public static void toggle() { press(!held); }
}
