/*
 * Static helpers that call two platform methods available only from API level 33: the class-typed
 * getParcelableExtra for two extra keys, and registerOnBackInvokedCallback at overlay or default
 * priority for two callback types.
 */
package hu.belvator.rustproba;

import android.content.Intent;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.widget.Toolbar$Api33Impl$$ExternalSyntheticLambda0;

public abstract class EvrGatt$$ExternalSyntheticApiModelOutline0 {
    public static Object m(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    public static void m(OnBackInvokedDispatcher onBackInvokedDispatcher, Toolbar$Api33Impl$$ExternalSyntheticLambda0 callback) {
        // The overlay priority runs ahead of default callbacks.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
    }

    /**
     * Default priority, so overlay callbacks registered through the other overload run first.
     */
    public static void m(OnBackInvokedDispatcher onBackInvokedDispatcher, ReceiverWebActivity$$ExternalSyntheticLambda2 callback) {
        onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    /**
     * Returns null when the intent carries no relaunch extra.
     */
    public static Object m$1(Intent intent) {
        return intent.getParcelableExtra("hu.belvator.rustproba.RELAUNCH", Intent.class);
    }
}
