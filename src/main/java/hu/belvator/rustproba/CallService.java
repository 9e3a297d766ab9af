/*
 * Keeps a foreground service alive during a call, with an ongoing notification whose
 * foreground-service type follows the camera state. camera(boolean) may be called from anywhere:
 * it stores the static cameraOn flag and calls refresh, which re-runs foreground() on the live
 * instance that onCreate sets and onDestroy clears. When the camera turns on, the refresh runs at
 * once on the caller's thread. When it turns off, the refresh is posted to the main looper after
 * OFF_DELAY_MS. onStartCommand posts the notification and takes the locks once per instance.
 */
package hu.belvator.rustproba;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/** Előtér-szolgáltatás hívás közben: értesítést tart fenn, és a kamera állapota szerint frissíti a típusát. */
public class CallService extends Service {
    private static final String TAG = "belvator-rs";
    private static final String CHANNEL = "call";
    private static final long OFF_DELAY_MS = 1500L;     // kamera levétel után ennyit várok

    private static volatile boolean cameraOn;
    private static volatile CallService instance;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Rechecks cameraOn when it runs, so it does nothing if the camera was turned back on during
     * the delay.
     */
    private static final Runnable OFF = () -> { if (!cameraOn) refresh(); };
    private Locks locks;

    // Kamera bekapcsolásakor azonnal frissít, levételekor csak OFF_DELAY_MS után.
    public static void camera(boolean on) {
        // Each call drops any pending OFF, so the delay counts from the latest switch-off: off at
        // 0 ms, on at 1000, off at 1200 gives one refresh at 2700.
        MAIN.removeCallbacks(OFF);
        cameraOn = on;
        if (on) refresh(); else MAIN.postDelayed(OFF, OFF_DELAY_MS);
    }

    private static void refresh() { if (instance != null) instance.foreground(); }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() { super.onCreate(); instance = this; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        ProcessWork.fgStart(this);
        foreground();
        // The null check means repeated start commands take the locks only once; onDestroy
        // releases them.
        if (locks == null) locks = Locks.acquire(this, "belvator:call", true);
        return START_NOT_STICKY;
    }

    private void foreground() {
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // The channel is created only when it is missing, on Android O and later; later calls
            // reuse it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "Hívás", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            PendingIntent open = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // The camera type is claimed only when cameraOn is set, the device runs API 30 (R) or
            // later, and FrameCamera.granted returns true.
            boolean withCamera = cameraOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && FrameCamera.granted(this);
            @SuppressWarnings("deprecation")
            Notification n = new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentTitle(withCamera ? "Hívás – kamera aktív" : "Hívás folyamatban")
                    .setContentText("Koppints a visszatéréshez")
                    .setOngoing(true)
                    .setContentIntent(open)
                    .build();
            // Media playback is always claimed; microphone is added only when
            // MainActivity.micGranted is true.
            int base = MainActivity.micGranted(this)
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            int type = withCamera ? base | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : base;
            // Using the same id on every call replaces the existing notification and updates the
            // service type in place. Any RuntimeException is caught and logged, so a refresh
            // cannot throw back into camera() or onStartCommand.
            startForeground(2, n, type);
        } catch (RuntimeException ex) { Log.w(TAG, "hívás-szolgáltatás: " + ex); }
    }

    @Override public void onDestroy() {
        ProcessWork.fgEnd(this);
        // The instance is cleared only if it is still this one, so a newer instance set by a later
        // onCreate is left in place.
        if (instance == this) instance = null;
        if (locks != null) locks.release();
        locks = null;
        super.onDestroy();
    }
}
