/*
 * Tests CrashHook's crash records and exit scanning, and UiWatchdog's freeze reports, against the
 * directory CrashHook.dir returns. record and exit set up the state a test needs: record writes
 * files named by zero-padded timestamp and kind, and exit adds ApplicationExitInfo entries to the
 * ActivityManager shadow. records reads every file back as JSON keyed by name, so TreeMap order is
 * time order and last is the newest. The watchdog test reads freeze lines from the native log tail
 * while it advances the system clock without ever idling the main looper.
 */
package hu.belvator.rustproba;

import static android.app.ApplicationExitInfo.*;
import static android.app.ActivityManager.RunningAppProcessInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Crash records, exit scan, ANR digest and the UI freeze watchdog. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    Application app = RuntimeEnvironment.getApplication();
    File dir = CrashHook.dir(app);
    long now = System.currentTimeMillis();

    void record(long t, String kind) throws Exception {
        dir.mkdirs();
        // The 13-digit zero padding makes names sort by time: t = 1 gives
        // 0000000000001-java-j1.json, ahead of any current timestamp.
        Files.write(new File(dir, String.format("%013d-%s-j1.json", t, kind)).toPath(), "{}".getBytes());
    }

    void exit(int reason, long t, int importance, String trace) {
        ApplicationExitInfoBuilder b = ApplicationExitInfoBuilder.newBuilder().setReason(reason)
                .setTimestamp(t).setImportance(importance).setProcessName(app.getPackageName())
                .setDescription(reason == REASON_ANR ? "Input dispatching timed out" : null);
        if (trace != null) b.setTraceInputStream(new ByteArrayInputStream(trace.getBytes()));
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(b.build());
    }

    /** The records by file name, oldest first. */
    TreeMap<String, JSONObject> records() throws Exception {
        TreeMap<String, JSONObject> m = new TreeMap<>();
        for (File f : dir.listFiles()) m.put(f.getName(), new JSONObject(new String(Files.readAllBytes(f.toPath()))));
        return m;
    }

    JSONObject last() throws Exception { return records().lastEntry().getValue(); }

    @Test
    public void uncaughtExceptionWritesJavaRecordKeepsTenAndChains() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] chained = new Throwable[1];
        // Installed before the hook, so the test can see the exception being passed on to the
        // handler that was already in place.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained[0] = e);
        try {
            // A fresh process: the hook goes in once per process, here over the recording handler.
            ReflectionHelpers.setStaticField(CrashHook.class, "installed", false);
            CrashHook.install(app);
            PushNative.ensure(app);
            PushNative.log("i", "teszt", "összeomlás előtt");
            // Ten older records are already present, so the crash makes eleven and the oldest must
            // be pruned.
            for (int i = 1; i <= 10; i++) record(i, "java");
            Thread t = new Thread(() -> { throw new IllegalStateException("próba"); }, "munkás");
            t.start();
            // Joining ensures the uncaught handler has run on that thread and written its record
            // before the files are read.
            t.join();
            assertEquals(10, records().size()); // the oldest went
            assertFalse(records().containsKey("0000000000001-java-j1.json"));
            JSONObject o = last();
            assertEquals("java", o.getString("kind"));
            assertTrue(o.getLong("t") >= now);
            assertEquals("munkás", o.getString("thread"));
            assertEquals(IllegalStateException.class.getName(), o.getString("type"));
            assertEquals("próba", o.getString("message"));
            assertTrue(o.getString("stack").startsWith("java.lang.IllegalStateException: próba\n\tat "));
            JSONArray log = o.getJSONArray("log");
            // The newest log line must be the one logged just before the crash, formatted as
            // level, tag, colon and message.
            assertEquals("i teszt: összeomlás előtt", log.getString(log.length() - 1));
            assertEquals("próba", chained[0].getMessage());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void scanExitsRecordsReportedKindsOnlyOnce() throws Exception {
        record(now - 60_000, "java");
        exit(REASON_ANR, now - 50_000, IMPORTANCE_FOREGROUND, null);
        exit(REASON_CRASH_NATIVE, now - 45_000, IMPORTANCE_FOREGROUND, null); // same crash as the java record
        exit(REASON_CRASH_NATIVE, now - 30_000, IMPORTANCE_FOREGROUND, null);
        exit(REASON_LOW_MEMORY, now - 20_000, IMPORTANCE_FOREGROUND_SERVICE, null);
        // The cached low-memory exit is expected not to be recorded, unlike the foreground-service
        // one.
        exit(REASON_LOW_MEMORY, now - 19_000, IMPORTANCE_CACHED, null);
        exit(REASON_INITIALIZATION_FAILURE, now - 10_000, IMPORTANCE_FOREGROUND, null);
        CrashHook.scanExits(app);
        // A second scan over the same exits must add nothing, and the third picks up only the ANR
        // added in between.
        CrashHook.scanExits(app);
        exit(REASON_ANR, now - 1_000, IMPORTANCE_VISIBLE, null);
        CrashHook.scanExits(app);
        List<String> kinds = new ArrayList<>();
        // The records written by record hold {}, so a missing kind counts as java.
        for (JSONObject o : records().values()) kinds.add(o.optString("kind", "java"));
        assertEquals(Arrays.asList("java", "anr", "native", "lowmem", "initfail", "anr"), kinds);
        JSONObject anr = last();
        assertEquals(now - 1_000, anr.getLong("t"));
        assertEquals("ANR", anr.getString("type"));
        // The message appends the process name and the importance label for IMPORTANCE_VISIBLE.
        assertEquals("Input dispatching timed out (folyamat: " + app.getPackageName() + ", fontosság: látható)",
                anr.getString("message"));
    }

    @Test
    public void anrTraceIsDigestedMainFirstAppFramesRanked() throws Exception {
        String at = "at hu.belvator.rustproba.MainActivity.onResume(MainActivity.java:90)";
        // The trace lists Signal Catcher first, then a thread in the app's native library, then
        // main.
        exit(REASON_ANR, now - 1_000, IMPORTANCE_FOREGROUND, "----- pid 4242 -----\nCmd line: hu.belvator.rustproba\n\n"
                + "\"Signal Catcher\" daemon prio=10 tid=2 Runnable\n"
                + "  native: #00 pc 0000000000123456  /apex/com.android.art/lib64/libart.so (art::DumpAll+88) (BuildId: a1)\n\n"
                + "\"core-sync\" prio=5 tid=20 Native\n  native: #00 pc 000000000004d2c8  /data/app/~~Xy==/"
                + "hu.belvator.rustproba-Ab==/lib/arm64/libbelvator_rustproba.so (core_wait+40) (BuildId: b2)\n\n"
                + "\"main\" prio=5 tid=1 Blocked\n  " + at + "\n\n");
        CrashHook.scanExits(app);
        // The digest keeps main's block verbatim, then lists one line per thread: main first, the
        // app library frame next and libart last. It drops the "at " prefix and shortens native
        // frames to library and symbol.
        assertEquals("\"main\" prio=5 tid=1 Blocked\n  " + at + "\n\n=== SZALAK ===\n\"main\" Blocked tid=1 | " + at.substring(3)
                + "\n\"core-sync\" Native | #00 libbelvator_rustproba.so(core_wait+40)\n"
                + "\"Signal Catcher\" Runnable | #00 libart.so(art::DumpAll+88)\n", last().getString("stack"));
    }

    /** The core's freeze lines that appear while the main looper stays blocked (never idled) for
     *  up to ms real time, the clock running 5x; stops at the first when untilReport. */
    Set<String> blocked(long ms, boolean untilReport) throws Exception {
        Set<String> before = null, s;
        // Each round sleeps 100 ms of real time and advances the clock 500 ms, hence the 5x rate.
        for (long end = System.nanoTime() + ms * 1_000_000; ; Thread.sleep(100)) {
            JSONArray a = new JSONArray(PushNative.nativeLogTail(64));
            s = new HashSet<>();
            for (int i = 0; i < a.length(); i++) if (a.getString(i).startsWith("w freeze:")) s.add(a.getString(i));
            // The first read is the baseline; later rounds return only freeze lines added since
            // then.
            if (before == null) before = new HashSet<>(s);
            s.removeAll(before);
            if (System.nanoTime() > end || untilReport && !s.isEmpty()) return s;
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        }
    }

    @Test
    public void watchdogReportsBlockedMainWhileFocused() throws Exception {
        UiWatchdog.stop(); // a watchdog an earlier test's screen left running
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            c.windowFocusChanged(false);
            // Without window focus, 2.5 s real, about 12.5 s of clock, brings no freeze report.
            assertTrue(blocked(2500, false).isEmpty());
            c.windowFocusChanged(true);
            // With focus, the blocked main looper must be reported exactly once within 10 s of
            // real time.
            Set<String> got = blocked(10_000, true);
            assertEquals(1, got.size());
            Matcher m = Pattern.compile("w freeze: main [A-Z_]+ (\\d+) ms, at .+").matcher(got.iterator().next());
            assertTrue(got.toString(), m.matches());
            // The reported freeze lasts at least 5000 ms, with the thread state before the
            // duration and a stack location after it.
            assertTrue(Long.parseLong(m.group(1)) >= 5000);
        } finally {
            c.pause().stop();
        }
    }
}
