package hu.belvator.rustproba;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

// PLACEHOLDER: replaced by the remote-support issue.
public class InputDispatcher extends AccessibilityService {
    static boolean isEnabled(Context c) {
        return false;
    }

    static void reportA11y(Context c) {
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
