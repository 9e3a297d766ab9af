/*
 * Robolectric tests of the start-up flow. LoginActivity logs into each site from sites() against a
 * SiteServer stub, stores the cookies in session.json and starts MainActivity. Further tests cover
 * the pure rules in LoginLogic, the relogin marker, logout, relaunch nonces, MainActivity's intent
 * handling and the MainProbe ping. The unqualified helpers such as launch, settle, screen, session
 * and write come from the static import of StartApp. Before each test, up marks the device online
 * and starts a fresh server. After each test, down closes it and resets MainActivity.nativeDead,
 * which some tests set to make MainActivity act as dead. In a site row, index 0 is its
 * session.json key and index 2 the text its cookie begins with.
 */
package hu.belvator.rustproba;

import static hu.belvator.rustproba.StartApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import hu.belvator.stubs.SiteServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start: logins, session.json, MainActivity, relogin, logout, relaunch and the PING probe. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private SiteServer server;
    private String[][] sites;

    @Before
    public void up() throws Exception {
        online(true);
        server = server();
        sites = sites();
    }

    @After
    public void down() {
        server.close();
        MainActivity.nativeDead = false;
    }

    private void signedInAtProvider() {
        // Gives CookieManager the provider's SSO cookie, so site logins succeed without filling in
        // the provider's form.
        CookieManager.getInstance().setCookie(server.idpBase(), server.ssoCookie());
    }

    private JSONObject fullSession() throws Exception {
        // Each site gets a saved cookie made from its prefix, so "hub" maps to
        // "hub_session=saved". Tests can then tell saved cookies from fresh ones.
        JSONObject j = bases(server);
        for (String[] s : sites) j.put(s[0], s[2] + "saved");
        return j;
    }

    private static boolean startedMain(Activity a) {
        // True only when the activity has started an intent aimed at MainActivity.
        Intent i = started(a);
        return i != null && MainActivity.class.getName().equals(i.getComponent().getClassName());
    }

    @Test
    public void firstLoginWritesEverySiteAndStartsMain() throws Exception {
        freshInstall(server);
        LoginActivity a = launch(new Intent(Intent.ACTION_MAIN)).get();
        // Waits up to 20 s for a WebView to appear in the content view.
        assertTrue(settle(() -> web(a.findViewById(android.R.id.content)) != null, 20_000));
        assertTrue(screen(a).contains("Bejelentkezés 1/" + sites.length));
        // The user signs in once on the provider's form; the other sites then go through.
        String user = "demo";
        // Bounded at three passes per site, so a stuck flow fails the assert below instead of
        // looping forever. The user name is given only on the first pass.
        for (int i = 0; i < 3 * sites.length && !startedMain(a); i++) {
            browse(a, user);
            user = null;
            settle(() -> false, 50);
        }
        assertTrue(settle(() -> startedMain(a), 20_000));
        JSONObject s = session();
        for (String[] site : sites) assertTrue(site[0], s.getString(site[0]).contains(site[2]));
    }

    @Test
    public void savedSessionStartsMainAtOnceAndMergesBackgroundLogins() throws Exception {
        JSONObject j = fullSession();
        // "map" is saved as skipped, and its skip time is 1 ms older than SKIP_RETRY_MS, so it is
        // due for a retry.
        j.put("map", "").put("skipAt.map", System.currentTimeMillis() - LoginLogic.SKIP_RETRY_MS - 1);
        write("session.json", j.toString());
        signedInAtProvider();
        LoginActivity a = launch(new Intent(Intent.ACTION_MAIN)).get();
        assertTrue(startedMain(a));
        // session.json may be missing or half written while the background login runs. Any
        // exception counts as not done yet.
        assertTrue(settle(() -> {
            try {
                return session().getString("map").contains("__Host-fm_session=");
            } catch (Exception e) {
                return false;
            }
        }, 30_000));
        JSONObject s = session();
        // Merging the fresh map cookie also removes its skip mark, while hub keeps its saved
        // cookie.
        assertFalse(s.has("skipAt.map"));
        assertEquals("hub_session=saved", s.getString("hub"));
    }

    @Test
    public void unreachableSiteIsSkippedAfterItsTimeout() throws Exception {
        freshInstall(server);
        // naplo's base points at an unreachable address, and an empty inflight is stored as the
        // progress state.
        JSONObject progress = new JSONObject().put("cookies", bases(server).put("base.naplo", SiteServer.unreachable()))
                .put("inflight", "");
        write("login-progress.json", progress.toString());
        signedInAtProvider();
        LoginActivity a = launch(new Intent(Intent.ACTION_MAIN)).get();
        // The silent round logs into every reachable site; the WebView step for naplo never loads.
        assertTrue(settle(() -> screen(a).contains(": naplo"), 30_000));
        // Advances the main looper 21 s so naplo's WebView step times out and the flow moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(settle(() -> startedMain(a), 20_000));
        JSONObject s = session();
        // The skipped site is saved as an empty cookie with a positive skip time.
        assertEquals("", s.getString("naplo"));
        assertTrue(s.getLong("skipAt.naplo") > 0);
        assertTrue(s.getString("hub").contains("hub_session="));
    }

    @Test
    public void skipAndStaleRules() {
        Map<String, String> jar = new HashMap<>();
        // The map-backed Jar answers 0 and "" for missing keys.
        LoginLogic.Jar j = new LoginLogic.Jar() {
            public boolean has(String k) { return jar.containsKey(k); }
            public long num(String k) { return jar.containsKey(k) ? Long.parseLong(jar.get(k)) : 0; }
            public String str(String k) { return jar.getOrDefault(k, ""); }
        };
        // Ten retry periods keep now - 1000 and the other times positive.
        long now = 10 * LoginLogic.SKIP_RETRY_MS;
        Set<String> stale = new HashSet<>();
        jar.put("hub", "hub_session=1");
        jar.put("map", "");
        jar.put("skipAt.map", String.valueOf(now - 1000));
        // A skip 1000 ms old counts as present. At now + SKIP_RETRY_MS the skip is SKIP_RETRY_MS +
        // 1000 old and no longer does.
        assertTrue(LoginLogic.have(j, "map", now, stale));
        assertFalse(LoginLogic.have(j, "map", now + LoginLogic.SKIP_RETRY_MS, stale));
        stale.add("hub");
        // Marking hub stale makes it count as missing despite its cookie.
        assertFalse(LoginLogic.have(j, "hub", now, stale));
        // A stale site that times out keeps its saved cookie; a fresh one is written as skipped.
        assertFalse(LoginLogic.writeSkipEntry(stale, "hub"));
        assertTrue(LoginLogic.writeSkipEntry(stale, "map"));
        // With the flag true only index 0, the stale hub, needs a background login. With it false
        // nothing does.
        assertEquals(java.util.List.of(0), LoginLogic.backgroundTodo(j, new String[]{"hub", "map"}, now, stale, true));
        assertTrue(LoginLogic.backgroundTodo(j, new String[]{"hub", "map"}, now, stale, false).isEmpty());
        // A background cookie fills a skipped site but does not replace a newer saved one.
        LoginLogic.Merge m = LoginLogic.mergeBackground(j, Map.of("map", "m=2", "hub", "hub_session=2"), null);
        // Only map is put, and its skip mark is listed for removal.
        assertEquals(Map.of("map", "m=2"), m.put);
        assertEquals(java.util.List.of("skipAt.map"), m.remove);
        // For the same jar and site list, only the last argument changes startNativeNow's answer
        // for hub.
        assertFalse(LoginLogic.startNativeNow(j, "hub", new String[]{"hub", "map", "gis"}, true));
        assertTrue(LoginLogic.startNativeNow(j, "hub", new String[]{"hub", "map", "gis"}, false));
        // The marker is a JSON array of site keys, and a trailing newline is accepted.
        assertEquals(Set.of("map", "gis"), LoginLogic.parseMarker("[\"map\",\"gis\"]\n"));
    }

    @Test
    public void reloginMarkerReLogsOnlyItsSites() throws Exception {
        write("session.json", fullSession().toString());
        signedInAtProvider();
        ActivityController<LoginActivity> c = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(startedMain(c.get()));
        shadowOf(c.get()).clearNextStartedActivities();
        c.pause().stop();
        // The marker is written while the activity is stopped, so the restart picks it up and
        // relogs only map.
        write("relogin", "[\"map\"]");
        c.restart().resume();
        assertTrue(settle(() -> startedMain(c.get()), 30_000));
        JSONObject s = session();
        assertTrue(s.getString("map").contains("__Host-fm_session="));
        assertEquals("hub_session=saved", s.getString("hub"));
    }

    @Test
    public void logoutShowsAFreshLogin() throws Exception {
        write("session.json", fullSession().toString());
        ActivityController<LoginActivity> c = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(startedMain(c.get()));
        c.pause().stop();
        // Deleting session.json while stopped acts as a logout. On restart the login begins again
        // at site 1, hub.
        new java.io.File(files(), "session.json").delete();
        c.restart().resume();
        assertTrue(settle(() -> web(c.get().findViewById(android.R.id.content)) != null, 20_000));
        assertTrue(screen(c.get()).contains("Bejelentkezés 1/" + sites.length + ": hub"));
    }

    @Test
    public void relaunchIsAcceptedOnlyWithAValidUnusedNonce() throws Exception {
        write("session.json", fullSession().toString());
        // With nativeDead set, MainActivity sends itself back through LoginActivity, keeping the
        // url in the relaunch intent.
        MainActivity.nativeDead = true;
        Activity dead = org.robolectric.Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("url", "https://x/page")).setup().get();
        Intent relaunch = started(dead);
        assertEquals(LoginActivity.class.getName(), relaunch.getComponent().getClassName());
        MainActivity.nativeDead = false;
        // The first use of the relaunch nonce forwards the url to MainActivity.
        LoginActivity a = launch(relaunch).get();
        assertEquals("https://x/page", started(a).getStringExtra("url"));
        // The same nonce again, or a wrong one: the plain main intent.
        LoginActivity b = launch(relaunch).get();
        assertNull(started(b).getStringExtra("url"));
        // A new nonce is issued, so a valid one exists while the wrong value is tried, and the
        // mismatch alone causes the refusal.
        RelaunchNonce.issue(files());
        LoginActivity c = launch(new Intent(relaunch).putExtra("hu.belvator.rustproba.RELAUNCH_NONCE", "bad")).get();
        assertNull(started(c).getStringExtra("url"));
    }

    @Test
    public void mainHandsCallIntentsToTheCoreAndKeepsTheLatestIntent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        // Notification 77 is posted first so the answer intent's nid extra can be seen to cancel
        // it.
        nm.notify(77, new android.app.Notification.Builder(app, "x").setSmallIcon(R.drawable.ic_stat_notify).build());
        ActivityController<MainActivity> c = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        Intent answer = new Intent(PushActions.ACTION_ANSWER).putExtra(PushActions.EXTRA_CALL_ID, "c1")
                .putExtra(PushActions.EXTRA_VIDEO, true).putExtra("nid", 77);
        // The answer intent cancels the notification and is handed to the core, which logs "hívás
        // átadva".
        c.newIntent(answer);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(PushNative.nativeLogTail(5).contains("hívás átadva"));
        c.newIntent(new Intent().putExtra("url", "https://x/y"));
        // onNewIntent must replace the activity's intent so later reads see the newest url.
        assertEquals("https://x/y", c.get().getIntent().getStringExtra("url"));
        c.pause().stop();
    }

    @Test
    public void pingProbeAnswersAliveOrDead() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        int[] code = {0};
        BroadcastReceiver result = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                code[0] = getResultCode();
            }
        };
        // An explicit ordered broadcast, so the result receiver reads the result code BootReceiver
        // sets.
        Intent ping = new Intent(MainProbe.PING).setComponent(new ComponentName(app, SyncNative.BootReceiver.class));
        app.sendOrderedBroadcast(ping, null, result, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The reply code alone decides OK or DEAD here, and the inputs before it stay the same
        // between the two pings.
        assertEquals(MainProbe.OK, MainProbe.decide(true, true, 0, MainProbe.TIMEOUT_MS, code[0]));
        MainActivity.nativeDead = true;
        app.sendOrderedBroadcast(ping, null, result, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainProbe.DEAD, MainProbe.decide(true, true, 0, MainProbe.TIMEOUT_MS, code[0]));
        // Without a reply, the elapsed time picks the answer: at 7000 ms decide returns STUCK, and
        // at 6999 ms it still returns WAIT.
        assertEquals(MainProbe.STUCK, MainProbe.decide(true, false, 7000, MainProbe.TIMEOUT_MS, 0));
        assertEquals(MainProbe.WAIT, MainProbe.decide(true, false, 6999, MainProbe.TIMEOUT_MS, 0));
        assertNotNull(code);
    }
}
