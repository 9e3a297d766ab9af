package hu.belvator.rustproba;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Path;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityEvent;

/**
 * A távsegítség kisegítő szolgáltatása (xml/support_accessibility): elfogadott távsegítség idején
 * ezen át vezérelheti a rendszergazda a telefont. Eseményekre nem figyel.
 */
public class InputDispatcher extends AccessibilityService {

    /** The connected service, or null. */
    static volatile InputDispatcher instance;

    /** Whether the user enabled this service in the system's accessibility settings. */
    static boolean isEnabled(Context c) {
        try {
            String list = Settings.Secure.getString(c.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (list == null) return false;
            ComponentName cn = new ComponentName(c, InputDispatcher.class);
            for (String s : list.split(":")) {
                if (s.equalsIgnoreCase(cn.flattenToString()) || s.equalsIgnoreCase(cn.flattenToShortString())) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /** Tells the core whether remote input is available. */
    static void reportA11y(Context c) {
        SupportNative.nativeA11y(isEnabled(c));
    }

    /**
     * The administrator's input from the core: one stroke from (x1, y1) to (x2, y2) over
     * {@code durationMs}; a tap has the same start and end point. The outcome reaches the core
     * through {@link SupportNative#nativeResult}.
     *
     * @return false at once when the service is not connected or no support share is running
     */
    public static boolean gesture(int x1, int y1, int x2, int y2, long durationMs) {
        InputDispatcher svc = instance;
        if (svc == null || !ScreenCapture.running) return false;
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        GestureDescription g = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, Math.max(durationMs, 1)))
                .build();
        return svc.dispatchGesture(g, new GestureResultCallback() {
            @Override
            public void onCompleted(GestureDescription d) {
                SupportNative.nativeResult(true, "");
            }

            @Override
            public void onCancelled(GestureDescription d) {
                SupportNative.nativeResult(false, "A mozdulat megszakadt.");
            }
        }, null);
    }

    @Override
    protected void onServiceConnected() {
        instance = this;
        SupportNative.nativeControl(true);
        DisplayMetrics dm = ScreenCapture.realMetrics(this);
        SupportNative.nativeDisplay(dm.widthPixels, dm.heightPixels, dm.densityDpi);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        disconnect();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    private void disconnect() {
        if (instance != this) return;
        instance = null;
        SupportNative.nativeControl(false);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
