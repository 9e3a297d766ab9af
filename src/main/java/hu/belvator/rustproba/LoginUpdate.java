/*
 * Drives an in-app update for the login screen. A background thread reads a small JSON release
 * feed and compares its versionCode with the installed one, then updates a hidden banner and a
 * footer status line that attach() must have built first. Pressing the update button downloads the
 * package into a cache folder on another thread and checks the byte count and SHA-256 against the
 * feed. It then hands the file to AppUpdater with a PendingIntent that returns the installer
 * status to LoginActivity. The host screen forwards that intent to onInstallResult, calls onResume
 * after the permission screen, and may use whenIdle to hold an action while an install runs.
 */
package hu.belvator.rustproba;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A belépési képernyő frissítés-keresője: a csatornából (JSON) lekéri a
 * legújabb kiadást, sávban felajánlja, majd ellenőrzött (méret, SHA-256)
 * letöltés után az AppUpdater-rel telepíti.
 *
 * Debug buildben a konfiguráció "update.feed" mezője felülírhatja a csatorna
 * címét; ilyenkor bármely http(s) letöltési cím elfogadott.
 */
final class LoginUpdate {

    /**
     * One release entry parsed from the feed's latest object; fetch returns only instances with a
     * positive code, a non-empty name, a 64-character lowercase hex digest and a url accepted by
     * trusted, while size stays 0 when the feed omits it, which turns off the size check.
     */
    public static final class Rel {
        long code;
        String name, url, sha, notes;
        long size;

        /**
         * Only the enclosing class can create instances, which here happens in fetch.
         */
        private Rel() {}
    }

    // A telepítési munkamenet visszajelzésének action-je.
    static final String ACTION = "hu.belvator.rustproba.LOGIN_INSTALL_STATUS";
    /** Alapértelmezett csatorna (felülírás nélkül, nem az éles csomagnál). */
    static final String DEFAULT_FEED = "https://map.up.example/app/rustproba.json";
    /** Az éles csomag (FINAL_PACKAGE) csatornája. */
    static final String FINAL_FEED = "https://map.up.example/app/apps.json";
    /**
     * When the running package name equals this, fetch reads FINAL_FEED instead of DEFAULT_FEED,
     * unless a debug override is set.
     */
    static final String FINAL_PACKAGE = "hu.belvator.app";
    private static final int ACCENT = Color.parseColor("#9e0000");

    private final Activity activity;
    private final String feedOverride;
    private final boolean debuggable;
    /**
     * Stays 0, with installedName empty, if the package lookup throws, so any release with a
     * positive code then counts as newer.
     */
    private final long installedCode;
    private final String installedName;

    private LinearLayout banner;
    private TextView title, notes, state, footer;
    private Button go, later;
    /**
     * At most one deferred action; a later whenIdle call replaces an earlier one, and fail runs
     * and clears it.
     */
    private Runnable whenIdle;

    private Rel rel;
    /**
     * busy covers the whole download and installer handoff; dismissed records Later so automatic
     * checks stop reopening the banner; waitPermission marks a start blocked on the install
     * permission so onResume can retry it.
     */
    private boolean busy, dismissed, waitPermission;

    public LoginUpdate(Activity activity, JSONObject cfg) {
        this.activity = activity;
        debuggable = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // A csatorna címének felülírását csak debug build veszi figyelembe.
        String fo = cfg == null ? "" : cfg.optString("update.feed", "").trim();
        // Example: a release build with update.feed set to an https address still ends with a null
        // override, as does a debug build whose value is blank or lacks an http(s) scheme.
        if (!debuggable || !(fo.startsWith("http://") || fo.startsWith("https://"))) fo = null;
        feedOverride = fo;
        long code = 0; String name = "";
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older releases fall back to the int
            // versionCode field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) code = pi.getLongVersionCode();
            else code = pi.versionCode;
            name = pi.versionName == null ? "" : pi.versionName;
        } catch (Exception ignored) {}
        installedCode = code;
        installedName = name;
    }

    /**
     * Truncates rather than rounds, e.g. 14 dp at density 2.75 gives 38 px.
     */
    private int dp(int v) { return (int) (v * activity.getResources().getDisplayMetrics().density); }

    /**
     * Ends a failed install: clears busy, posts any deferred whenIdle action so it is not lost,
     * and turns the update button into a retry. Shares the lock with whenIdle, so an action is
     * never stored after busy has been cleared here.
     */
    private synchronized void fail(String msg) {
        busy = false;
        Runnable pending = whenIdle;
        whenIdle = null;
        if (pending != null) ui(pending);
        ui(() -> { state.setText("Nem sikerült: " + msg); go.setText("Újra"); go.setEnabled(true); later.setEnabled(true); });
    }

    private Rel fetch() throws Exception {
        String f = feedOverride != null ? feedOverride
                : (FINAL_PACKAGE.equals(activity.getPackageName()) ? FINAL_FEED : DEFAULT_FEED);
        HttpURLConnection c = (HttpURLConnection) new URL(f).openConnection();
        c.setConnectTimeout(10000); c.setReadTimeout(10000);
        // Asks caches along the way not to serve a stale copy, so a newly published release is
        // seen at once.
        c.setRequestProperty("Cache-Control", "no-cache");
        if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                int n; while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                    // The 64 KiB cap is checked after each chunk, so at most one 4096-byte buffer
                    // beyond the limit is read before the abort.
                    if (bos.size() > 65536) throw new Exception("túl nagy válasz");
                }
            }
        } finally { c.disconnect(); }
        JSONObject j = new JSONObject(bos.toString("UTF-8"));
        String app = j.optString("app", "");
        // A missing or empty app field is accepted; only a different non-empty package name
        // rejects the feed.
        if (!app.isEmpty() && !app.equals(activity.getPackageName()))
            throw new Exception("másik csomag csatornája");
        JSONObject l = j.optJSONObject("latest");
        if (l == null) throw new Exception("a csatornában nincs kiadás");
        Rel r = new Rel();
        r.code = l.optLong("versionCode", 0);
        r.name = l.optString("versionName", "").trim();
        r.url = l.optString("url", "");
        // Lowercased with Locale.ROOT so it compares directly with the lowercase hex built after
        // the download.
        r.sha = l.optString("sha256", "").trim().toLowerCase(java.util.Locale.ROOT);
        r.size = l.optLong("size", 0);
        r.notes = l.optString("notes", "");
        if (r.code <= 0 || r.name.isEmpty()) throw new Exception("hibás kiadás-adat");
        // Exactly 64 hex digits, i.e. the 32 bytes of a SHA-256 digest.
        if (!r.sha.matches("[0-9a-f]{64}")) throw new Exception("hibás sha256");
        if (!trusted(r.url)) throw new Exception("nem megbízható cím");
        return r;
    }

    private void foot(String s) {
        ui(() -> { if (footer != null) footer.setText(s); });
    }

    /**
     * Runs fetch off the UI thread and returns at once while an install is busy. Automatic checks
     * stay silent when current or failing and do not reopen a banner dismissed with Later; a
     * user-initiated check reports every outcome in the footer and clears dismissed before showing
     * the banner.
     */
    public void check(boolean userInitiated) {
        if (busy) return;
        if (userInitiated) foot("Keresés…");
        new Thread(() -> {
            try {
                Rel r = fetch();
                // Example: installed 41 and feed 42 offers the update; an equal or lower code
                // counts as current.
                if (r.code > installedCode) {
                    rel = r;
                    foot("Új verzió: " + r.name + " · Frissítés keresése");
                    if (userInitiated || !dismissed) { dismissed = false; show(r); }
                } else if (userInitiated) {
                    foot("Naprakész (" + installedName + ") · Frissítés keresése");
                }
            } catch (Exception e) {
                if (userInitiated) foot("Nem sikerült a keresés: " + shortMsg(e) + " · Újra");
            }
        }, "login-update-check").start();
    }

    /**
     * Falls back to the exception class name when there is no message, and cuts to 80 characters
     * so the footer and state lines stay short.
     */
    private static String shortMsg(Exception e) {
        String m = e.getMessage();
        if (m == null || m.isEmpty()) m = e.getClass().getSimpleName();
        return m.length() > 80 ? m.substring(0, 80) : m;
    }

    private void show(Rel r) {
        ui(() -> {
            // Before attach there is nothing to show; the release is still kept in rel.
            if (banner == null) return;
            title.setText("Új verzió: " + r.name);
            notes.setText(r.notes != null ? r.notes : "");
            notes.setVisibility(r.notes != null && !r.notes.isEmpty() ? View.VISIBLE : View.GONE);
            state.setText(r.size > 0
                    ? String.format(java.util.Locale.US, "Letöltés: %.1f MB", r.size / 1048576.0) : "");
            go.setEnabled(true); later.setEnabled(true);
            banner.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Called on the UI thread from the update button or onResume. Without the install permission
     * it only sets waitPermission and opens the permission screen; otherwise it sets busy and
     * disables both buttons before the worker starts, so a second press cannot begin another
     * download.
     */
    private void startInstall() {
        if (rel == null || busy) return;
        if (!AppUpdater.canInstall(activity)) {
            waitPermission = true;
            state.setText("Engedélyezd az „Ismeretlen források” telepítését ennél az appnál, majd lépj vissza.");
            AppUpdater.requestPermission(activity);
            return;
        }
        waitPermission = false; busy = true;
        go.setEnabled(false); later.setEnabled(false);
        // Captured so a later check that replaces rel does not change the release being
        // downloaded.
        final Rel r = rel;
        new Thread(() -> {
            File dst = null;
            try {
                // Saját gyorsítótár-könyvtár; a korábbi letöltéseket előbb töröljük.
                File dir = new File(activity.getCacheDir(), "updates-login");
                dir.mkdirs();
                final File[] old = dir.listFiles();
                // Emptying the folder first leaves only the current download on disk.
                if (old != null) for (File o : old) o.delete();
                dst = new File(dir, "app-update-" + r.code + ".apk");
                HttpURLConnection c = (HttpURLConnection) new URL(r.url).openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(30000);
                long size;
                final MessageDigest md;
                if (c.getResponseCode() != 200) throw new Exception("letöltés: HTTP " + c.getResponseCode());
                // The progress total prefers the server's Content-Length and falls back to the
                // feed size; 0 switches to the bytes-only message.
                size = c.getContentLengthLong() > 0 ? c.getContentLengthLong() : r.size;
                md = MessageDigest.getInstance("SHA-256");
                try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(dst)) {
                    byte[] buf = new byte[65536];
                    long done = 0, lastProgressAt = -1;
                    int n; while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n); md.update(buf, 0, n); done += n;
                        long now = System.currentTimeMillis();
                        // Haladás kijelzése legfeljebb 300 ms-onként.
                        if (now - lastProgressAt > 300) { lastProgressAt = now;
                            final long d = done;
                            // Example: 5242880 of 10485760 bytes shows 50% (5.0 / 10.0 MB).
                            ui(() -> state.setText(size > 0
                                    ? String.format(java.util.Locale.US, "Letöltés: %d%% (%.1f / %.1f MB)", 100 * d / size, d / 1048576.0, size / 1048576.0)
                                    : String.format(java.util.Locale.US, "Letöltés: %.1f MB", d / 1048576.0)));
                        } }
                    // Checked only when the feed gave a size; the hash comparison below applies
                    // either way.
                    if (r.size > 0 && done != r.size) throw new Exception("hibás méret (" + done + " ≠ " + r.size + ")");
                } finally { c.disconnect(); }

                StringBuilder hex = new StringBuilder();
                // Two lowercase hex digits per byte, matching the normalized r.sha.
                for (byte b : md.digest()) hex.append(String.format("%02x", b));
                if (!hex.toString().equals(r.sha)) throw new Exception("az ellenőrző összeg (SHA-256) nem egyezik");

                ui(() -> state.setText("Telepítés…"));
                Intent fb = new Intent(activity, LoginActivity.class)
                        .setAction(ACTION).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                // From Android 12 a mutability flag is required; mutable lets the installer add
                // its status extras to the returned intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) piFlags |= PendingIntent.FLAG_MUTABLE;
                PendingIntent statusSink = PendingIntent.getActivity(activity, 0x1268, fb, piFlags);
                // A telepítés állapota ACTION intentként erre a képernyőre érkezik vissza.
                if (!AppUpdater.install(activity, dst.getAbsolutePath(), statusSink)) {
                    // Strips a leading failed: from AppUpdater's status so only the reason reaches
                    // the user.
                    throw new Exception(AppUpdater.status().replaceFirst("^failed:", ""));
                }
            } catch (Exception e) {
                // Removes a partial or mismatched file; fail then clears busy and re-enables the
                // buttons.
                if (dst != null) dst.delete();
                fail(shortMsg(e));
            }
        }, "login-update-install").start();
    }

    /**
     * Without a debug override, accepts only https addresses whose host, after dropping any path,
     * query, fragment and numeric port, ends with the fixed suffix and is longer than it, so the
     * bare suffix fails. A host containing @ is refused, so user-info forms never reach the suffix
     * test.
     */
    private boolean trusted(String url) {
        // Debug-felülírásnál bármely http(s) cím; különben csak a saját szerver https-en.
        if (debuggable && feedOverride != null)
            return url.startsWith("http://") || url.startsWith("https://");
        if (!url.startsWith("https://")) return false;
        String host = url.substring(8).split("[/?#]")[0];
        if (host.contains("@")) return false;
        int colon = host.lastIndexOf(':');
        // Only an all-digit part after the last colon counts as a port and is removed.
        if (colon >= 0 && host.substring(colon + 1).matches("\\d+")) host = host.substring(0, colon);
        return host.length() > 11 && host.endsWith(".up.example");
    }

    private void ui(Runnable r) { activity.runOnUiThread(r); }

    /**
     * Inserts the hidden banner at index 0 of parent and appends the footer at its end; a tap on
     * the footer starts a user-initiated check.
     */
    public void attach(LinearLayout parent) {
        // Frissítési sáv: halvány lapon akcentusszínű kerettel, alapból rejtve.
        banner = new LinearLayout(activity);
        banner.setOrientation(LinearLayout.VERTICAL);
        banner.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable card = new GradientDrawable();
        card.setColor(Color.parseColor("#fdf1f0"));
        card.setStroke(dp(1), ACCENT);
        card.setCornerRadius(dp(10));
        banner.setBackground(card);

        title = new TextView(activity);
        title.setTextSize(16); title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setTextColor(Color.parseColor("#1d1b1a"));
        notes = new TextView(activity);
        notes.setTextSize(13); notes.setTextColor(Color.parseColor("#4a4440"));
        notes.setPadding(0, dp(4), 0, 0);
        state = new TextView(activity);
        state.setTextSize(13); state.setTextColor(Color.parseColor("#4a4440"));
        state.setPadding(0, dp(6), 0, 0);

        LinearLayout btns = new LinearLayout(activity);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setPadding(0, dp(8), 0, 0);
        go = new Button(activity);
        go.setText("Frissítés"); go.setAllCaps(false);
        go.setTextColor(Color.WHITE); go.setBackgroundColor(ACCENT);
        go.setOnClickListener(v -> startInstall());
        later = new Button(activity);
        later.setText("Később"); later.setAllCaps(false);
        // Only hides the banner and sets dismissed; rel is kept, so a footer check can show it
        // again.
        later.setOnClickListener(v -> { dismissed = true; banner.setVisibility(View.GONE); });
        // Zero width with weight 1 splits the row evenly between the two buttons.
        btns.addView(go, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        btns.addView(later, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        banner.addView(title); banner.addView(notes); banner.addView(state); banner.addView(btns);
        banner.setVisibility(View.GONE);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.setMargins(dp(10), dp(4), dp(10), dp(4));
        parent.addView(banner, 0, bp);

        footer = new TextView(activity);
        footer.setTextSize(13); footer.setGravity(Gravity.CENTER);
        footer.setTextColor(ACCENT);
        footer.setPadding(dp(12), dp(10), dp(12), dp(10));
        footer.setOnClickListener(v -> check(true));
        footer.setText("Verzió " + installedName + " (" + installedCode + ") · Frissítés keresése");
        parent.addView(footer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public boolean busy() { return busy; }

    /** A telepítési munkamenet állapot-visszajelzése (ACTION intent). */
    public void onInstallResult(Intent result) {
        if (result == null || !ACTION.equals(result.getAction())) return;
        // A missing status defaults to pending user action, so an intent without extras is treated
        // as a confirmation request.
        int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION);
        String msg = result.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The typed getParcelableExtra overload exists from API 33; older releases use the
            // untyped one.
            Intent confirm = launchable(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? result.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : result.getParcelableExtra(Intent.EXTRA_INTENT));
            ui(() -> state.setText("Erősítsd meg a telepítést a megjelenő ablakban."));
            // When launchable returned null, only the hint is shown and busy stays set.
            if (confirm != null) {
                try { activity.startActivity(confirm); }
                catch (Exception e) { fail("a telepítő ablak nem nyílt meg"); }
            }
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            // busy stays set here, so whenIdle keeps storing its action rather than running it.
            ui(() -> state.setText("Frissítve, az app újraindul…"));
            return;
        }
        // Any other status becomes a retryable error carrying AppUpdater's description.
        fail(AppUpdater.describe(status, msg));
    }

    /** A megerősítő intent csak külső képernyőt nyithat, URI-jogosultság átadása nélkül. */
    private Intent launchable(Intent i) {
        if (i == null) return null;
        ComponentName target = i.resolveActivity(activity.getPackageManager());
        // Refuses an intent that resolves to this app's own activity; one that resolves to nothing
        // is still returned, and a failing startActivity is caught by the caller.
        if (target != null && activity.getPackageName().equals(target.getPackageName())) return null;
        // Clears the four URI grant flags, so launching the intent passes on no URI access from
        // this app.
        i.setFlags(i.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        return i;
    }

    /** Az engedély megadása után visszatérve folytatja a telepítést. */
    public void onResume() {
        // Retries only a start that waited for the permission; if it is still not granted, nothing
        // happens and waitPermission stays set.
        if (waitPermission && AppUpdater.canInstall(activity)) {
            startInstall();
        }
    }

    /**
     * Ha nincs folyamatban telepítés, azonnal futtatja; különben eltárolja,
     * és a telepítés hibája után futtatja.
     */
    public synchronized void whenIdle(Runnable r) {
        // When idle the action runs at once on the calling thread.
        if (!busy) { r.run(); return; }
        // Replaces any earlier deferred action; it runs when fail clears busy, not after a
        // successful install.
        whenIdle = r;
        ui(() -> {
            if (state != null) state.setText(state.getText() + "\nA belépés a telepítés után folytatódik.");
        });
    }
}
