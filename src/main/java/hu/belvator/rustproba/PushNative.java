/*
 * Exposes the native push core through static JNI methods and the Java steps around it. ensure()
 * initializes the core at most once under the class lock: it runs CrashHook.scanExits and
 * SyncNative.attach, passes the files directory and infoJson() to nativeInit, then calls
 * nativeCrashIngest. onStart hands startReport to a background thread, which fetches the FCM
 * token, sends the health JSON through nativeStart and commits the reported exits only when that
 * call returns true. log and setForeground swallow native failures.
 */
package hu.belvator.rustproba;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * A natív mag JNI-hídja a push-hoz.
 */
public final class PushNative {
    private PushNative() {}

    /**
     * Guarded by the synchronized ensure(); once true, ensure() returns at once without touching
     * native code.
     */
    private static boolean inited = false;

    /** A natív mag egyszeri indítása. Visszatérési értéke: él-e a mag. */
    public static synchronized boolean ensure(Context ctx) {
        if (inited) return true;
        // Throwable is caught so an Error such as UnsatisfiedLinkError from an unbound native
        // method is logged and inited stays false, letting a later call retry.
        try {
            CrashHook.scanExits(ctx);
            SyncNative.attach(ctx);
            nativeInit(ctx.getApplicationContext().getFilesDir().getAbsolutePath(), infoJson(ctx));
            // Set before nativeCrashIngest, so a throw from the ingest is logged but ensure()
            // still reports the core as alive.
            inited = true;
            PushNative.nativeCrashIngest();
        } catch (Throwable t) {
            Log.e("belvator-rs", "push: a natív könyvtár nem tölthető be: " + t);
        }
        return inited;
    }

    /** Van-e inicializált Firebase-alkalmazás. */
    public static boolean fcmActive(Context ctx) {
        try {
            return !FirebaseApp.getApps(ctx).isEmpty();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Az FCM-token lekérése (legfeljebb 10 mp várakozással); null, ha nincs. */
    public static String fetchToken(Context ctx) {
        if (!fcmActive(ctx)) return null;
        try {
            // Tasks.await blocks the caller and throws on the main thread, so this runs only from
            // worker threads; a timeout after 10 seconds or a failed task returns null.
            return Tasks.await(FirebaseMessaging.getInstance().getToken(), 10L, TimeUnit.SECONDS);
        } catch (Throwable t) {
            log("w", "push", "az FCM-token nem kérhető le: ".concat(t.getClass().getSimpleName()));
            return null;
        }
    }

    /** Alkalmazás- és eszközadatok JSON-ban a nativeInit-hez. */
    public static String infoJson(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            JSONObject o = new JSONObject();
            o.put("package", ctx.getPackageName());
            // getLongVersionCode needs API 28 or later; any exception while gathering fields
            // yields "{}" instead.
            o.put("versionCode", pi.getLongVersionCode());
            o.put("versionName", pi.versionName);
            o.put("debuggable", (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("android", Build.VERSION.RELEASE);
            o.put("manufacturer", Build.MANUFACTURER);
            o.put("model", Build.MODEL);
            ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
            ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mem);
            o.put("memoryBytes", mem.totalMem);
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /** Az onStart háttérszála: mag-indítás, FCM-token és indítási jelentés. */
    public static void startReport(Context ctx) {
        if (!ensure(ctx)) return;
        String token = fetchToken(ctx);
        log("i", "push", token == null
                ? (fcmActive(ctx) ? "FCM-token: nincs" : "FCM ki (nincs Firebase-konfiguráció a buildben)")
                : "FCM-token megvan");
        try {
            // An empty string stands for a missing token; exits are committed only when
            // nativeStart returns true, otherwise they stay unseen and go out in the next report.
            if (nativeStart(token == null ? "" : token, PushHealth.json(ctx, false).toString()))
                PushHealth.commit(ctx);
        } catch (Throwable t) {
            log("w", "push", "indítási jelentés: " + t);
        }
    }

    public static void log(String lvl, String kind, String msg) {
        // Falls back to logcat at info level when the native logger is unavailable.
        try { nativeLog(lvl, kind, msg); } catch (Throwable t) { Log.i("belvator-rs", kind + ": " + msg); }
    }

    public static native String nativeCallLink(String server, boolean accept, boolean bypassVagy);

    public static native int nativeCrashIngest();

    public static native int nativeDecline(String callId);

    public static native String nativeDeliver(String dataJson);

    public static native void nativeForeground(boolean open);

    public static native boolean nativeFreezeMain(long mainPongElapsed, String mainState, String mainStack);

    public static native void nativeFreezeTest(long ms);

    public static native int nativeFreezeTick(long mainPongElapsed, boolean watching);

    public static native void nativeInit(String filesDir, String infoJson);

    public static native void nativeLog(String lvl, String kind, String msg);

    public static native String nativeLogTail(int lines);

    public static native void nativePanicTest();

    public static native boolean nativePong(String pingId, long pingTime, String healthJson);

    public static native boolean nativeStart(String tokenOrEmpty, String healthJson);

    public static native void nativeToken(String tokenOrEmpty, String healthJson);

    public static void onStart(Context ctx) {
        // The application context is captured so the thread does not keep an Activity alive.
        Context app = ctx.getApplicationContext();
        new Thread(() -> startReport(app), "push-start").start();
    }

    public static void setForeground(boolean open) {
        try { nativeForeground(open); } catch (Throwable ignored) {}
    }
}
