/*
 * Acts as the static bridge between native code and the Android screen-sharing components. request
 * stores the purpose, target box and frame rate in static volatile fields and launches
 * ScreenConsentActivity. setQuality, stop and stopByUser reach the running ScreenCaptureService
 * through its instance field. report passes state changes to nativeState and swallows its
 * failures. fit computes the output frame size for a source size and a target box.
 */
package hu.belvator.rustproba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.nio.ByteBuffer;

/** A natív réteg kapuja a képernyőmegosztáshoz. */
public final class ScreenCapture {

    private ScreenCapture() {}

    public static native void nativeState(String purpose, int state, int width, int height, String detail);
    public static native void nativeFrame(java.nio.ByteBuffer rgba, int width, int height, int rotation, long ptsUs);

    // A függő kérés adatai, amelyeket a hozzájárulás után a szolgáltatás vesz át.
    static volatile String pendingPurpose = "";
    static volatile boolean running;
    static volatile int pendingBoxW;
    static volatile int pendingBoxH;
    static volatile int pendingFps;

    /**
     * Values passed as the state argument of report and nativeState.
     */
    static final int STATE_STARTED = 1;
    static final int STATE_DENIED = 2;
    static final int STATE_STOPPED = 3;

    /**
     * Passes the activity as the context for request, which shares its return codes.
     */
    public static int start(Activity act, String purpose, int boxW, int boxH, int fps) {
        return request(act, purpose, boxW, boxH, fps);
    }

    /**
     * Stores the values as the pending settings and applies them at once if a service instance
     * exists.
     */
    public static void setQuality(int boxW, int boxH, int fps) {
        pendingBoxW = boxW; pendingBoxH = boxH; pendingFps = fps;
        ScreenCaptureService svc = ScreenCaptureService.instance;
        if (svc != null) svc.applyQuality(boxW, boxH, fps);
    }

    /**
     * Shuts the service down with no message and closes a consent screen that is still open. Any
     * Throwable is logged and swallowed, so callers never see an exception.
     */
    public static void stop() {
        try {
            ScreenCaptureService svc = ScreenCaptureService.instance;
            if (svc != null) svc.shutdown(false, "");
            Activity a = ScreenConsentActivity.current;
            if (a != null) a.finish();
        } catch (Throwable t) {
            PushNative.log("w", "kepernyo", "leállítás: " + t.getClass().getSimpleName());
        }
    }

    /** A felhasználó által kért leállítás, üzenettel. */
    public static void stopByUser() {
        try {
            ScreenCaptureService svc = ScreenCaptureService.instance;
            if (svc != null) svc.shutdown(true, "Leállítottad a képernyő megosztását.");
        } catch (Throwable t) {
            PushNative.log("w", "kepernyo", "felhasználói leállítás: "
                    + t.getClass().getSimpleName());
        }
    }

    /**
     * Uses getRealMetrics, so the size covers the whole physical display, including system bars.
     */
    public static DisplayMetrics realMetrics(Context ctx) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealMetrics(dm);
        return dm;
    }

    /** @return 0: a hozzájárulás-kérés elindult; 1: nem indítható. */
    public static int request(Context ctx, String purpose, int boxW, int boxH, int fps) {
        try {
            if (supported() == 0) return 1;
            // A null purpose is stored as an empty string, so pendingPurpose is never null.
            pendingPurpose = purpose != null ? purpose : "";
            pendingBoxW = boxW; pendingBoxH = boxH; pendingFps = fps;
            // NEW_TASK lets this start from any context, not only an activity.
            ctx.startActivity(new Intent(ctx, ScreenConsentActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION));
            return 0;
        } catch (Throwable t) {
            PushNative.log("w", "kepernyo", "megosztás-kérdés nem indítható: "
                    + t.getClass().getSimpleName());
            return 1;
        }
    }

    public static int supported() {
        return 1;
    }

    public static void report(String purpose, int state, int w, int h, String detail) {
        // A null detail is sent as an empty string, and any failure of the native call is ignored.
        try { nativeState(purpose, state, w, h, detail != null ? detail : ""); }
        catch (Throwable ignored) {}
    }

    // A forrásméretet a dobozba illeszti (fekvő/álló tájolás szerint), nagyítás nélkül, páros méretekre.
    public static int[] fit(int srcW, int srcH, int boxW, int boxH) {
        // A zero or negative source dimension yields {0, 0}.
        if (srcW <= 0 || srcH <= 0) return new int[]{0, 0};
        // A landscape source uses the box as given; a portrait or square source swaps it. For
        // example, source 1080x2400 with box 1280x720 gives tw=720 and th=1280. Then s=min(0.667,
        // 0.533, 1)=0.533, so the result is {576, 1280}. The 1.0 cap keeps small sources from
        // being scaled up.
        int tw = srcW > srcH ? boxW : boxH;
        int th = srcW > srcH ? boxH : boxW;
        double s = Math.min(Math.min((double) tw / srcW, (double) th / srcH), 1.0);
        return new int[]{even(srcW * s), even(srcH * s)};
    }

    /**
     * Rounds the value, raises it to at least 2, then truncates it down to an even number: 577.4
     * becomes 576, and 0.3 becomes 2.
     */
    private static int even(double v) { return Math.max((int) Math.round(v), 2) / 2 * 2; }
}
