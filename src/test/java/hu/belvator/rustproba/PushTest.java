/*
 * Builds FCM messages from key/value pairs and passes them to a created PushService, then checks
 * the effects. The effects are read from the shadow notification manager, the core's log tail, the
 * health SharedPreferences and the alarm manager. Paths that finish later are awaited by polling
 * while idling the main looper. These are notification actions, a new token, the start report and
 * debug broadcasts. Each test builds its own service in setUp.
 */
package hu.belvator.rustproba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** Pushes as FCM delivers them (through the core stand-in to PushActions); decline, token, start, debug. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private PushService service;
    private ShadowNotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(PushService.class).create().get();
        nm = shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Takes alternating keys and values; an odd count throws on the missing value.
     */
    private void push(String... kv) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("belvator@fcm.googleapis.com");
        for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        service.onMessageReceived(b.build());
    }

    /**
     * The last four lines of the core's log, where handed-over pushes leave their trace.
     */
    private static String tail() { return PushNative.nativeLogTail(4); }

    /**
     * Up to 200 rounds of idling the main looper and sleeping 25 ms, about five seconds, before
     * the condition must hold.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The exit time already committed as seen, 0 when none has been.
     */
    private long exitSeen() { return prefs().getLong("exitSeen", 0); }

    private android.content.SharedPreferences prefs() { return app.getSharedPreferences("health", 0); }

    /**
     * Records a user-requested exit of this package at time t, which the health report then picks
     * up.
     */
    private void addExit(long t) {
        ApplicationExitInfo e = ApplicationExitInfoBuilder.newBuilder().setProcessName(app.getPackageName())
                .setTimestamp(t).setReason(ApplicationExitInfo.REASON_USER_REQUESTED).build();
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(e);
    }

    /**
     * The intent a PendingIntent was created with, read back from its shadow.
     */
    private static Intent saved(PendingIntent pi) { return shadowOf(pi).getSavedIntent(); }

    @Test
    public void notifyIsShownWithItsUrlAndSyncReachesTheCore() {
        push("do", "notify", "tag", "ev-1", "nid", "501", "title", "Új üzenet", "url", "https://x/1");
        // The content intent carries the pushed url as an extra.
        assertEquals("https://x/1", saved(nm.getNotification(501).contentIntent).getStringExtra("url"));
        push("do", "sync", "type", "content", "sid", "s-7");
        // The log tail is the failure message, so a failing run shows what the core logged.
        assertTrue(tail(), tail().contains("i szinkron: push content s-7"));
    }

    @Test
    public void callRingsWithAnswerShowDeclineAndNotWhenLate() {
        long now = System.currentTimeMillis();
        // ringUntil is 30 s ahead, so the call rings with a full-screen intent and answer and
        // decline actions.
        push("do", "call", "id", "c1", "nid", "700", "caller", "Anna", "video", "true", "ringUntil", "" + (now + 30000));
        Notification n = nm.getNotification(700);
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertEquals(PushActions.ACTION_SHOW, saved(n.fullScreenIntent).getAction());
        String actions = "";
        for (Notification.Action a : n.actions) {
            Intent in = saved(a.actionIntent);
            // Each action becomes "action:callId:nid", with -1 when nid is absent.
            actions += in.getAction() + ":" + in.getStringExtra("callId") + ":" + in.getIntExtra("nid", -1) + " ";
        }
        assertTrue(actions, actions.contains(PushActions.ACTION_ANSWER + ":c1:700"));
        assertTrue(actions, actions.contains(PushActions.ACTION_DECLINE + ":c1:700"));
        // A call ringing for only one more second shows nothing, while 30 seconds did.
        push("do", "call", "id", "c2", "nid", "701", "ringUntil", "" + (now + 1000));
        assertNull(nm.getNotification(701));
    }

    @Test
    public void callCancelAndDismissRemoveTheirNotifications() {
        push("do", "call", "id", "c3", "nid", "710", "ringUntil", "" + (System.currentTimeMillis() + 30000));
        push("do", "notify", "nid", "520", "title", "T");
        assertNotNull(nm.getNotification(710));
        // call-cancel and dismiss each remove the notification with the given nid.
        push("do", "call-cancel", "nid", "710");
        push("do", "dismiss", "nid", "520");
        assertNull(nm.getNotification(710));
        assertNull(nm.getNotification(520));
    }

    @Test
    public void declineFromTheCallNotificationReachesTheCore() throws Exception {
        push("do", "call", "id", "c9", "nid", "720", "ringUntil", "" + (System.currentTimeMillis() + 30000));
        Notification n = nm.getNotification(720);
        for (Notification.Action a : n.actions)
            if (PushActions.ACTION_DECLINE.equals(saved(a.actionIntent).getAction())) a.actionIntent.send();
        await(() -> tail().contains("elutasítva c9 -> 1"));
        assertNull(nm.getNotification(720));
    }

    @Test
    public void radioAskSupportAndTrackingNotifications() {
        // The requester's name appears in the text and is appended to the url as a percent-encoded
        // UTF-8 kero parameter.
        push("do", "radio-ask", "by", "Kovács Béla");
        // This push names its kind with the type key instead of do.
        push("type", "support", "title", "Távsegítség", "sessionId", "s-1");
        push("do", "tracking-request");
        push("do", "tracking-warn", "text", "A követés bekapcsolva.");
        Notification radio = nm.getNotification(9);
        assertTrue(radio.extras.getString(Notification.EXTRA_TEXT).startsWith("Kovács Béla kéri"));
        assertTrue(saved(radio.contentIntent).getStringExtra("url").endsWith("&kero=Kov%C3%A1cs%20B%C3%A9la"));
        assertEquals(PushActions.CH_SUPPORT, nm.getNotification(PushActions.SUPPORT_ID).getChannelId());
        // The tracking-request notification uses id 8 and asks the opened screen to show tracking.
        assertTrue(saved(nm.getNotification(8).contentIntent).getBooleanExtra(PushActions.EXTRA_OPEN_TRACKING, false));
        assertEquals("A követés bekapcsolva.",
                nm.getNotification(PushActions.TRACK_WARN_ID).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void trackSyncIsHandedToTheCore() {
        push("do", "track-sync");
        assertTrue(tail(), tail().contains("track-sync #"));
    }

    @Test
    public void calendarShowsWhatIsDueAndSchedulesTheNext() {
        long now = System.currentTimeMillis();
        push("do", "calendar", "json", "[{\"id\":\"k1\",\"title\":\"Értekezlet\",\"triggerAt\":" + (now - 1000)
                + ",\"start\":" + now + "},{\"id\":\"k2\",\"triggerAt\":" + (now + 3_600_000) + "}]");
        // The id is the masked hash OR 0x20000: "k1".hashCode() is 107·31 + 49 = 3366, giving
        // 131072 + 3366 = 134438.
        Notification n = nm.getNotification(("k1".hashCode() & 0x7fffffff) | 0x20000);
        assertEquals("Értekezlet", n.extras.getString(Notification.EXTRA_TITLE));
        // k1 was due a second ago and is shown at once, while k2, due in an hour, becomes the next
        // alarm.
        assertEquals(now + 3_600_000, shadowOf(app.getSystemService(android.app.AlarmManager.class))
                .getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void pingCommitsTheHealthBaselineOnlyWhenTheCoreTakesThePong() {
        addExit(1_000L);
        push("do", "ping", "t", "5");          // no id: the core refuses the PONG
        assertEquals(0, exitSeen());
        push("do", "ping", "id", "q1", "t", "5");
        // Once the core takes the PONG, the newest exit time is committed and also stored as the
        // killed list.
        assertEquals(1_000L, exitSeen());
        assertEquals("1000", prefs().getString("killed", ""));
    }

    @Test
    public void newTokenReachesTheCoreWithTheHealth() throws Exception {
        // The token is handed over off the calling thread, hence the await.
        service.onNewToken("tok-77");
        await(() -> tail().contains("token tok-77, notifications=true"));
    }

    @Test
    public void startReportCommitsTheExitsItDelivered() throws Exception {
        addExit(2_000L);
        // The start report delivers the recorded exit and commits its time once the core has it.
        PushNative.onStart(app);
        await(() -> exitSeen() == 2_000L);
        assertTrue(tail().contains("FCM ki"));
    }

    /**
     * An explicit broadcast to this package, so only the app's own receiver gets it.
     */
    private Intent debug() { return new Intent("hu.belvator.rustproba.DEBUG_PUSH").setPackage(app.getPackageName()); }

    @Test
    public void debugReceiverInjectsJsonAndB64PushesOnlyInADebuggableBuild() throws Exception {
        app.sendBroadcast(debug().putExtra("json", "{\"do\":\"tracking-warn\",\"text\":\"Próba\"}"));
        // Flags 0 is Base64.DEFAULT.
        String b64 = Base64.encodeToString("{\"do\":\"tracking-request\"}".getBytes(StandardCharsets.UTF_8), 0);
        app.sendBroadcast(debug().putExtra("b64", b64));
        await(() -> nm.getNotification(PushActions.TRACK_WARN_ID) != null && nm.getNotification(8) != null);
        // Clearing the debuggable flag must make the receiver ignore the next injected push.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        app.sendBroadcast(debug().putExtra("json", "{\"do\":\"notify\",\"nid\":\"530\"}"));
        ShadowLooper.idleMainLooper();
        // With nothing positive to wait for, a fixed pause gives the receiver time to act before
        // the absence is checked.
        Thread.sleep(200);
        assertNull(nm.getNotification(530));
    }
}
