package hu.belvator.rustproba;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

/** Egy szolgáltatás zárai: részleges ébrenléti zár, kérésre Wi-Fi-zár is (mint a GnssService-é). */
final class Locks {
    private final PowerManager.WakeLock wakeLock;
    private final WifiManager.WifiLock wifiLock;

    private Locks(PowerManager.WakeLock wakeLock, WifiManager.WifiLock wifiLock) {
        this.wakeLock = wakeLock;
        this.wifiLock = wifiLock;
    }

    /** Takes the locks; a Wi-Fi lock that can't be made stays null, the wake lock is taken anyway. */
    static Locks acquire(Context ctx, String tag, boolean wifi) {
        PowerManager pm = ctx.getSystemService(PowerManager.class);
        PowerManager.WakeLock wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        // Not reference counted, so the single release() frees it; the 12 h ceiling as GnssService.
        wake.setReferenceCounted(false);
        wake.acquire(12 * 60 * 60 * 1000L);
        WifiManager.WifiLock wl = null;
        if (wifi) {
            try {
                WifiManager wm = (WifiManager) ctx.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, tag);
                wl.setReferenceCounted(false);
                wl.acquire();
            } catch (Exception ignored) {
                wl = null;
            }
        }
        return new Locks(wake, wl);
    }

    void release() {
        if (wakeLock.isHeld()) wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    }
}
