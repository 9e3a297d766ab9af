package hu.belvator.rustproba;

import android.accessibilityservice.AccessibilityService;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

/** A PTT-gomb kisegítő szolgáltatása: a billentyűket a Ptt-nek adja, így a tanult gomb háttérben is működik. */
public class PttAccessibilityService extends AccessibilityService {
    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        return Ptt.handleKey(this, event, true);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
