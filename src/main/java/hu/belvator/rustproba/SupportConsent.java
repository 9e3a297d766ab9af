/*
 * Shows a consent screen for an administrator remote-support request and lets the user accept it,
 * decline it, or stop a session that is already running. Each refresh calls
 * SupportNative.nativeMine on a background thread and posts the JSON back to the main thread,
 * where show decides which buttons appear. Accepting calls nativeAccept and then
 * ScreenCapture.request. It then polls nativePoll every 400 ms through watch and onPollResult
 * until the phase is active or ended, or until more than 150 tries have run. The id field holds
 * the session. The waiting flag stops onResume from reloading during the accept flow, and the dead
 * flag stops UI updates after destruction.
 */
package hu.belvator.rustproba;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * A rendszergazda-távsegítség kérésének elfogadása vagy elutasítása, és a futó távsegítség
 * leállítása ({@link ScreenCapture}, {@link InputDispatcher}).
 */
public class SupportConsent extends Activity {

    /**
     * Extra key read by handle; intent() stores an empty string under it instead of null.
     */
    static final String EXTRA_SESSION = "sessionId";

    /**
     * Background threads post their results through this main-looper handler, because views may
     * only be touched on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * An empty id means no session, so accept returns early and onResume skips reloading; show may
     * replace it with the id the native side reports.
     */
    private String id = "";
    private LinearLayout box;
    private TextView title;
    private TextView body;
    private TextView a11yRow;
    private TextView status;
    private Button accept;
    private Button decline;
    private Button a11yBtn;
    private Button stop;
    /**
     * True from accept until the poll loop ends, so that onResume does not reload while the system
     * screen-share dialog is in front.
     */
    private boolean waiting;
    /**
     * Set in onDestroy; posted callbacks check it so they neither update nor finish a destroyed
     * activity.
     */
    private boolean dead;

    /** Az aktivitást a megadott munkamenettel indító Intent. */
    public static Intent intent(Context ctx, String sessionId) {
        // NEW_TASK allows starting from a non-activity context; a null session id becomes an empty
        // string.
        return new Intent(ctx, SupportConsent.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_SESSION, sessionId == null ? "" : sessionId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The padding unit p is 16 dp in pixels; at density 2.0, p is 32 px and the top padding is
        // 64 px.
        float d = getResources().getDisplayMetrics().density;
        int p = (int) (16 * d);

        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(p, p * 2, p, p);

        title = text(24, "Távsegítség", p);
        body = text(16, "Betöltés…", p * 2);
        a11yRow = text(14, "", p);
        status = text(15, "", p);
        accept = button("Elfogadom");
        decline = button("Elutasítom");
        a11yBtn = button("Kisegítő szolgáltatás beállításai");
        stop = button("Távsegítség leállítása");

        accept.setOnClickListener(v -> accept());
        decline.setOnClickListener(v -> decline());
        a11yBtn.setOnClickListener(v -> startActivity(
                new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        // The reload waits 600 ms, which gives the stop time to take effect before nativeMine is
        // read again.
        stop.setOnClickListener(v -> {
            ScreenCapture.stopByUser();
            ui.postDelayed(this::load, 600);
        });

        // Buttons are TextView subclasses, so one array adds all eight views in display order.
        for (TextView tv : new TextView[] {title, body, a11yRow, status,
                accept, decline, a11yBtn, stop}) {
            box.addView(tv);
        }
        ScrollView sv = new ScrollView(this);
        sv.addView(box);
        setContentView(sv);

        // All buttons stay hidden until the first load result decides which ones to show.
        setButtons(false, false, false);
        handle(getIntent());
    }

    @Override
    public void onDestroy() {
        dead = true;
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Accessibility state is re-read on every return, since the user may come back from the
        // settings screen opened by a11yBtn.
        refreshA11y();
        // Visszatéréskor frissít, kivéve, ha éppen rendszerdialógusra vagy indulásra vár.
        if (!id.isEmpty() && !waiting) load();
    }

    private void handle(Intent intent) {
        // getStringExtra returns null when the extra is absent, which is why the next line checks
        // for null.
        id = intent == null ? "" : intent.getStringExtra(EXTRA_SESSION);
        if (id == null) id = "";
        try {
            // Dismisses the notification posted under PushActions.SUPPORT_ID; any failure is
            // swallowed so that loading still happens.
            getSystemService(NotificationManager.class).cancel(PushActions.SUPPORT_ID);
        } catch (Throwable ignored) {
        }
        load();
    }

    private void load() {
        status.setText("");
        // Any failure, including the native library not loading, becomes an ok:false JSON with a
        // generic message, so show always gets parseable input.
        new Thread(() -> {
            String mine;
            try {
                if (!PushNative.ensure(getApplicationContext())) {
                    throw new IllegalStateException("natív könyvtár");
                }
                InputDispatcher.reportA11y(getApplicationContext());
                mine = SupportNative.nativeMine();
            } catch (Throwable e) {
                mine = "{\"ok\":false,\"error\":\"A távsegítség most nem érhető el.\"}";
            }
            String out = mine;
            ui.post(() -> {
                if (!dead) show(out);
            });
        }, "support-mine").start();
    }

    private void show(String json) {
        JSONObject o;
        try {
            // Unparseable input becomes an empty object, which show treats as not ok and answers
            // with the default error text.
            o = new JSONObject(json);
        } catch (Exception e) {
            o = new JSONObject();
        }
        String local = o.optString("local");
        refreshA11y();

        if (!o.optBoolean("ok")) {
            body.setText(o.optString("error", "A távsegítség most nem érhető el."));
            // The stop button still appears for an active or joining local state, so a running
            // session can be stopped even when the query fails.
            setButtons(false, false, "active".equals(local) || "joining".equals(local));
            return;
        }
        // A running or starting session takes priority over any pending request: only the
        // accessibility and stop buttons are shown.
        if ("active".equals(local) || "joining".equals(local) || "projection".equals(local)) {
            body.setText("A távsegítség fut: a rendszergazda látja a képernyődet. "
                    + "Bármikor leállíthatod.");
            setButtons(false, true, true);
            return;
        }
        if (o.optBoolean("awaits")) {
            // The id reported by the native side replaces the intent's id; if absent, the current
            // id is kept.
            id = o.optString("id", id);
            body.setText(o.optString("text"));
            setButtons(true, true, false);
            return;
        }
        String msg = o.optString("msg");
        // With no msg, the text depends on the active flag; for example {"ok":true,"active":true}
        // reports that support is already running.
        body.setText(msg.isEmpty()
                ? (o.optBoolean("active") ? "A távsegítség már fut." : "Nincs függő távsegítség-kérés.")
                : msg);
        setButtons(false, false, false);
    }

    private void accept() {
        if (id.isEmpty()) return;
        waiting = true;
        setButtons(false, false, false);
        status.setText("A rendszer megosztás-kérdésére várok…");
        // Copied so the thread uses the id as it was at the click, even if a new intent changes
        // the field meanwhile.
        String sid = id;
        new Thread(() -> {
            boolean ok;
            try {
                ok = SupportNative.nativeAccept(sid);
            } catch (Throwable e) {
                ok = false;
            }
            boolean accepted = ok;
            ui.post(() -> {
                if (dead) return;
                // Elfogadás után a képernyő-megosztás engedélyét kérjük, majd figyeljük az indulást.
                if (accepted && ScreenCapture.request(this, "support", 1920, 1080, 15) == 0) {
                    watch(0);
                    return;
                }
                waiting = false;
                status.setText("A távsegítség nem indítható.");
                load();
            });
        }, "support-accept").start();
    }

    private void decline() {
        // The activity finishes after the native call whether or not that call succeeded.
        String sid = id;
        setButtons(false, false, false);
        new Thread(() -> {
            try {
                SupportNative.nativeDecline(sid);
            } catch (Throwable ignored) {
            }
            ui.post(this::finish);
        }, "support-decline").start();
    }

    /** A távsegítség indulásának lekérdezése. */
    private void watch(int tries) {
        // Each poll runs on a new thread; a failure yields "{}", whose empty phase is treated as
        // still waiting.
        new Thread(() -> {
            String poll;
            try {
                poll = SupportNative.nativePoll();
            } catch (Throwable e) {
                poll = "{}";
            }
            String out = poll;
            ui.post(() -> onPollResult(out, tries));
        }, "support-watch").start();
    }

    private void onPollResult(String json, int tries) {
        if (dead) return;
        String phase = "";
        String msg = "";
        try {
            JSONObject o = new JSONObject(json);
            phase = o.optString("phase");
            msg = o.optString("msg");
        } catch (Exception ignored) {
        }
        if ("active".equals(phase)) {
            finish();
            return;
        }
        if ("ended".equals(phase)) {
            waiting = false;
            body.setText(msg.isEmpty() ? "A távsegítség nem indult el." : msg);
            status.setText("");
            setButtons(false, false, false);
            return;
        }
        // Retries are 400 ms apart, so passing 150 tries means roughly 151 × 0.4 = 60 s of
        // waiting, plus poll time, before giving up.
        if (tries > 150) {
            waiting = false;
            status.setText("A távsegítség indítása túl sokáig tart.");
            load();
            return;
        }
        status.setText("joining".equals(phase)
                ? "Csatlakozás…"
                : "A rendszer megosztás-kérdésére várok…");
        ui.postDelayed(() -> watch(tries + 1), 400);
    }

    private void refreshA11y() {
        boolean on = InputDispatcher.isEnabled(this);
        a11yRow.setText(on
                ? "Kisegítő szolgáltatás: be (a vezérlés elérhető az elfogadás után)"
                : "Kisegítő szolgáltatás: ki – enélkül a rendszergazda csak látja a "
                        + "képernyődet, vezérelni nem tudja.");
    }

    /**
     * Accept and decline always share the same visibility.
     */
    private void setButtons(boolean showAccept, boolean showA11y, boolean showStop) {
        accept.setVisibility(showAccept ? View.VISIBLE : View.GONE);
        decline.setVisibility(showAccept ? View.VISIBLE : View.GONE);
        a11yBtn.setVisibility(showA11y ? View.VISIBLE : View.GONE);
        stop.setVisibility(showStop ? View.VISIBLE : View.GONE);
    }

    /**
     * The size is in sp; padding is applied only below the view.
     */
    private TextView text(float sp, String s, int padBottom) {
        TextView tv = new TextView(this);
        tv.setTextSize(sp);
        tv.setText(s);
        tv.setPadding(0, 0, 0, padBottom);
        return tv;
    }

    private Button button(String label) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setGravity(Gravity.CENTER);
        return b;
    }
}
