/*
 * Tracks whether the default network has validated internet access and pushes that yes/no to
 * native code through nativeNet. start sends the current state from onlineNow first, then
 * registers a default-network callback that resends the state on each capability change or loss,
 * and stop unregisters it. The callback field cb is the only shared state: both methods hold the
 * class lock, and a non-null cb means a callback is registered. heavyOk is a separate check for an
 * unmetered, validated network while a charger is plugged in.
 */
package hu.belvator.rustproba;

/**
 * Az alapértelmezett hálózat figyelése: változáskor a natív oldal megtudja, van-e most net.
 */
final class NetWatch {
    /**
     * Non-null while a callback is registered, which makes it the started flag for start and stop.
     */
    private static android.net.ConnectivityManager.NetworkCallback cb;

    private NetWatch() {}

    /** Nem forgalomkorlátos, validált net és töltőre dugott telefon van-e. */
    public static boolean heavyOk(android.content.Context ctx) {
        try {
            android.net.ConnectivityManager cm = ctx.getSystemService(android.net.ConnectivityManager.class);
            android.net.NetworkCapabilities c = cm.getNetworkCapabilities(cm.getActiveNetwork());
            boolean validUnmetered = c != null
                && c.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                && c.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery intent without keeping a receiver registered.
            android.content.Intent battery = ctx.registerReceiver(null,
                new android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
            int plugged = battery == null ? 0 : battery.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0);
            // EXTRA_PLUGGED is non-zero for any charger type, so AC, USB and wireless all count;
            // any exception above gives false.
            return validUnmetered && plugged != 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static native void nativeNet(boolean online);

    /** Tényleg van-e most (validált) net; a callback induló értéke is ez. Hibánál true. */
    public static boolean onlineNow(android.content.Context ctx) {
        try {
            android.net.ConnectivityManager cm = ctx.getSystemService(android.net.ConnectivityManager.class);
            android.net.NetworkCapabilities c = cm.getNetworkCapabilities(cm.getActiveNetwork());
            // If there is no active network, c is null and the answer is false; only a thrown
            // exception reports online.
            return c != null
                && c.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && c.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Throwable ignored) {
            return true;
        }
    }

    public static synchronized void start(android.content.Context ctx) {
        // A second start while registered does nothing, so a callback is never registered twice.
        if (cb != null) return;
        // The application context is captured so the long-lived callback does not keep an Activity
        // alive.
        final android.content.Context app = ctx.getApplicationContext();
        try {
            // The native side gets a value right away, before any callback has fired.
            nativeNet(onlineNow(app));
            cb = new android.net.ConnectivityManager.NetworkCallback() {
                @Override public void onCapabilitiesChanged(android.net.Network n,
                        android.net.NetworkCapabilities c) {
                    // Uses the same INTERNET plus VALIDATED test as onlineNow, so both paths agree
                    // on what online means.
                    nativeNet(c.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && c.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                }

                @Override public void onLost(android.net.Network n) {
                    // Elveszett hálózat után újra lekérdezzük, van-e még net.
                    nativeNet(onlineNow(app));
                }
            };
            app.getSystemService(android.net.ConnectivityManager.class).registerDefaultNetworkCallback(cb);
        } catch (Throwable t) {
            // Clearing cb lets a later start try to register again.
            cb = null;
            PushNative.log("w", "offline", "a hálózatfigyelés nem indult: " + t);
        }
    }

    public static synchronized void stop(android.content.Context ctx) {
        if (cb == null) return;
        try {
            ctx.getApplicationContext().getSystemService(android.net.ConnectivityManager.class)
                .unregisterNetworkCallback(cb);
        } catch (Throwable ignored) {
        }
        // Cleared even if unregistering threw, so the next start registers afresh.
        cb = null;
    }
}
