package hu.belvator.rustproba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import hu.belvator.stubs.SiteServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (README): Robolectric as the host launches LoginActivity as Android would,
 * (a) on a fresh install with the sites' stand-in reachable, (b) with a saved session.json, and
 * prints what the screen shows, the session.json written and the activity started. Its statics
 * are the host's part that the login tests share: the stand-in, the network, and a WebView that
 * loads pages the way a browser would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static String[][] sites() throws Exception {
        Field f = LoginActivity.class.getDeclaredField("SITES");
        f.setAccessible(true);
        return (String[][]) f.get(null);
    }

    static SiteServer server() throws Exception {
        // A device's CookieManager may be used from any thread; Robolectric's keeps a plain ArrayList.
        ReflectionHelpers.setField(CookieManager.getInstance(), "store", new CopyOnWriteArrayList<>());
        SiteServer s = new SiteServer(sites());
        s.trustForClients();
        return s;
    }

    static File files() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    static JSONObject bases(SiteServer s) throws Exception {
        JSONObject j = new JSONObject();
        for (String[] site : sites()) j.put("base." + site[0], s.base(site[0]));
        // No update feed is served here: the check finds none, and no named host is called.
        j.put("update.feed", s.base("hub") + "/app/feed.json");
        return j;
    }

    /** A fresh install gets the debug base.<site> settings through the progress file it resumes. */
    static void freshInstall(SiteServer s) throws Exception {
        write("login-progress.json", new JSONObject().put("cookies", bases(s)).put("inflight", "").toString());
    }

    static void write(String name, String text) throws Exception {
        Files.write(new File(files(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject session() throws Exception {
        File f = new File(files(), "session.json");
        return f.exists() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : null;
    }

    /** The default network, validated or not. */
    static void online(boolean on) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
        if (on) {
            shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), c);
    }

    static ActivityController<LoginActivity> launch(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup();
    }

    /** Runs the main looper until the condition holds or the time is up. */
    static boolean settle(BooleanSupplier until, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (until.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    static Intent started(Activity a) {
        return shadowOf(a).peekNextStartedActivity();
    }

    static WebView web(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = web(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    static String screen(Activity a) {
        View root = a.findViewById(android.R.id.content);
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString().trim();
    }

    private static void collect(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof WebView) sb.append("[WebView: ").append(shadowOf((WebView) v).getLastLoadedUrl()).append("]\n");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /**
     * The WebView's part: loads its last URL as a browser would (redirects, cookies in the
     * CookieManager), signs in on the provider's form when a user is given, and reports the page
     * finished. Returns the page it ended on.
     */
    static String browse(Activity a, String user) throws Exception {
        WebView w = web(a.findViewById(android.R.id.content));
        String url = shadowOf(w).getLastLoadedUrl();
        CookieManager cm = CookieManager.getInstance();
        String body = null;
        for (int hop = 0; hop < 10; hop++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            String cookie = cm.getCookie(url);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream o = c.getOutputStream()) {
                    o.write(body.getBytes(StandardCharsets.UTF_8));
                }
                body = null;
            }
            int code = c.getResponseCode();
            c.getHeaderFields().forEach((k, v) -> {
                if ("Set-Cookie".equalsIgnoreCase(k)) for (String s : v) cm.setCookie(url0(c), s);
            });
            String loc = c.getHeaderField("Location");
            c.disconnect();
            if (code / 100 == 3 && loc != null) {
                url = new URL(new URL(url), loc).toString();
            } else if (user != null && url.contains("/if/flow/login")) {
                body = "user=" + user + "&password=secret";
                user = null;
            } else {
                break;
            }
        }
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
        return url;
    }

    private static String url0(HttpURLConnection c) {
        return c.getURL().toString();
    }

    @Test
    public void start() throws Exception {
        online(true);
        try (SiteServer s = server()) {
            System.out.println("== (a) fresh install, sites' stand-in on 127.0.0.1");
            freshInstall(s);
            LoginActivity a = launch(new Intent(Intent.ACTION_MAIN)).get();
            settle(() -> web(a.findViewById(android.R.id.content)) != null, 10_000);
            System.out.println("screen:\n" + screen(a));
            // The user signs in on the provider's form once; every further site goes through.
            String user = "demo";
            for (int i = 0; i < 40 && started(a) == null && web(a.findViewById(android.R.id.content)) != null; i++) {
                browse(a, user);
                user = null;
                settle(() -> false, 50);
            }
            settle(() -> started(a) != null, 10_000);
            System.out.println("session.json: " + session());
            System.out.println("started: " + started(a));

            System.out.println("== (b) saved session.json");
            LoginActivity b = launch(new Intent(Intent.ACTION_MAIN)).get();
            settle(() -> started(b) != null, 10_000);
            System.out.println("screen: " + screen(b));
            System.out.println("started: " + started(b));
            System.out.println("stand-in requests served: " + s.requests);
        }
    }
}
