package hu.belvator.rustproba;

import android.content.Intent;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.widget.Toolbar$Api33Impl$$ExternalSyntheticLambda0;

public abstract class EvrGatt$$ExternalSyntheticApiModelOutline0 {
    /**
     * Typed getParcelableExtra and OnBackInvokedDispatcher exist only from API 33, so callers must
     * check the version first.
     */
    public static Object m(Intent intent) {
        return intent.getParcelableExtra("android.intent.extra.INTENT", Intent.class);
    }

    public static void m(OnBackInvokedDispatcher onBackInvokedDispatcher, Toolbar$Api33Impl$$ExternalSyntheticLambda0 callback) {
        // 1000000 is the overlay priority, ahead of default callbacks.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(1000000, callback);
    }

    public static void m(OnBackInvokedDispatcher onBackInvokedDispatcher, ReceiverWebActivity$$ExternalSyntheticLambda2 callback) {
        // Priority 0 is the default.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(0, callback);
    }

    public static Object m$1(Intent intent) {
        return intent.getParcelableExtra("hu.belvator.rustproba.RELAUNCH", Intent.class);
    }
}
