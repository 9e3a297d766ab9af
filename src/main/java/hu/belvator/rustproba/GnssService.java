/*
 * Runs a foreground service for as long as the native GNSS connection reports a status. Each start
 * command first calls startForeground, then checks nativeStatus: with no status it shuts down,
 * otherwise it takes a partial wake lock and, if asked, a Wi-Fi lock, and starts a 2-second tick.
 * The tick keeps the notification text in step with the native status and stops the service once
 * that status disappears. The notification's button and stop() both come back through
 * onStartCommand as actions.
 */
package hu.belvator.rustproba;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/**
 * Előtérszolgáltatás, amely a natív GNSS-kapcsolat idejére él: értesítésben tükrözi az
 * állapotát, és tartja a wake lockot, illetve szükség esetén a Wi-Fi lockot.
 */
public class GnssService extends Service {
    /** Az értesítés „Bontás” gombja: bontja a natív kapcsolatot. */
    static final String ACTION_DISCONNECT = "hu.belvator.rustproba.gnss.DISCONNECT";
    /** Leállítja a szolgáltatást, ha nincs élő kapcsolat. */
    static final String ACTION_STOP = "hu.belvator.rustproba.gnss.STOP";
    private static final String CHANNEL = "gnss";
    private static final int NOTIFICATION_ID = 31;
    private static final long TICK_MS = 2000;
    private static final String EXTRA_WIFI = "wifi";
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private boolean ticking;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every TICK_MS only while a status exists, so the loop ends by itself when the
     * connection drops; the ticking flag keeps it from being posted twice.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            JSONObject s = status();
            if (s == null) { // no live connection any more; shut down
                finish();
                return;
            }
            NotificationManager nm = getSystemService(NotificationManager.class);
            // A failed notify is dropped so the polling loop keeps running.
            try { nm.notify(NOTIFICATION_ID, notification(s)); } catch (Exception nie) { }
            handler.postDelayed(this, TICK_MS);
        }
    };

    /** Idempotens IMPORTANCE_LOW csatorna-létrehozás. */
    public static void ensureChannel(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Creates the channel only when it is missing, so repeated calls leave an existing channel
        // and its user settings alone.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "GNSS-vevő", NotificationManager.IMPORTANCE_LOW));
        }
    }

    /** Az élő GNSS-kapcsolat állapota JNI-n át; null, ha nincs kapcsolat. */
    private JSONObject status() {
        try {
            String s = nativeStatus();
            // Any failure, including bad JSON or a native call that throws, counts as no
            // connection, so callers only need to test for null.
            return (s == null || s.isEmpty()) ? null : new JSONObject(s);
        } catch (Throwable t) { return null; }
    }

    private void finish() {
        handler.removeCallbacksAndMessages(null);
        // Clears the flag so a later start command can post the tick again after the callbacks
        // were removed.
        ticking = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private Notification notification(JSONObject s) {
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes 0 and 1 keep this open-app intent and the disconnect intent as two
        // separate PendingIntents.
        PendingIntent tap = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent bontas = new Intent(this, GnssService.class).setAction(ACTION_DISCONNECT);
        PendingIntent bontasPI = PendingIntent.getService(this, 1, bontas,
                PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(s == null ? "GNSS-vevő" : s.optString("title", "GNSS-vevő csatlakoztatva"))
                .setContentText(s == null ? "Csatlakozás…" : s.optString("text"))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(tap)
                .addAction(0, "Bontás", bontasPI)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        return b.build();
    }

    /** Elindítja az előtérszolgáltatást; {@code viaWifi} esetén Wi-Fi lockot is tart. */
    public static void start(Context c, boolean viaWifi) {
        try {
            ContextCompat.startForegroundService(c,
                    new Intent(c, GnssService.class).putExtra(EXTRA_WIFI, viaWifi));
        } catch (Throwable t) {
            PushNative.log("w", "gnss", "indítás nem sikerült: " + t.getClass().getSimpleName());
        }
    }

    public static void stop(Context c) {
        try {
            // onStartCommand shuts the service down for this action only when no live status
            // exists; otherwise the command only refreshes the notification.
            c.startService(new Intent(c, GnssService.class).setAction(ACTION_STOP));
        } catch (Throwable ignored) { }
    }

    /** A natív könyvtárban megvalósított függvények. */
    public static native String nativeStatus();
    public static native void nativeDisconnect();

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public void onDestroy() {
        ProcessWork.fgEnd(this);
        handler.removeCallbacksAndMessages(null);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        wifiLock = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ProcessWork.fgStart(this);
        String action = intent == null ? null : intent.getAction();
        if (ACTION_DISCONNECT.equals(action)) {
            try { nativeDisconnect(); } catch (Throwable ignored) {}
            finish();
            return START_NOT_STICKY;
        }
        // With a live connection, STOP falls through to the normal path, so the service keeps
        // running.
        if (ACTION_STOP.equals(action) && status() == null) {
            finish();
            return START_NOT_STICKY;
        }
        ensureChannel(this);
        JSONObject s = status();
        try {
            // Runs before the null-status check because a service launched with
            // startForegroundService must call startForeground, even if it then stops at once.
            startForeground(NOTIFICATION_ID, notification(s), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } catch (Exception e) {
            PushNative.log("w", "gnss", "előtérszolgáltatás nem indítható: " + e.getClass().getSimpleName());
            stopSelf();
            return START_NOT_STICKY;
        }
        if (s == null) { finish(); return START_NOT_STICKY; }
        if (wakeLock == null) {
            PowerManager pm = getSystemService(PowerManager.class);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "belvator:gnss");
            // Not reference counted, so the single release in onDestroy frees it however many
            // times it was taken; the timeout is 12 × 60 × 60 × 1000 = 43,200,000 ms.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(12 * 60 * 60 * 1000L); // biztonsági plafon
        }
        // Taken when either the start intent or the native status asks for Wi-Fi, and only once;
        // if creating or acquiring it throws, the field stays null and a later start tries again.
        if (((intent != null && intent.getBooleanExtra(EXTRA_WIFI, false)) || s.optBoolean("wifi"))
                && wifiLock == null) {
            try {
                WifiManager wm = (WifiManager) getApplicationContext()
                        .getSystemService(WIFI_SERVICE);
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "belvator:gnss");
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            } catch (Exception ignored) {
                wifiLock = null;
            }
        }
        if (!ticking) {
            ticking = true;
            handler.postDelayed(tick, TICK_MS);
        }
        // The system will not recreate the service after a kill, because the connection state
        // lives in native code and is not restored by a plain restart.
        return START_NOT_STICKY;
    }
}
