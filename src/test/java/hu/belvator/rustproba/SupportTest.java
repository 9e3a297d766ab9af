/*
 * Tests remote support under Robolectric: a support push opens SupportConsent, accepting goes
 * through ScreenConsentActivity and the system's media projection consent to ScreenCaptureService,
 * which shares the screen through a virtual display named "belvator-support" and hands frames to
 * the core. InputDispatcher turns the administrator's taps and drags into accessibility gestures,
 * and AppSupport covers screenshots and shake. The nested @Implements classes replace native
 * methods so tests can record what the core would receive. The statics ScreenCapture.running,
 * ScreenCaptureService.instance and ScreenConsentActivity.current carry state between calls, so
 * end() stops any sharing after each test.
 */
package hu.belvator.rustproba;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.GestureDescription;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void core() {
        // The core must be up for every test; where NoCore shadows PushNative, this returns true
        // without loading anything.
        assertTrue(PushNative.ensure(app));
    }

    @After
    public void end() {
        // Stops a sharing a test left running so running, instance and any open consent screen do
        // not leak into the next test.
        ScreenCapture.stop();
    }

    @Test
    public void notificationOpensConsentAcceptSharesDeclineCloses() throws Exception {
        // The manifest must declare the media projection foreground type for the capture service.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, app.getPackageManager()
                .getServiceInfo(new ComponentName(app, ScreenCaptureService.class), 0).getForegroundServiceType());
        SupportConsent sc = openFromPush("s1");
        assertTrue(text(sc).contains("Segítsek? s1"));
        click(sc, "Elfogadom");
        ScreenCaptureService svc = consent(Activity.RESULT_OK);
        waitFor(sc::isFinishing);
        // The started service registers itself as the instance, sets running, posts a foreground
        // notification and moves the core's phase to active.
        assertSame(svc, ScreenCaptureService.instance);
        assertTrue(ScreenCapture.running);
        assertNotNull(shadowOf(svc).getLastForegroundNotification());
        assertEquals("active", new JSONObject(SupportNative.nativePoll()).getString("phase"));

        SupportConsent sc2 = openFromPush("s2");
        click(sc2, "Elutasítom");
        waitFor(sc2::isFinishing);
        // Declining leaves the core with no session awaiting consent, so a later accept of "s2"
        // fails.
        assertFalse(new JSONObject(SupportNative.nativeMine()).optBoolean("awaits"));
        assertFalse(SupportNative.nativeAccept("s2"));
    }

    @Test
    public void refusedConsentReportsDenied() throws Exception {
        SupportConsent sc = openFromPush("d1");
        click(sc, "Elfogadom");
        // A cancelled system consent starts no service, so consent returns null.
        assertNull(consent(Activity.RESULT_CANCELED));
        waitFor(() -> text(sc).contains("A távsegítség nem indult el."));
        // The screen stays open to show the failure, and the core's phase is ended.
        assertFalse(sc.isFinishing());
        assertFalse(ScreenCapture.running);
        assertEquals("ended", new JSONObject(SupportNative.nativePoll()).getString("phase"));
    }

    @Test
    public void stopStopByUserAndQualityActOnRunningService() throws Exception {
        SupportConsent sc = openFromPush("q1");
        click(sc, "Elfogadom");
        ScreenCaptureService svc = consent(Activity.RESULT_OK);
        waitFor(sc::isFinishing);
        // Robolectric's screen is 320x470: the capture is never upscaled, and a quality change resizes it.
        assertArrayEquals(new int[] {320, 470}, size(capture()));
        // Fitting 320x470 into 200 by 100: scale min(200/470, 100/320) = 0.3125 gives 100 by
        // 146.875, kept as 100x146.
        ScreenCapture.setQuality(200, 100, 5);
        assertArrayEquals(new int[] {100, 146}, size(capture()));
        // 2400 into 1280 (0.533) is tighter than 1080 into 720 (0.667), so 1080x2400 scales to
        // 576x1280.
        assertArrayEquals(new int[] {576, 1280}, ScreenCapture.fit(1080, 2400, 1280, 720));
        // Both limits exceed 333, so there is no upscaling, yet 333 comes out as 332; with the
        // other results this shows each side ending even.
        assertArrayEquals(new int[] {332, 332}, ScreenCapture.fit(333, 333, 1920, 1080));

        // The sharing's notification opens the screen; its stop button is stopByUser.
        Intent open = shadowOf(shadowOf(svc).getLastForegroundNotification().contentIntent).getSavedIntent();
        SupportConsent on = Robolectric.buildActivity(SupportConsent.class, open).setup().get();
        waitFor(() -> text(on).contains("A távsegítség fut"));
        click(on, "Távsegítség leállítása");
        waitFor(() -> text(on).contains("Leállítottad a képernyő megosztását."));
        // Stopping from the screen stops the service itself, clears the instance and removes the
        // virtual display.
        assertTrue(shadowOf(svc).isStoppedBySelf());
        assertNull(ScreenCaptureService.instance);
        assertFalse(ScreenCapture.running);
        assertNull(capture());

        // stop() ends another sharing, and closes a consent screen still asking.
        assertEquals(0, ScreenCapture.request(app, "view", 1280, 720, 10));
        ScreenCaptureService svc2 = consent(Activity.RESULT_OK);
        ScreenCapture.stop();
        assertTrue(shadowOf(svc2).isStoppedBySelf());
        assertFalse(ScreenCapture.running);
        assertEquals(0, ScreenCapture.request(app, "view", 1280, 720, 10));
        // This third request's consent screen is left open, still asking.
        Activity ask = Robolectric.buildActivity(ScreenConsentActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ScreenCapture.stop();
        // stop() also finishes a consent screen that has not been answered.
        assertTrue(ask.isFinishing());
    }

    /** What the core's ScreenCapture.nativeFrame receives. */
    @Implements(ScreenCapture.class)
    public static class CoreScreen {
        /**
         * Filled on the capture thread and polled with a timeout by the test thread.
         */
        static final BlockingQueue<Object[]> got = new LinkedBlockingQueue<>();
        @Implementation
        protected static void nativeFrame(ByteBuffer rgba, int w, int h, int rot, long pts) {
            // Copies the bytes out because the assertions run later on the test thread.
            byte[] b = new byte[rgba.remaining()];
            rgba.get(b);
            got.add(new Object[] {b, w, h, rot});
        }
    }

    /** This sandbox must not load the core: the JVM lets only the default sandbox's loader hold it. */
    @Implements(PushNative.class)
    public static class NoCore {
        @Implementation
        protected static boolean ensure(Context c) {
            return true;
        }
    }

    /**
     * Runs in its own sandbox with PlaneImage and the two core shadows, so frames reach CoreScreen
     * instead of the native method.
     */
    @Test
    @Config(shadows = {PlaneImage.class, CoreScreen.class, NoCore.class})
    public void sharingHandsPackedRgbaFramesToTheCore() throws Exception {
        assertEquals(0, ScreenCapture.request(app, "view", 1280, 720, 10));
        ScreenCaptureService svc = consent(Activity.RESULT_OK);
        // Rotation 90 must reach the core as 90 in the frame's rot field.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Surface s = ReflectionHelpers.<android.media.ImageReader>getField(svc, "reader").getSurface();
        // Posting an empty canvas to the reader's surface makes one image available to the capture
        // code.
        s.unlockCanvasAndPost(s.lockCanvas(null));
        Object[] f = CoreScreen.got.poll(5, TimeUnit.SECONDS);
        assertEquals(320, f[1]);
        assertEquals(470, f[2]);
        assertEquals(90, f[3]);
        byte[] rgba = (byte[]) f[0];
        // A packed row is 320 * 4 = 1280 bytes, so rgba[y*1280+x] is byte x of row y; checking
        // bytes 0, 5 and 1279 on rows 0, 1 and 469 shows rows follow each other without padding.
        assertEquals(320 * 470 * 4, rgba.length);   // the rows' padding left out
        for (int y : new int[] {0, 1, 469})
            for (int x : new int[] {0, 5, 1279})
                assertEquals((byte) (x * 7 + y), rgba[y * 1280 + x]);
    }

    @Test
    public void accessibilityStateReachesCoreWhenScreenOpens() throws Exception {
        ServiceInfo si = app.getPackageManager().getServiceInfo(
                new ComponentName(app, InputDispatcher.class), PackageManager.GET_META_DATA);
        // The accessibility config must be attached through the standard meta-data key.
        assertEquals(R.xml.support_accessibility, si.metaData.getInt("android.accessibilityservice"));
        // Our service follows another in the colon-separated list, so detection must search the
        // list.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Svc:hu.belvator.rustproba/.InputDispatcher");
        SupportConsent sc = Robolectric.buildActivity(SupportConsent.class, SupportConsent.intent(app, null))
                .setup().get();
        // Waits until the screen has replaced its loading text with the state read from the core.
        waitFor(() -> !text(sc).contains("Betöltés"));
        assertTrue(text(sc).contains("Kisegítő szolgáltatás: be"));
        assertTrue(new JSONObject(SupportNative.nativeMine()).getBoolean("a11y"));

        // An empty setting means no service is enabled, so the screen shows off and the core
        // receives a11y false.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        SupportConsent sc2 = Robolectric.buildActivity(SupportConsent.class, SupportConsent.intent(app, ""))
                .setup().get();
        waitFor(() -> !text(sc2).contains("Betöltés"));
        assertTrue(text(sc2).contains("Kisegítő szolgáltatás: ki"));
        assertFalse(new JSONObject(SupportNative.nativeMine()).getBoolean("a11y"));
    }

    @Test
    @Config(shadows = {CoreSupport.class, NoCore.class})
    public void administratorsTapsAndDragsReachTheScreen() throws Exception {
        ServiceController<InputDispatcher> c = Robolectric.buildService(InputDispatcher.class).create().bind();
        InputDispatcher svc = c.get();
        // Called directly because the bound controller does not deliver it; the core then gets
        // control on and the 320x470 display at 160 dpi.
        svc.onServiceConnected();
        assertEquals("[control true, display 320 470 160]", CoreSupport.got.toString());
        // Gestures are refused while no sharing runs.
        assertFalse(InputDispatcher.gesture(10, 10, 10, 10, 50));   // no share running
        assertEquals(0, ScreenCapture.request(app, "view", 1280, 720, 10));
        consent(Activity.RESULT_OK);

        // Same start and end point makes a 50 ms tap; the next call is a 300 ms drag.
        assertTrue(InputDispatcher.gesture(30, 40, 30, 40, 50));
        assertTrue(InputDispatcher.gesture(10, 20, 110, 220, 300));
        java.util.List<ShadowAccessibilityService.GestureDispatch> sent = shadowOf(svc).getGesturesDispatched();
        assertEquals(2, sent.size());
        float[][] ends = {{30, 40, 30, 40}, {10, 20, 110, 220}};
        for (int i = 0; i < 2; i++) {
            GestureDescription.StrokeDescription st = sent.get(i).description().getStroke(0);
            assertEquals(i == 0 ? 50 : 300, st.getDuration());
            // approximate returns triples of fraction, x and y, so p[1], p[2] is the start point
            // and the last two values the end point.
            float[] p = st.getPath().approximate(0.5f);
            assertArrayEquals(ends[i], new float[] {p[1], p[2], p[p.length - 2], p[p.length - 1]}, 0.01f);
        }
        CoreSupport.got.clear();
        sent.get(0).callback().onCompleted(sent.get(0).description());
        // A completed gesture reports success with an empty message, a cancelled one reports
        // failure with a message, and unbinding turns control off.
        sent.get(1).callback().onCancelled(sent.get(1).description());
        c.unbind();
        assertEquals("[result true , result false A mozdulat megszakadt., control false]", CoreSupport.got.toString());
        // After unbinding no gesture can be sent even though sharing still runs.
        assertFalse(InputDispatcher.gesture(10, 10, 10, 10, 50));
    }

    /** What the core's SupportNative receives of remote control. */
    @Implements(SupportNative.class)
    public static class CoreSupport {
        /**
         * Records calls in order as text so one toString comparison checks sequence and arguments.
         */
        static final java.util.List<String> got = new java.util.ArrayList<>();
        @Implementation
        protected static void nativeControl(boolean on) {
            got.add("control " + on);
        }
        @Implementation
        protected static void nativeDisplay(int w, int h, int dpi) {
            got.add("display " + w + " " + h + " " + dpi);
        }
        @Implementation
        protected static void nativeResult(boolean ok, String message) {
            got.add("result " + ok + " " + message);
        }
    }

    @Test
    public void screenshotAndShake() throws Exception {
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        // The activity must be visible for the screenshot to capture its views.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity m = c.get();

        // The encode thread hands the JPEG to nativeShot; a JNI mismatch would end it uncaught.
        Throwable[] lost = {null};
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        // An exception on the encode thread would not fail the test by itself, so the default
        // handler stores it for the check below.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> lost[0] = e);
        try {
            assertTrue(AppSupport.screenshot(m, 7));
            // The screenshot runs on threads named "report-shot"; waiting until none is left
            // ensures the JPEG reached nativeShot or failed.
            waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().startsWith("report-shot")));
        } finally {
            // Restores the previous handler even when the wait fails.
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
        assertNull(lost[0]);

        AppSupport.setShake(m, true);
        // Enabling shake registers exactly one accelerometer listener.
        assertEquals(1, shadowOf(sm).getListeners().size());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {14f, 2f, 25f})
                .setTimestamp(5_000_000_000L).build());
        c.pause();
        // Pausing unregisters the listener and resuming registers it again, so shake only listens
        // while the activity is in front.
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        c.resume();
        assertEquals(1, shadowOf(sm).getListeners().size());
        AppSupport.setShake(m, false);
        // Turning shake off removes the listener.
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    // ---- helpers

    private SupportConsent openFromPush(String sid) throws Exception {
        // A support push is handled as the push service would, posting its notification under
        // PushActions.SUPPORT_ID.
        PushService.handle(app, Map.of("type", "support", "sessionId", sid, "title", "Távsegítség",
                "body", "Segítsek? " + sid));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(PushActions.SUPPORT_ID);
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        SupportConsent sc = Robolectric.buildActivity(SupportConsent.class, i).setup().get();
        // The screen loads its text asynchronously, so the test waits until the session id is
        // shown.
        waitFor(() -> text(sc).contains(sid));
        return sc;
    }

    /** The system consent for the request the screen made; on RESULT_OK the started service. */
    private ScreenCaptureService consent(int result) throws Exception {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent i = shadowOf(app).getNextStartedActivity();
        ScreenConsentActivity ca = Robolectric.buildActivity(ScreenConsentActivity.class, i).setup().get();
        // The consent activity registers itself as current so stop() can close it.
        assertSame(ca, ScreenConsentActivity.current);
        ShadowActivity.IntentForResult ask = shadowOf(ca).getNextStartedActivityForResult();
        // It asks the system UI's projection consent screen for a result, which is answered below
        // with the fake projection.
        assertEquals("com.android.systemui", ask.intent.getComponent().getPackageName());
        Intent data = new Intent();
        Bundle b = new Bundle();
        b.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", fakeProjection());
        data.putExtras(b);
        shadowOf(ca).receiveResult(ask.intent, result, data);
        // The consent activity finishes after any result, success or not.
        assertTrue(ca.isFinishing());
        if (result != Activity.RESULT_OK) return null;
        Intent s = shadowOf(app).getNextStartedService();
        // On success the activity starts the capture service, which is created and given start
        // command 1 here.
        return Robolectric.buildService(ScreenCaptureService.class, s).create().startCommand(0, 1).get();
    }

    /** The size of the sharing's virtual display, or null when there is none. */
    private Display capture() {
        // The sharing's display is found by name among all displays.
        for (Display d : app.getSystemService(DisplayManager.class).getDisplays())
            if ("belvator-support".equals(d.getName())) return d;
        return null;
    }

    private static int[] size(Display d) {
        Point p = new Point();
        d.getRealSize(p);
        return new int[] {p.x, p.y};
    }

    /** The system's IMediaProjection, as the consent result carries it. */
    private static Binder fakeProjection() {
        IMediaProjection p = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (o, m, a) -> {
                    Class<?> r = m.getReturnType();
                    // Methods returning boolean give true, int gives 0, all others null, so
                    // projection calls during setup succeed without a system.
                    return r == boolean.class ? Boolean.TRUE : r == int.class ? 0 : null;
                });
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String d) {
                // Returning the proxy from queryLocalInterface lets an in-process asInterface call
                // use it directly without a binder transaction.
                return p;
            }
        };
    }

    private static void waitFor(BooleanSupplier c) throws InterruptedException {
        // The screens call the core on their own threads; a loaded machine may take a while.
        for (long end = System.currentTimeMillis() + 30_000; !c.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // Advances the main looper 100 ms per round so delayed posts run, while the short
            // sleep lets other threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Fails the test if the condition still does not hold after the timeout.
        assertTrue(c.getAsBoolean());
    }

    private static String text(Activity a) {
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is not VISIBLE stops the recursion, so children of hidden groups are skipped
        // too.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    private static void click(Activity a, String label) {
        View v = find(a.getWindow().getDecorView(), label);
        // The label is the failure message, naming the button that was not found.
        assertNotNull(label, v);
        v.performClick();
    }

    private static View find(View v, String label) {
        // Matches the whole text exactly and returns the first visible match in depth-first order.
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText()) && v.getVisibility() == View.VISIBLE)
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        return null;
    }
}
