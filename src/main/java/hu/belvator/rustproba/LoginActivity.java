/*
 * Signs the user in to every site in SITES, gathers one session cookie header per site into a JSON
 * object, saves it to session.json and then starts MainActivity. On create, a saved session can
 * hand off at once (if LoginLogic.startNativeNow allows), with the missing sites fetched by a
 * background thread that merges its results into the file. Otherwise saved progress is restored, a
 * parallel browserless pass tries every missing site, and the rest are visited one at a time in a
 * WebView, each step guarded by a timer that skips the site when it expires. The cookies object,
 * step, stale set and timer are touched only on the main thread, and progress is saved at each
 * step so an interrupted run can resume. onStop and onResume together notice the return from
 * MainActivity and then either log in again, finish, or wipe everything and start over.
 */
package hu.belvator.rustproba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;

// Bejelentkeztet a SITES összes oldalára, összegyűjti a session-cookie-kat,
// elmenti őket a session.json-ba, majd elindítja a MainActivity-t.
public class LoginActivity extends Activity {
    // Oldalak: azonosító, alap-URL, a session-cookie nevének eleje.
    private static final String[][] SITES = {
            {"hub", "https://app.corp.example", "hub_session="},
            {"radio", "https://radio.corp.example", "radio_session="},
            {"map", "https://map.corp.example", "__Host-fm_session="},
            {"tudastar", "https://tudastar.corp.example", "tudastar_session="},
            {"survey", "https://felmeres.corp.example", "survey_session="},
            {"files", "https://fajlok.corp.example", "fajlok_session="},
            {"comms", "https://comms.corp.example", "comms_session="},
            {"calendar", "https://naptar.corp.example", "naptar_session="},
            {"contacts", "https://nevjegyek.corp.example", "nevjegyek_session="},
            {"projects", "https://projektek.corp.example", "projektek_session="},
            {"mail", "https://levelezes.corp.example", "mail_session="},
            {"szamlak", "https://szamlak.corp.example", "szamlak_session="},
            {"asszisztens", "https://asszisztens.corp.example", "asszisztens_session="},
            {"flotta", "https://flotta.corp.example", "flotta_sid="},
            {"gis", "https://gis.corp.example", "gis_session="},
            {"naplo", "https://naplo.corp.example", "naplo_session="},
    };

    /**
     * Maps site id to the whole Cookie header; it also holds "skipAt.<id>" timestamps and optional
     * "base.<id>" overrides, and an empty string records a skipped site. It is reassigned in
     * onCreate and onResume, so Jars made earlier keep reading the old object.
     */
    private JSONObject cookies = new JSONObject();
    private WebView web;
    private TextView status;
    /**
     * Index into SITES of the site being signed in; a value of SITES.length means nothing is
     * missing.
     */
    private int step = 0;

    // Azok az oldalak, amelyeknek a mentett sessionje nem érvényes, újra be kell lépni.
    private final java.util.Set<String> stale =
            new java.util.HashSet<>();
    // A lépések időkorlátjának időzítője (főszál).
    final android.os.Handler timer = new android.os.Handler(android.os.Looper.getMainLooper());
    // Melyik lépéshez tartozik az élő időzítés.
    private int timerStep = -1;
    /**
     * Restarts caused by landing on /if/user during the current step; load resets it and
     * onPageFinished stops at 3.
     */
    private int dashRetries = 0;

    // Lejárt lépés: az oldal kihagyottnak jelölve (vagy a stale jelölés törölve), tovább.
    private final Runnable skip = () -> {
        // A timeout posted for an earlier step must not skip the current one, so it only acts
        // while timerStep still matches.
        if (step != timerStep) {
            return;
        }
        // When LoginLogic.writeSkipEntry agrees, the site gets an empty value and the skip time;
        // otherwise it only leaves stale, so any value it already had in cookies stays.
        if (LoginLogic.writeSkipEntry(stale, SITES[step][0])) {
            try {
                cookies.put(SITES[step][0], "");
                cookies.put("skipAt." + SITES[step][0], System.currentTimeMillis());
            } catch (Exception ignored) {
            }
        } else {
            stale.remove(SITES[step][0]);
        }
        // Moves on the same way as a successful step: progress is saved and the next missing site
        // is chosen.
        advance();
    };

    /**
     * Set by startNative and turned into launched by onStop, so onResume can tell that the user
     * has come back from the started MainActivity.
     */
    private boolean pending = false;
    private boolean launched = false;
    /**
     * Once true, late browserless results are dropped and onDestroy no longer saves progress.
     */
    private boolean loginDone = false;
    // A következő WebView létrehozásakor a HTTP-cache-t ürítjük.
    private boolean wipeWebCache = false;
    /**
     * Lets the browserless pass run at most once per login() round; silentThen sets it only when
     * it finds missing sites.
     */
    private boolean silentTried = false;
    private android.widget.LinearLayout root;
    private LoginUpdate update;
    // Az újraindításhoz átadott Intent (csak érvényes nonce esetén).
    private Intent relaunch;

    // Az átadott újraindító Intentet csak érvényes, fel nem használt nonce esetén fogadjuk el.
    private void acceptRelaunch(Intent intent) {
        // Intents without the RELAUNCH extra are ignored outright and leave relaunch null.
        if (intent == null || !intent.hasExtra("hu.belvator.rustproba.RELAUNCH")) {
            return;
        }
        // The nonce is checked and used up against the files directory and the current time; a
        // failed check keeps relaunch null.
        if (!RelaunchNonce.consume(getFilesDir(),
                intent.getStringExtra("hu.belvator.rustproba.RELAUNCH_NONCE"),
                System.currentTimeMillis())) {
            Log.w("corp-rs", "[indítás] a beágyazott indító Intent jegye hiányzik / hibás / lejárt →"
                    + " figyelmen kívül marad");
            return;
        }
        try {
            // From API 33 the typed getParcelableExtra is used, the untyped one before that; any
            // failure is logged and relaunch stays null.
            relaunch = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra("hu.belvator.rustproba.RELAUNCH", Intent.class)
                    : intent.getParcelableExtra("hu.belvator.rustproba.RELAUNCH");
        } catch (Throwable t) {
            Log.w("corp-rs", "[indítás] az átadott indító Intent nem olvasható: " + t);
        }
    }

    @Override
    public void onCreate(Bundle save) {
        super.onCreate(save);
        // Read before any other step so that startNative can use it on the fast path too.
        acceptRelaunch(getIntent());
        // Az esetleg ottmaradt relogin-jelölőt eldobjuk.
        new File(getFilesDir(), "relogin").delete();
        File session = new File(getFilesDir(), "session.json");
        if (session.exists()) {
            try {
                // An unreadable file leaves cookies as the empty object created with the field.
                cookies = new JSONObject(new String(Files.readAllBytes(session.toPath()),
                        StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
            // Ha LoginLogic.startNativeNow engedi, a meglévő sessionnel azonnal indul a
            // natív felület, a hiányzó oldalak bejelentkezése a háttérben fut.
            boolean online = NetWatch.onlineNow(this);
            // The first site's id, all ids and the current online state decide whether the saved
            // session is enough to launch straight away.
            if (LoginLogic.startNativeNow(jar(), SITES[0][0], siteIds(), online)) {
                startNative();
                // The missing sites are refreshed after the hand-off; no login screen is built on
                // this path.
                backgroundLogin(online);
                return;
            }
        }
        // Progress is restored first so that cookies saved mid-run count in firstMissing and in
        // the browserless pass.
        restoreProgress();
        login();
    }

    private void login() {
        step = firstMissing(0);

        // A belépési képernyő: állapotsor, a frissítés-kártya és a WebView.
        root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        status = new TextView(this);
        // 12 dp converted to pixels; for example, a density of 2.0 gives 24 px.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        status.setPadding(pad, pad, pad, pad);
        root.addView(status, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        // Created once and reused when onResume calls login again; only its view is attached to
        // the new root.
        if (update == null) {
            update = new LoginUpdate(this, cookies);
        }
        update.attach(root);
        setContentView(root);
        update.check(false);
        // Előbb böngésző nélkül próbáljuk az összes hiányzó oldalt (silentThen);
        // a WebView-os belépés csak a maradékra fut.
        silentTried = false;
        // proceed runs on the UI thread once the browserless pass has finished, or at once if
        // nothing is missing.
        silentThen(this::proceed);
    }

    private void proceed() {
        // Always scans again from index 0, so sites filled or skipped in the meantime are passed
        // over; finishLogin runs only when none is missing.
        step = firstMissing(0);
        if (step < SITES.length) {
            load();
        } else {
            finishLogin();
        }
    }

    // Debug buildben egy oldal alap-URL-je a sessionből ("base.<id>") felülírható.
    private String baseOf(int i) {
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            String base = cookies.optString("base." + SITES[i][0], "");
            if (base.startsWith("http://10.0.2.2") || base.startsWith("https://")) {
                return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
            }
        }
        return SITES[i][1];
    }

    private LoginLogic.Jar jar() {
        // Captures the current cookies object; missing numbers read as 0 and missing strings as
        // "".
        final JSONObject c = cookies;
        return new LoginLogic.Jar() {
            @Override
            public boolean has(String key) {
                return c.has(key);
            }

            @Override
            public long num(String key) {
                return c.optLong(key, 0L);
            }

            @Override
            public String str(String key) {
                return c.optString(key, "");
            }
        };
    }

    // Háttérben, böngésző nélkül jelentkezik be a LoginLogic.backgroundTodo szerinti
    // oldalakra, az eredményt a session.json-ba fésüli.
    private void backgroundLogin(boolean online) {
        // LoginLogic.backgroundTodo picks site indices from the saved cookies, the current time,
        // stale and the online state.
        final java.util.List<Integer> todo = LoginLogic.backgroundTodo(jar(),
                siteIds(), System.currentTimeMillis(), stale, online);
        if (todo.isEmpty()) {
            return;
        }
        // Base URLs are worked out on the calling thread, so the worker threads only read this
        // array and never touch cookies.
        final String[] bases = new String[SITES.length];
        for (int i : todo) {
            bases[i] = baseOf(i);
        }
        final java.io.File dir = getFilesDir();
        new Thread(() -> {
            java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors
                    .newFixedThreadPool(4);
            java.util.ArrayList<java.util.concurrent.Future<String>> fs = new java.util.ArrayList<>();
            for (int i : todo) {
                fs.add(pool.submit(() -> SilentLogin.login(bases[i], SITES[i][2])));
            }
            java.util.HashMap<String, String> got = new java.util.HashMap<>();
            // One 40 s deadline is shared by all sites: each get waits only for the time left, at
            // least 1 ms, so if the first took 30 s the next waits at most 10 s. A timeout or
            // failure drops just that site.
            long to = System.currentTimeMillis() + 40_000L;
            for (int k = 0; k < todo.size(); k++) {
                try {
                    String v = fs.get(k).get(Math.max(1, to - System.currentTimeMillis()),
                            java.util.concurrent.TimeUnit.MILLISECONDS);
                    if (v != null) {
                        got.put(SITES[todo.get(k)][0], v);
                    }
                } catch (Exception ignored) {
                }
            }
            // Interrupts any logins still running after the deadline.
            pool.shutdownNow();
            if (!got.isEmpty()) {
                // The results go only into session.json, not into this activity's cookies object.
                mergeIntoSession(dir, got);
            }
        }, "bg-login").start();
    }

    // A háttérben kapott cookie-kat a session.json-ba fésüli (ideiglenes fájl + átnevezés).
    private static synchronized void mergeIntoSession(File dir, Map<String, String> got) {
        File session = new File(dir, "session.json");
        try {
            // The background pass only updates an existing file and never creates it.
            if (!session.exists()) {
                return;
            }
            final JSONObject cur = new JSONObject(
                    new String(Files.readAllBytes(session.toPath()), StandardCharsets.UTF_8));
            // LoginLogic.mergeBackground compares the file's current contents with the results and
            // returns keys to set and keys to remove.
            LoginLogic.Merge merge = LoginLogic.mergeBackground(new LoginLogic.Jar() {
                @Override
                public boolean has(String key) {
                    return cur.has(key);
                }

                @Override
                public long num(String key) {
                    return cur.optLong(key, 0L);
                }

                @Override
                public String str(String key) {
                    return cur.optString(key, "");
                }
            }, got, null);
            // With nothing to set the file is left as it is, even if removals were listed.
            if (merge.put.isEmpty()) {
                return;
            }
            for (Map.Entry<String, String> e : merge.put.entrySet()) {
                cur.put(e.getKey(), e.getValue());
            }
            for (String key : merge.remove) {
                cur.remove(key);
            }
            // Writing to a temporary file and then renaming means session.json is replaced whole;
            // if the rename fails the temporary file is deleted and the old session stays.
            File tmp = new File(dir, "session.json.tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(cur.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(session)) {
                tmp.delete();
            }
        } catch (Exception ignored) {
        }
    }

    // Lépés vége: ha még nem volt böngésző nélküli kör és van hiányzó oldal, előbb az fut.
    private void advance() {
        // The step is over, so no site is recorded as in flight.
        saveProgress("");
        timer.removeCallbacks(skip);
        // Sites may still be missing when the browserless pass has not yet run in this round; it
        // runs once before the next WebView step.
        if (!silentTried && firstMissing(0) < SITES.length) {
            silentThen(this::proceed);
        } else {
            proceed();
        }
    }

    /**
     * Returns the first index from "from" whose site has() rejects, or SITES.length (16) when
     * every site has a session.
     */
    private int firstMissing(int from) {
        int i = from;
        while (i < SITES.length && have(i)) {
            i++;
        }
        return i;
    }

    /**
     * Site ids in SITES order, matching the indices used everywhere else.
     */
    private static String[] siteIds() {
        String[] ids = new String[SITES.length];
        for (int i = 0; i < SITES.length; i++) {
            ids[i] = SITES[i][0];
        }
        return ids;
    }

    // Ha a fő folyamat még fut, előbb pingeli; ha a főszála beszorult vagy a natív
    // felülete halott, kilövi és tisztán indít, különben rögtön indítja az Intentet.
    private void startMainChecked(Intent main) {
        // With no other process of the package running, the activity starts without a probe.
        final int pid = mainPid();
        if (pid < 0) {
            startActivity(main);
            return;
        }
        // acked[0] records that a reply came and acked[1] that a decision was made; the reply and
        // the deadline both run on timer's main looper, so only the first of them acts.
        final boolean[] acked = {false, false};
        final long t0 = SystemClock.uptimeMillis();
        final Runnable deadline = () -> {
            if (acked[1]) return;
            acked[1] = true;
            // MainProbe.decide gets the elapsed time without a reply; a STUCK result kills the
            // process and starts the activity 700 ms later.
            String why = MainProbe.decide(true, acked[0], SystemClock.uptimeMillis() - t0,
                    MainProbe.TIMEOUT_MS, 0);
            if (MainProbe.STUCK.equals(why)) {
                Log.w("corp-rs", "[indítás] a fő folyamat főszála nem válaszol (pid "
                        + pid + ") → kilövés, tiszta indítás");
                android.os.Process.killProcess(pid);
                timer.postDelayed(() -> startActivity(main), 700);
            } else {
                startActivity(main);
            }
        };
        try {
            // An ordered PING broadcast goes to SyncNative.BootReceiver with initial result code
            // 0; the result receiver runs on timer's handler and passes the final result code to
            // MainProbe.decide.
            sendOrderedBroadcast(
                    new android.content.Intent(MainProbe.PING)
                            .setComponent(new android.content.ComponentName(this, SyncNative.BootReceiver.class)),
                    null, new android.content.BroadcastReceiver() {

                        @Override
                        public void onReceive(android.content.Context c, android.content.Intent i) {
                            if (acked[1]) return;
                            acked[0] = true; acked[1] = true;
                            timer.removeCallbacks(deadline);
                            String why = MainProbe.decide(true, true, 0, MainProbe.TIMEOUT_MS, getResultCode());
                            if (MainProbe.DEAD.equals(why)) {
                                Log.w("corp-rs", "[indítás] a fő folyamat natív felülete halott (pid "
                                        + pid + ") → kilövés, tiszta indítás");
                                android.os.Process.killProcess(pid);
                                timer.postDelayed(() -> startActivity(main), 700);
                            } else {
                                startActivity(main);
                            }
                        }
                    },
                    timer, 0, null, null);
            // The deadline is posted after sending; a reply that arrives first removes it.
            timer.postDelayed(deadline, MainProbe.TIMEOUT_MS);
        } catch (Exception e) {
            // If the probe cannot be sent, the activity is started directly.
            Log.w("corp-rs", "[indítás] a fő folyamat próbája nem küldhető: " + e);
            startActivity(main);
        }
    }

    // A csomag másik (fő) folyamatának pid-je; ha nincs ilyen vagy hiba történt: -1.
    private int mainPid() {
        try {
            android.app.ActivityManager am =
                    (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null && am.getRunningAppProcesses() != null) {
                for (android.app.ActivityManager.RunningAppProcessInfo p
                        : am.getRunningAppProcesses()) {
                    // Picks the first process named exactly like the package that is not this one.
                    if (getPackageName().equals(p.processName)) {
                        int pid = p.pid;
                        if (pid != android.os.Process.myPid()) return pid;
                    }
                }
            }
        } catch (Exception ignored) { }
        return -1;
    }

    private void startNative() {
        // While an update is busy the launch is deferred; whenIdle calls startNative again later.
        if (update != null && update.busy()) {
            // Futó frissítés alatt megvárjuk, míg a LoginUpdate végez.
            update.whenIdle(this::startNative);
            return;
        }
        // Marks the hand-off so silent results are ignored and onStop can turn pending into
        // launched.
        loginDone = true;
        pending = true;
        timer.removeCallbacks(skip);
        if (web != null) {
            web.destroy();
            web = null;
        }
        // The WebView is destroyed and an empty view replaces the login screen.
        setContentView(new View(this));
        Intent main = new Intent(this, MainActivity.class);
        // A bejövő url-t (extra vagy data) továbbadjuk a MainActivity-nek.
        Intent in = getIntent();
        if (in != null) {
            // The url extra takes precedence over the intent's data URI.
            if (in.getStringExtra("url") != null) {
                main.putExtra("url", in.getStringExtra("url"));
            } else if (in.getDataString() != null) {
                main.putExtra("url", in.getDataString());
            }
        }
        // Elfogadott újraindító Intent esetén azt indítjuk a MainActivity-re irányítva.
        startMainChecked(relaunch != null
                ? new Intent(relaunch)
                        .setComponent(new android.content.ComponentName(this, MainActivity.class))
                        .setFlags(0)
                : main);
    }

    // Böngésző nélküli (SilentLogin) bejelentkezés az összes hiányzó oldalra,
    // párhuzamosan, 40 mp határidővel; utána a next fut a UI szálon.
    private void silentThen(Runnable next) {
        // Every site from index 0 that has() rejects is collected, not just those after step.
        java.util.ArrayList<Integer> missing = new java.util.ArrayList<>();
        for (int i = 0; i < SITES.length; i++) {
            if (!have(i)) {
                missing.add(i);
            }
        }
        if (missing.isEmpty()) {
            next.run();
            return;
        }
        silentTried = true;
        // status is created in login, which runs before any call here.
        status.setText("Gyors belépés (" + missing.size() + " oldal)…");
        final String[] bases = new String[SITES.length];
        for (int i : missing) {
            bases[i] = baseOf(i);
        }
        new Thread(() -> {
            java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors
                    .newFixedThreadPool(4);
            java.util.ArrayList<java.util.concurrent.Future<String>> fs = new java.util.ArrayList<>();
            for (int i : missing) {
                fs.add(pool.submit(() -> SilentLogin.login(bases[i], SITES[i][2])));
            }
            // Indexed by site index; null means that site failed or timed out.
            final String[] got = new String[SITES.length];
            long to = System.currentTimeMillis() + 40_000L;
            for (int k = 0; k < missing.size(); k++) {
                try {
                    got[missing.get(k)] = fs.get(k).get(
                            Math.max(1, to - System.currentTimeMillis()),
                            java.util.concurrent.TimeUnit.MILLISECONDS);
                } catch (Exception ignored) {
                }
            }
            pool.shutdownNow();
            runOnUiThread(() -> {
                // Results are dropped when the activity is gone or has already handed off to the
                // main screen.
                if (isDestroyed() || loginDone) {
                    return;
                }
                int ok = 0;
                for (int i : missing) {
                    if (got[i] != null) {
                        try {
                            cookies.put(SITES[i][0], got[i]);
                            // A success clears the site's skip time and stale mark, so it counts
                            // as fresh.
                            cookies.remove("skipAt." + SITES[i][0]);
                            stale.remove(SITES[i][0]);
                            ok++;
                        } catch (Exception ignored) {
                        }
                    }
                }
                saveProgress("");
                status.setText("Gyors belépés: " + ok + "/" + missing.size() + " oldal");
                next.run();
            });
        }, "silent-login").start();
    }

    private boolean have(int i) {
        return LoginLogic.have(jar(), SITES[i][0], System.currentTimeMillis(), stale);
    }

    // Az aktuális oldal OIDC-belépésének indítása egy friss WebView-ban.
    private void load() {
        dashRetries = 0;
        // Ties the 20 s timeout to this step and restarts the retry count.
        timerStep = step;
        timer.removeCallbacks(skip);
        timer.postDelayed(skip, STEP_TIMEOUT_MS);
        status.setText("Bejelentkezés " + (step + 1) + "/" + SITES.length + ": " + SITES[step][0]);
        // Saving this site as in flight lets restoreProgress mark it as skipped if the run is cut
        // off during the step.
        saveProgress(SITES[step][0]);
        newWeb();
        // Starts the site's OIDC login, asking to be sent back to /healthz afterwards.
        web.loadUrl(baseOf(step) + "/api/auth/oidc/start?return=/healthz");
    }

    private void newWeb() {
        if (web != null) {
            root.removeView(web);
            web.destroy();
        }
        web = new WebView(this);
        // Set by onResume after a full wipe, so only the first WebView after that clears its
        // cache.
        if (wipeWebCache) {
            web.clearCache(true);
            wipeWebCache = false;
        }
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                // Only main-frame errors of the current WebView count; late events from a replaced
                // WebView are ignored.
                if (view != web || request == null || !request.isForMainFrame()
                        || error == null) {
                    return;
                }
                int code = error.getErrorCode();
                // A network error on a non-interactive page skips at once; on an interactive page
                // the longer timer is left running for the user.
                if (LoginLogic.isNetworkError(code)
                        && !interactive(request.getUrl().toString())) {
                    // Hálózati hiba nem interaktív oldalon: azonnal tovább a következőre.
                    timer.removeCallbacks(skip);
                    skip.run();
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true marks the renderer crash as handled so the app keeps running; the
                // current step is skipped.
                if (view != web) {
                    return true;
                }
                timer.removeCallbacks(skip);
                skip.run();
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (view != web) {
                    return; // egy már lecserélt WebView-tól jött
                }
                // Each finished page restarts the timer: 5 minutes on an interactive page, 20 s
                // otherwise.
                boolean inter = interactive(url);
                timerStep = step;
                timer.removeCallbacks(skip);
                // Interaktív oldalon a felhasználónak több idő jár.
                timer.postDelayed(skip, inter ? INTERACTIVE_TIMEOUT_MS : STEP_TIMEOUT_MS);
                if (inter && status != null) {
                    status.setText("Bejelentkezés " + (step + 1) + "/" + SITES.length + ": "
                            + SITES[step][0] + " – add meg a belépési adataidat");
                }
                // A /if/user oldalra érkezve legfeljebb 3-szor újraindítjuk a belépést.
                String path = Uri.parse(url).getPath();
                // Landing on a page under /if/user starts the OIDC login again, at most 3 times
                // per step; after that the page goes to check like any other.
                if (inter && path != null && path.startsWith("/if/user")
                        && dashRetries < 3) {
                    dashRetries++;
                    web.loadUrl(baseOf(step) + "/api/auth/oidc/start?return=/healthz");
                    return;
                }
                check(url);
            }
        });
        root.addView(web, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1f));
    }

    // Interaktív-e az oldal: más hoston van, vagy az útvonala /if/-fel kezdődik.
    private boolean interactive(String url) {
        // A null, empty or blank page is never interactive, so its errors skip straight away.
        if (url == null || url.isEmpty() || url.equals("about:blank")) {
            return false;
        }
        String path = Uri.parse(url).getPath();
        // A plain prefix test on the raw URL: any page not starting with the site's base counts as
        // interactive.
        if (!url.startsWith(baseOf(step))) {
            return true;
        }
        return path != null && path.startsWith("/if/");
    }

    // Ha a belépés visszaért az oldalra (nem /api/auth alá) és megvan a session-cookie,
    // elmentjük és továbblépünk.
    private void check(String url) {
        String base = baseOf(step);
        String path = Uri.parse(url).getPath();
        // Only pages under the site's base and outside /api/auth mean the login has come back.
        if (!url.startsWith(base) || (path != null && path.startsWith("/api/auth"))) {
            return;
        }
        // The full Cookie header for the base is stored, but only once it contains the expected
        // name prefix, such as "hub_session=".
        String cookie = CookieManager.getInstance().getCookie(base);
        if (cookie != null && cookie.contains(SITES[step][2])) {
            try {
                cookies.put(SITES[step][0], cookie);
                stale.remove(SITES[step][0]);
            } catch (Exception ignored) {
            }
            advance();
        }
    }

    // A session mentése után a régi natív folyamatot kilövi és elindítja az újat.
    private void finishLogin() {
        timer.removeCallbacks(skip);
        // Writes the WebView cookies to storage before the hand-off.
        CookieManager.getInstance().flush();
        // If session.json cannot be written, the method returns without launching, and the
        // progress file stays for the next run.
        try (FileOutputStream out = new FileOutputStream(
                new File(getFilesDir(), "session.json"))) {
            out.write(cookies.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return;
        }
        // Progress is deleted only after the session is saved.
        new File(getFilesDir(), PROGRESS).delete();
        killStaleNative();
        startNative();
    }

    // --- folyamatos mentés / folytatás -----------------------------------------
    private static final String PROGRESS = "login-progress.json";

    private void restoreProgress() {
        try {
            File f = new File(getFilesDir(), PROGRESS);
            if (!f.exists()) {
                return;
            }
            org.json.JSONObject j = new org.json.JSONObject(
                    new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            org.json.JSONObject c = j.optJSONObject("cookies");
            if (c != null) {
                for (java.util.Iterator<String> it = c.keys(); it.hasNext(); ) {
                    String k = it.next();
                    // Values already loaded from session.json win over those from the progress
                    // file.
                    if (!cookies.has(k)) {
                        cookies.put(k, c.getString(k));
                    }
                }
            }
            String inflight = j.optString("inflight", "");
            // A site that was in flight and has no value is recorded as skipped with the current
            // time.
            if (!inflight.isEmpty() && !cookies.has(inflight)) {
                // A félbemaradt oldalt kihagyottnak jelöljük.
                cookies.put(inflight, "");
                cookies.put("skipAt." + inflight, System.currentTimeMillis());
            }
        } catch (Exception ignored) {
        }
    }

    private void saveProgress(String inflight) {
        try {
            org.json.JSONObject j = new org.json.JSONObject();
            // Stores the whole cookies object and overwrites the previous file each time; failures
            // are ignored.
            j.put("cookies", cookies);
            j.put("inflight", inflight);
            try (FileOutputStream out = new FileOutputStream(
                    new File(getFilesDir(), PROGRESS))) {
                out.write(j.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        timer.removeCallbacks(skip);
        // Progress is saved only when the activity is finishing before the hand-off.
        if (isFinishing() && !loginDone) {
            saveProgress("");
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        if (update != null) {
            // New intents are passed to the update handler as install results.
            update.onInstallResult(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (update != null) {
            update.onResume();
        }
        // Acts only when coming back after startNative followed by onStop.
        if (!launched) {
            return;
        }
        launched = false;
        File relogin = new File(getFilesDir(), "relogin");
        if (relogin.exists()) {
            // Újrabelépés-kérés: a jelölő tartalmából (LoginLogic.parseMarker) jönnek a stale oldalak.
            String extra = "";
            try {
                extra = new String(Files.readAllBytes(relogin.toPath()), StandardCharsets.UTF_8);
            } catch (Exception ignored) {
            }
            relogin.delete();
            File session = new File(getFilesDir(), "session.json");
            try {
                // Reloads whatever session the main screen left; an unreadable file starts an
                // empty object.
                cookies = session.exists()
                        ? new org.json.JSONObject(new String(
                        Files.readAllBytes(session.toPath()), StandardCharsets.UTF_8))
                        : new org.json.JSONObject();
            } catch (Exception ignored) {
                cookies = new org.json.JSONObject();
            }
            loginDone = false;
            new File(getFilesDir(), PROGRESS).delete();
            stale.clear();
            // Stale sites from the marker are used only when LoginLogic.reloginShouldTry allows it
            // for the current online state.
            if (LoginLogic.reloginShouldTry(NetWatch.onlineNow(this))) {
                stale.addAll(LoginLogic.parseMarker(extra));
            }
            // With a session and nothing missing, the main screen starts again at once and stale
            // is cleared.
            if (session.exists() && firstMissing(0) >= SITES.length) {
                // Semmi sem hiányzik: azonnal indul a natív felület.
                stale.clear();
                startNative();
                return;
            }
            login();
            return;
        }
        // Coming back with a session and no marker ends this activity.
        if (new File(getFilesDir(), "session.json").exists()) {
            finish();
            return;
        }
        // Nincs session: minden cookie és webes adat törlése, majd új belépés.
        cookies = new org.json.JSONObject();
        loginDone = false;
        wipeWebCache = true;
        new File(getFilesDir(), PROGRESS).delete();
        // Cookie removal is asynchronous; web storage is deleted and login starts only in its
        // callback.
        CookieManager.getInstance().removeAllCookies(b -> {
            android.webkit.WebStorage.getInstance().deleteAllData();
            login();
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the stop that follows startNative turns pending into launched.
        if (pending) {
            pending = false;
            launched = true;
        }
    }

    private static final long INTERACTIVE_TIMEOUT_MS = 300_000; // interaktív lépés: 5 perc
    private static final long STEP_TIMEOUT_MS = 20_000;   // egy lépés: 20 mp

    // A csomag többi (régi natív) folyamatát kilövi.
    private void killStaleNative() {
        try {
            android.app.ActivityManager am =
                    (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null || am.getRunningAppProcesses() == null) {
                return;
            }
            // Every process named like the package except this one is killed.
            for (android.app.ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
                if (getPackageName().equals(p.processName)
                        && p.pid != android.os.Process.myPid()) {
                    android.os.Process.killProcess(p.pid);
                }
            }
        } catch (Exception ignored) {
        }
    }
}
