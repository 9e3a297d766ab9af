/*
 * Drives push-to-talk end to end under Robolectric: teaching and clearing a key through Ptt, key
 * events in MainActivity and PttAccessibilityService, PTT broadcasts while RadioService runs, and
 * RadioService's media session callbacks. Each check compares edges(), the press/release lines
 * read back from the log tag "belvator-rs", with pairs(n), so a test must start with an empty log
 * and reset Ptt state, which setUp provides. Tests set Ptt.radioOn and Ptt.callActive directly
 * because Ptt keeps them as static fields that decide whether keys become edges.
 */
package hu.belvator.rustproba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.session.ISessionCallback;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** Radio push-to-talk: teach/clear, keys, the accessibility service, PTT broadcasts, RadioService. */
@RunWith(RobolectricTestRunner.class)
public class RadioPttTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Prepares the core through PushNative.ensure before any Ptt call can reach it; the result
        // is not checked here.
        PushNative.ensure(app);
        // Ptt keeps process-wide state: start each test as a fresh process would.
        Ptt.radioOn = false;
        Ptt.callActive = false;
        // Reports the service as stopped and leaves teach mode, so a key is only learned when a
        // test calls learn.
        Ptt.serviceState(app, false);
        Ptt.teach(app, false);
        // Empties the log so edges() sees only the lines this test produced.
        ShadowLog.clear();
    }

    /**
     * Down and event times are 0; the repeat count separates a first press (0) from an auto-repeat
     * (1 or more).
     */
    private static KeyEvent key(int action, int code, int repeat) {
        return new KeyEvent(0, 0, action, code, repeat);
    }

    /**
     * Expected edge list: n copies of the press line then the release line, flattened, so pairs(2)
     * is press, release, press, release; a prefix via subList stands for a press still held.
     */
    private static List<String> pairs(int n) {
        return Collections.nCopies(n, List.of("PTT lenyomva", "PTT elengedve")).stream()
                .flatMap(List::stream).collect(Collectors.toList());
    }

    /** The edges Ptt handed to the core (each press() edge is logged right before nativePtt). */
    private static List<String> edges() {
        // Keeps only messages starting with "PTT ", in logging order, so other lines under the
        // same tag never count as edges.
        return ShadowLog.getLogsForTag("belvator-rs").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("PTT ")).collect(Collectors.toList());
    }

    private void learn(int code) {
        Ptt.teach(app, true);
        // A true result means the key-down was consumed and saved as the PTT key.
        assertTrue(Ptt.handleKey(app, key(KeyEvent.ACTION_DOWN, code, 0), false));
    }

    @Test
    public void teachSavesNextKeyExceptBackHomeMenuAndClearForgetsIt() throws Exception {
        Ptt.teach(app, true);
        // In teach mode BACK is not consumed and nothing is saved, so keyCode stays -1.
        assertFalse(Ptt.handleKey(app, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0), false));
        assertEquals(-1, Ptt.keyCode(app));
        assertTrue(Ptt.handleKey(app, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA, 0), false));
        // After one saved key teaching is false again, accessibility is false because no service
        // is enabled, and event records "saved:" plus the key code.
        JSONObject info = new JSONObject(Ptt.info(app));
        assertEquals(KeyEvent.KEYCODE_CAMERA, info.getInt("keycode"));
        assertFalse(info.getBoolean("teaching"));
        assertFalse(info.getBoolean("accessibility"));
        assertEquals("saved:" + KeyEvent.KEYCODE_CAMERA, info.getString("event"));
        // Clearing resets keycode to -1, the name to an empty string and event to null.
        Ptt.clear(app);
        info = new JSONObject(Ptt.info(app));
        assertEquals(-1, info.getInt("keycode"));
        assertEquals("", info.getString("name"));
        assertTrue(info.isNull("event"));
        // Teaching and clearing never send an edge to the core.
        assertTrue(edges().isEmpty());
    }

    @Test
    public void learnedKeyInTheAppIsOnePressAndOneRelease() {
        learn(KeyEvent.KEYCODE_CAMERA);
        Ptt.radioOn = true;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA, 0)));
        // The auto-repeat (count 1) is still consumed but adds no edge, so down, repeat, up give
        // exactly pairs(1).
        assertTrue(a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA, 1)));
        assertTrue(a.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA, 0)));
        assertEquals(pairs(1), edges());
        // Radio off: a learned volume key is the volume key again.
        Ptt.radioOn = false;
        learn(KeyEvent.KEYCODE_VOLUME_DOWN);
        // Not consumed and no new edge: with the radio off the learned volume key keeps its system
        // role.
        assertFalse(Ptt.handleKey(a, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0), false));
        assertEquals(pairs(1), edges());
    }

    @Test
    public void accessibilityServiceDeliversLearnedKeyInBackground() {
        assertFalse(Ptt.accessibilityOn(app));
        // Another service precedes ours in the colon-separated list, so accessibilityOn must find
        // the component inside the list, not only as its whole value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Reader:" + new ComponentName(app, PttAccessibilityService.class).flattenToShortString());
        assertTrue(Ptt.accessibilityOn(app));
        learn(KeyEvent.KEYCODE_CAMERA);
        PttAccessibilityService s = Robolectric.buildService(PttAccessibilityService.class).create().get();
        // Radio off: the system's key passes through.
        assertFalse(s.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA, 0)));
        Ptt.radioOn = true;
        // With the radio on, a key other than the learned one still passes through.
        assertFalse(s.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0)));
        assertTrue(s.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA, 0)));
        assertTrue(s.onKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA, 0)));
        assertEquals(pairs(1), edges());
    }

    @Test
    public void knownPttBroadcastsPressAndReleaseWhileServiceRuns() {
        // startId 1; the broadcasts below only turn into edges while this service is alive.
        ServiceController<RadioService> c = Robolectric.buildService(RadioService.class).create().startCommand(0, 1);
        Ptt.radioOn = true;
        app.sendBroadcast(new Intent("com.sonim.intent.action.PTT_KEY_DOWN"));
        // A second down while already pressed adds no edge, so two downs and one up give one pair.
        app.sendBroadcast(new Intent("android.intent.action.PTT.down"));
        app.sendBroadcast(new Intent("com.runbo.ptt.key.up"));
        // Broadcasts are delivered on the main looper, so it must be idled before reading the
        // edges.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pairs(1), edges());
        c.destroy();
        // After destroy the same broadcast produces nothing.
        app.sendBroadcast(new Intent("com.sonim.intent.action.PTT_KEY_DOWN"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pairs(1), edges());
    }

    @Test
    public void radioServiceForegroundLocksMediaAndVolumePttAndOffAction() throws Exception {
        learn(KeyEvent.KEYCODE_VOLUME_UP);
        Ptt.radioOn = true;
        ServiceController<RadioService> c = Robolectric.buildService(RadioService.class).create().startCommand(0, 1);
        RadioService s = c.get();
        // Without RECORD_AUDIO granted, only the media playback type is used.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, s.getForegroundServiceType());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A second start command after the grant adds the microphone type to the foreground type.
        c.startCommand(0, 2);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                s.getForegroundServiceType());
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        // The wake lock is held while the service runs and released by destroy.
        assertTrue(wake.isHeld());

        // The system reaches the media session through its callback binder.
        ISessionCallback cb = ReflectionHelpers.getField(ReflectionHelpers.getField(s, "session"), "mCbStub");
        Intent hook = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 0));
        // The first hook press starts a press and the second ends it; together they give pairs(1).
        cb.onMediaButton("android", 0, 0, hook, 0, null);
        cb.onMediaButton("android", 0, 0, hook, 1, null);
        shadowOf(Looper.getMainLooper()).idle();
        Ptt.callActive = true;   // during a call the media button does nothing
        cb.onMediaButton("android", 0, 0, hook, 2, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pairs(1), edges());

        // Volume up held: press, repeats keep it, released by the 120 s safety timer.
        cb.onAdjustVolume("android", 0, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        cb.onAdjustVolume("android", 0, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        // 200 s after the first adjust but only 100 s after the repeat, the press is still held
        // (press, release, press): the repeat restarted the timer.
        assertEquals(pairs(2).subList(0, 3), edges());
        // 100 + 21 = 121 s since the repeat passes the 120 s limit, so the timer releases the
        // press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(pairs(2), edges());

        // "Rádió kikapcsolása": the notification's action suspends the core and stops the service.
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Rádió kikapcsolása", n.actions[0].title.toString());
        // Starts a press that is still held when the off action arrives.
        cb.onAdjustVolume("android", 0, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Delivers the notification action's saved intent as start command 3, as tapping the
        // button would.
        c.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 3);
        assertFalse(Ptt.radioOn);
        assertTrue(shadowOf(s).isStoppedBySelf());
        c.destroy();
        assertFalse(wake.isHeld());
        // The press held from the last adjust has been released by the time the service is
        // destroyed, giving the third pair.
        assertEquals(pairs(3), edges());
    }
}
