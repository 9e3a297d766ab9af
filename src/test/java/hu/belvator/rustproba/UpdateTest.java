/*
 * Robolectric tests of the app-update flow in LoginActivity and AppUpdater, run against a local
 * UpdateServer that serves a release feed and an APK body. setUp starts the server with a
 * version-1 "1.0" release and allows package installs. openLogin writes session.json, opens the
 * login screen and waits for its update check. Checks, downloads and installs run on named
 * threads, so `until` polls for those threads to disappear while idling the main looper. The view
 * helpers address the login screen by child index, and `status` builds the result Intents the
 * package installer would deliver.
 */
package hu.belvator.rustproba;

import static android.content.pm.PackageInstaller.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;
import hu.belvator.stubs.UpdateServer;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** App update: the login screen's card, download, PackageInstaller session, status, relaunch. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * A confirm-install Intent addressed to the system installer component. The tests expect
     * exactly this component to be started when user action is pending.
     */
    static final Intent CONFIRM = new Intent("android.content.pm.action.CONFIRM_INSTALL")
            .setClassName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
    Application app = RuntimeEnvironment.getApplication();
    String pkg = app.getPackageName();
    UpdateServer server;
    ActivityController<LoginActivity> login;
    LoginActivity act;
    String main = MainActivity.class.getName();

    @Before
    public void setUp() throws Exception {
        // The APK body is a short byte string that begins with the ZIP signature bytes. The server
        // also exposes it as `apk` and its SHA-256 as `sha256`.
        server = new UpdateServer("PK\3\4 belvator 2.0 apk".getBytes());
        // The default feed offers version code 1, "1.0", the same version
        // infoDescribesAppAndDevice reads from the installed app, so no update card appears.
        server.feed = server.release(pkg, 1, "1.0").toString();
        allow(true);
    }

    @After
    public void tearDown() { server.close(); }
    void allow(boolean b) { shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(b); }

    /** session.json names the feed; all sites skipped but "hub", whose silent login fails (closed port). */
    void openLogin() throws Exception {
        // Binding to port 0 and then closing the socket gives a local port with nothing listening,
        // so the hub's silent login fails quickly.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        JSONObject session = new JSONObject().put("update.feed", server.url("/feed.json"))
                .put("base.hub", "https://127.0.0.1:" + closed.getLocalPort());
        // These 15 sites plus "hub" make 16 login steps, which the status later shows as
        // "Bejelentkezés 1/16".
        for (String site : "radio map tudastar survey files comms calendar contacts projects mail szamlak asszisztens flotta gis naplo".split(" "))
            session.put(site, "").put("skipAt." + site, System.currentTimeMillis());
        Files.write(new File(app.getFilesDir(), "session.json").toPath(), session.toString().getBytes());
        act = (login = Robolectric.buildActivity(LoginActivity.class).setup()).get();
        until(() -> done("login-update-check"));
    }
    /**
     * True when no live thread has that name, which also holds before such a thread has started.
     */
    static boolean done(String thread) { return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(thread)); }

    void until(BooleanSupplier c) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 seconds. Each round idles the main looper so results
        // posted from background threads reach the UI.
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++, Thread.sleep(20)) idle();
        // One more idle after the condition holds lets the UI updates posted last take effect
        // before the assert.
        idle();
        assertTrue(c.getAsBoolean());
    }

    /** Login screen: card (title, notes, state, buttons), status, footer. */
    View view(int i) { return ((ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i); }
    /**
     * The card's children are title, notes, state and the button row, at indices 0 to 3.
     */
    View card(int i) { return ((ViewGroup) view(0)).getChildAt(i); }
    String text(View v) { return ((TextView) v).getText().toString(); }
    String state() { return text(card(2)); }

    void check(JSONObject feed) throws Exception {
        server.feed = feed.toString();
        view(2).performClick(); // the footer: "Frissítés keresése"
        until(() -> done("login-update-check"));
    }

    /**
     * Clicks the first button in the card's button row and waits for the install thread to end.
     */
    void install() throws Exception {
        ((ViewGroup) card(3)).getChildAt(0).performClick(); // "Frissítés"
        until(() -> done("login-update-install"));
    }
    /**
     * Each call consumes the next started activity and returns null once none are left.
     */
    Intent started() { return shadowOf(app).getNextStartedActivity(); }
    JSONObject newer() throws Exception { return server.release(pkg, 2, "2.0"); }
    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    Intent status(int code, String msg, Intent confirm) {
        return new Intent(act, LoginActivity.class).setAction(LoginUpdate.ACTION).putExtra(EXTRA_STATUS, code)
                .putExtra(EXTRA_STATUS_MESSAGE, msg).putExtra(Intent.EXTRA_INTENT, confirm);
    }

    /**
     * Writes the served APK bytes to a cache file so AppUpdater.install can be called directly
     * without a download.
     */
    String apk() throws Exception {
        File f = new File(app.getCacheDir(), "u.apk");
        Files.write(f.toPath(), server.apk);
        return f.getPath();
    }

    @Test
    public void checkShowsCardOnlyForNewerValidRelease() throws Exception {
        openLogin();
        assertEquals(View.GONE, view(0).getVisibility());
        assertEquals("Verzió 1.0 (1) · Frissítés keresése", text(view(2)));
        // Each row changes one field of a newer release: "app" at the feed's top level, the others
        // inside "latest". The third value is the reason expected in the footer.
        String[][] bad = {{"app", "hu.mas.app", "másik csomag csatornája"},
                {"sha256", "abc", "hibás sha256"}, {"url", "file:///sdcard/app.apk", "nem megbízható cím"}};
        for (String[] b : bad) {
            JSONObject f = newer();
            (b[0].equals("app") ? f : f.getJSONObject("latest")).put(b[0], b[1]);
            check(f);
            assertEquals("Nem sikerült a keresés: " + b[2] + " · Újra", text(view(2)));
            assertEquals(View.GONE, view(0).getVisibility());
        }
        check(newer());
        assertEquals(View.VISIBLE, view(0).getVisibility());
        assertEquals("Új verzió: 2.0", text(card(0)));
    }

    @Test
    public void downloadIsVerifiedThenInstallCommitsSession() throws Exception {
        JSONObject f = newer();
        int n = server.apk.length;
        // The advertised size is one byte larger than the body, so the download must fail the size
        // check.
        f.getJSONObject("latest").put("size", n + 1);
        server.feed = f.toString();
        // With installs forbidden, Install first opens the unknown-sources settings page for this
        // package.
        allow(false);
        openLogin();
        install();
        Intent ask = started();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", ask.getAction());
        assertEquals("package:" + pkg, ask.getDataString());
        allow(true);
        // Pausing and resuming stands in for returning from settings, which restarts the pending
        // install.
        login.pause().resume(); // back from the settings page
        until(() -> done("login-update-install"));
        assertEquals("Nem sikerült: hibás méret (" + n + " ≠ " + (n + 1) + ")", state());
        // The size is correct again, but the checksum's first two hex digits are replaced.
        f.getJSONObject("latest").put("size", n).put("sha256", "ff" + server.sha256.substring(2));
        check(f);
        install();
        assertEquals("Nem sikerült: az ellenőrző összeg (SHA-256) nem egyezik", state());
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // A failed verification creates no installer session and leaves the updates-login cache
        // folder empty.
        assertTrue(installer.getMySessions().isEmpty()); // nothing installed
        assertEquals(0, new File(app.getCacheDir(), "updates-login").list().length);

        check(newer());
        install();
        SessionInfo s = installer.getMySessions().get(0);
        assertEquals(pkg, s.getAppPackageName());
        // Marking the session successful makes the installer deliver a success status to
        // LoginActivity.
        shadowOf(installer).setSessionSucceeds(s.getSessionId());
        assertEquals(status(0, null, null).filterHashCode(), started().filterHashCode());
    }

    @Test
    public void installStatusReachesLoginScreen() throws Exception {
        openLogin();
        // The core's install reports to InstallReceiver, the login card's to onNewIntent.
        assertTrue(AppUpdater.install(act, apk()));
        int id = app.getPackageManager().getPackageInstaller().getMySessions().get(0).getSessionId();
        // FLAG_NO_CREATE returns the PendingIntent that AppUpdater.install already registered for
        // this session id instead of making a new one. The request code and Intent must match what
        // install used.
        PendingIntent pi = PendingIntent.getBroadcast(act, id, new Intent(act, AppUpdater.InstallReceiver.class)
                .setAction(AppUpdater.ACTION).setPackage(pkg), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        pi.send(app, 0, status(STATUS_PENDING_USER_ACTION, null, CONFIRM));
        idle();
        assertEquals("user", AppUpdater.status());
        assertEquals(CONFIRM.getComponent(), started().getComponent());
        // A storage failure is reported with the installer's message in parentheses after the
        // description.
        pi.send(app, 0, status(STATUS_FAILURE_STORAGE, "tele", null));
        idle();
        assertEquals("failed:nincs elég hely (tele)", AppUpdater.status());

        login.newIntent(status(STATUS_PENDING_USER_ACTION, null, CONFIRM));
        assertEquals(CONFIRM.getComponent(), started().getComponent());
        assertEquals("Erősítsd meg a telepítést a megjelenő ablakban.", state());
        // A pending-action status whose Intent names the app's own MainActivity starts no
        // activity.
        login.newIntent(status(STATUS_PENDING_USER_ACTION, null, new Intent(act, MainActivity.class)));
        assertNull(started());
        login.newIntent(status(STATUS_FAILURE_CONFLICT, "aláírás", null));
        assertEquals("Nem sikerült: " + AppUpdater.describe(STATUS_FAILURE_CONFLICT, "aláírás"), state());
        login.newIntent(status(STATUS_SUCCESS, null, null));
        assertEquals("Frissítve, az app újraindul…", state());
    }

    @Test
    public void loginWaitsWhileInstallRuns() throws Exception {
        server.feed = newer().toString();
        openLogin();
        install();
        // Login starts its 16-step sequence while the install runs.
        until(() -> text(view(1)).startsWith("Bejelentkezés 1/16"));
        // Advancing the fake clock by 21 seconds lets the hub step time out, which ends the login
        // sequence.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS); // hub's step times out: login is done
        assertTrue(state().endsWith("A belépés a telepítés után folytatódik."));
        // Drains every started activity and checks that none is MainActivity while the install is
        // still running.
        for (Intent i; (i = started()) != null; ) assertNotEquals(main, i.getComponent().getClassName());
        // Once the install ends, here by being aborted, the deferred login goes on to
        // MainActivity.
        login.newIntent(status(STATUS_FAILURE_ABORTED, null, null));
        idle();
        assertEquals(main, started().getComponent().getClassName());
    }

    @Test
    public void replacedReceiverNotifiesOnceAfterInstall() throws Exception {
        openLogin();
        assertTrue(AppUpdater.install(act, apk()));
        // The package-replaced broadcast is sent twice, idling after each, yet only one
        // notification (id 4711) may result.
        for (int round = 0; round < 2; round++, idle()) app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(pkg));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getNotification(4711);
        assertEquals("Belvator frissítve", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void infoDescribesAppAndDevice() throws Exception {
        openLogin();
        JSONObject o = new JSONObject(AppUpdater.info(act));
        assertEquals(pkg, o.getString("package"));
        assertEquals(1, o.getLong("versionCode"));
        assertEquals("1.0", o.getString("versionName"));
        assertTrue(o.getBoolean("debuggable"));
        // 35 is the SDK level the test runs at, as reported by info.
        assertEquals(35, o.getInt("sdk"));
        assertEquals(act.getResources().getDisplayMetrics().widthPixels, o.getInt("screenW"));
    }
}
