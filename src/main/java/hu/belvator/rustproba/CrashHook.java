/*
 * Stores crash records as JSON files in the "crash" directory under filesDir. install sets a
 * process-wide uncaught-exception handler, once per process. The handler writes a "java" record
 * holding the stack and the native log tail, then passes the exception on to the handler that was
 * there before. On Android 11 and later, scanExits reads recent system exit records newer than a
 * saved timestamp, filters out duplicates and unimportant low-memory kills, and writes one record
 * per exit with a trace digest. Every record goes through the synchronized write method, which
 * names files by a zero-padded timestamp so that a name sort deletes the oldest files beyond ten.
 */
package hu.belvator.rustproba;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Összeomlás-rekordok: a Java-kivételeket és a rendszer exit-infóit JSON-fájlokba írja a "crash"
 * könyvtárba. Legfeljebb 10 rekord marad, a legrégebbiek törlődnek.
 */
public final class CrashHook {
    /**
     * Used only when no "exit_seen" value has been saved yet: the first scan then reports only
     * exits from the last 24 hours.
     */
    private static final long FIRST_LOOKBACK_MS = 86_400_000L; // első beolvasáskor ennyit nézünk vissza
    /** Low-memory exits of processes less important than perceptible are not reported. */
    private static final int IMPORTANCE_REPORT_MAX =
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE; // memóriakillt eddigi fontosságig jelentünk
    /**
     * Applied through clip to Java stacks and to exit trace digests alike.
     */
    private static final int MAX_STACK = 16_000;        // rekordonként ennyit tartunk általánosan
    private static final int MAX_DIGEST = 7_000;        // a tombstone-lényeg vágott változata
    private static final int MAX_TRACE_READ = 800_000;  // ennyit olvasunk be az exit-trace-ből
    private static volatile boolean installed;

    private CrashHook() {}

    /** A crash-rekordok könyvtára. */
    public static File dir(Context ctx) {
        return new File(ctx.getApplicationContext().getFilesDir(), "crash");
    }

    /** Java-kivétel elkapása: rekordot ír, majd továbbadja az előző kezelőnek. */
    public static synchronized void install(Context ctx) {
        // The static flag together with synchronized makes repeated calls no-ops, so the handler
        // is never chained to itself.
        if (installed) return;
        installed = true;
        Context app = ctx.getApplicationContext();
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            // Any failure while writing is swallowed, so the previous handler still receives the
            // exception.
            try {
                write(app, "java", thread == null ? "?" : thread.getName(),
                        ex.getClass().getName(), String.valueOf(ex.getMessage()),
                        stackOf(ex), logTail());
            } catch (Throwable ignored) {
            }
            if (prev != null) prev.uncaughtException(thread, ex);
        });
    }

    /** A Rust-napló utolsó sorai. */
    private static JSONArray logTail() {
        try {
            // A Throwable from the native call or from parsing its result gives an empty array
            // instead.
            return new JSONArray(PushNative.nativeLogTail(40));
        } catch (Throwable ignored) {
            return new JSONArray();
        }
    }

    public static void write(Context ctx, String kind, String thread, String exClass,
                             String message, String stack, JSONArray logTail) throws IOException, JSONException {
        write(ctx, kind, System.currentTimeMillis(), thread, exClass, message, stack, logTail);
    }

    /** Írás atomi cserével: .tmp → rename, a legrégebbieket 10-re nyesi. */
    public static synchronized void write(Context ctx, String kind, long tMs, String thread, String exClass,
                                          String message, String stack, JSONArray logTail) throws IOException, JSONException {
        File dir = dir(ctx);
        // If the directory cannot be created, the record is silently dropped.
        if (!dir.isDirectory() && !dir.mkdirs()) return;
        JSONObject o = new JSONObject();
        o.put("v", 1);
        o.put("kind", kind);
        o.put("t", tMs);
        o.put("thread", thread);
        o.put("type", exClass);
        o.put("message", message);
        o.put("stack", stack);
        o.put("log", logTail == null ? new JSONArray() : logTail);
        // For example, tMs 5000 and kind "anr" give "0000000005000-anr-j" followed by the nanoTime
        // remainder. Padding to 13 digits makes name order match time order; negative times are
        // clamped to 0. The suffix separates records that share a millisecond.
        String base = String.format(Locale.ROOT, "%013d-%s-j%d", Math.max(0, tMs), kind, System.nanoTime() % 100_000L);
        File tmp = new File(dir, base + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(o.toString().getBytes(StandardCharsets.UTF_8));
            // The data is synced before the rename, so a .json file is never seen half-written.
            fos.getFD().sync();
        }
        // If the rename fails, the temporary file is deleted and the record is lost.
        if (!tmp.renameTo(new File(dir, base + ".json"))) tmp.delete();
        File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (files != null && files.length > 10) {
            // Files in one directory sort by name, which here is timestamp order; with 13 files,
            // indices 0 to 2 are deleted.
            Arrays.sort(files);
            for (int i = 0; i < files.length - 10; i++) files[i].delete();
        }
    }

    public static String stackOf(Throwable ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        return clip(sw.toString());
    }

    private static String clip(String s) {
        return s.length() > MAX_STACK ? s.substring(0, MAX_STACK) : s;
    }

    /** Az exit-info okából a rekord fajtája, vagy null, ha nem jelentjük. */
    public static String exitKind(int reason) {
        // Only these four reasons are reported; null makes scanExits skip the exit.
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR: return "anr";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "native";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "lowmem";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "initfail";
            default: return null;
        }
    }

    public static String importanceLabel(int importance) {
        // A lower importance value means more important, so each threshold catches everything up
        // to it; for example, IMPORTANCE_VISIBLE passes the first two checks and gets the third
        // label.
        if (importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) return "előtér";
        if (importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE) return "előtér-szolgáltatás";
        if (importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) return "látható";
        if (importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE) return "érzékelhető";
        return "háttér";
    }

    /** Van-e panic- vagy java-rekord DUP_WINDOW_MS-en belül az adott időponthoz. */
    private static boolean hasRecordNear(Context ctx, long tMs) {
        File[] files = dir(ctx).listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) return false;
        for (File f : files) {
            String n = f.getName();
            if (!n.contains("-panic-") && !n.contains("-java-")) continue;
            try {
                // The first 13 characters are the padded timestamp written by write; names that do
                // not parse are skipped.
                if (Math.abs(Long.parseLong(n.substring(0, 13)) - tMs) <= DUP_WINDOW_MS) return true;
            } catch (NumberFormatException ignored) {
            }
        }
        return false;
    }

    /** Az utolsó beolvasás óta keletkezett exit-infókból rekordot ír (Android 11+). */
    public static void scanExits(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("crash_hook", Context.MODE_PRIVATE);
            long lastSeen = prefs.getLong("exit_seen", System.currentTimeMillis() - FIRST_LOOKBACK_MS);
            long newest = lastSeen;
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // A pid of 0 asks for exits of all the package's processes, at most the 10 most
            // recent.
            for (ApplicationExitInfo info : am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 10)) {
                long ts = info.getTimestamp();
                if (ts <= lastSeen) continue;
                // The newest timestamp advances even for exits that are skipped below, so they are
                // not looked at again.
                newest = Math.max(newest, ts);
                int reason = info.getReason();
                String kind = exitKind(reason);
                if (kind == null) continue;
                // A native crash within DUP_WINDOW_MS of a panic or java record is treated as the
                // same failure and not written again.
                if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE && hasRecordNear(ctx, ts))
                    continue;
                // Low-memory kills are written only for processes at PERCEPTIBLE importance or
                // more important.
                if (reason == ApplicationExitInfo.REASON_LOW_MEMORY
                        && info.getImportance() > IMPORTANCE_REPORT_MAX)
                    continue;
                String label = kind.equals("anr") ? "ANR"
                        : kind.equals("native") ? "native crash"
                        : kind.equals("lowmem") ? "low memory" : "initialization failure";
                String description = info.getDescription();
                if (description == null || description.isEmpty()) description = label;
                // The label goes into the type field; the message adds the process name and a
                // readable importance.
                write(ctx, kind, ts, "?", label,
                        description + " (folyamat: " + info.getProcessName()
                                + ", fontosság: " + importanceLabel(info.getImportance()) + ")",
                        trace(info), new JSONArray());
            }
            // The timestamp is saved only after the whole loop; if any step throws, the catch logs
            // the error and the same exits are scanned again next time.
            if (newest > lastSeen) prefs.edit().putLong("exit_seen", newest).apply();
        } catch (Throwable ex) {
            Log.w("belvator-rs", "exit-info beolvasása sikertelen: " + ex);
        }
    }

    private static String trace(ApplicationExitInfo info) {
        try (InputStream in = info.getTraceInputStream()) {
            if (in == null) return "";
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0 && bos.size() < MAX_TRACE_READ) bos.write(buf, 0, n);
            String text = new String(bos.toByteArray(), StandardCharsets.UTF_8);
            int ctr = 0;
            // Among the first 200 characters, control characters below tab (except NUL) are
            // counted; more than 10 marks the trace as binary, and a placeholder with the byte
            // count is stored instead.
            for (int i = 0; i < Math.min(text.length(), 200); i++) if (text.charAt(i) < '\t' && text.charAt(i) != 0) ctr++;
            if (ctr > 10) return "(bináris tombstone, " + bos.size() + "+ bájt)";
            // The digest is built with limits of 8000 and MAX_DIGEST, then clipped again to
            // MAX_STACK.
            return clip(TraceDigest.compose(text, 8000, MAX_DIGEST));
        } catch (Throwable ex) {
            // Any read failure gives an empty trace, and the record is still written.
            return "";
        }
    }

    private static final long DUP_WINDOW_MS = 20_000L;   // ennyin belüli panic-/java-rekord mellett a natív exit-infót nem írjuk
}
