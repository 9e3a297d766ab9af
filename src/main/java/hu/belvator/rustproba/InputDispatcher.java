package hu.belvator.rustproba;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

/**
 * A távsegítség kisegítő szolgáltatása (xml/support_accessibility): elfogadott távsegítség idején
 * ezen át vezérelheti a rendszergazda a telefont. Eseményekre nem figyel.
 */
public class InputDispatcher extends AccessibilityService {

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

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
