package hu.belvator.rustproba;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * "Mappaszinkron" — a szinkronfutás előtér-szolgáltatásban, saját szálon hívja a natív motort.
 */
public class SyncService extends Service {

    static final int ID_BASE = 0x70000000;

    /**
     * Counts worker threads still inside nativeRun. The service stops only when this count drops
     * to zero.
     */
    private static final AtomicInteger ACTIVE = new AtomicInteger();

    public static boolean isRunning() { return ACTIVE.get() > 0; }

    /** Előtér-szolgáltatásként indítja a szinkronfutást.
     * @return elindult-e a szolgáltatás (ha nem, a hívó ütemezett futásra esik vissza). */
    public static boolean start(Context ctx, String req) {
        try {
            // Starting from the background can throw on newer Android; false tells runNow to fall
            // back to jobs.
            ctx.startForegroundService(new Intent(ctx, SyncService.class).putExtra("req", req));
            return true;
        } catch (RuntimeException e) {
            Log.i("belvator-rs", "szinkron: az előtér-szolgáltatás háttérből nem indítható ("
                + e.getClass().getSimpleName() + ")");
            return false;
        }
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onDestroy() {
        ProcessWork.fgEnd(this);
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        ProcessWork.fgStart(this);
        String req = intent == null ? null : intent.getStringExtra("req");
        // This comes before the null check because, after startForegroundService, the service must
        // enter the foreground even when it has nothing to do.
        startForeground(SyncNative.ID_RUN, SyncNative.runningNotification(this, "Szinkronizálás…", 0, 0),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        if (req == null) { stopIfIdle(); return START_NOT_STICKY; } // nincs kérés: nincs teendő
        ACTIVE.incrementAndGet();
        // Distinct for each start; nativeCancel takes this seq.
        final int seq = ID_BASE + startId; // a natív futás azonosítója
        new Thread(() -> {
            try {
                SyncNative.attach(getApplicationContext());
                SyncNative.nativeRun(req, seq);
            } catch (Throwable t) {
                Log.w("belvator-rs", "szinkron: a munka hibával állt le: " + t.getClass().getSimpleName());
            } finally {
                // The idle check runs on the main thread, in order with onStartCommand, so a run
                // started meanwhile is counted before the check.
                if (ACTIVE.decrementAndGet() <= 0) new Handler(Looper.getMainLooper()).post(this::stopIfIdle);
            }
        }, "sync-fgs-" + startId).start();
        // Not sticky, so a killed run is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    private void stopIfIdle() {
        if (ACTIVE.get() > 0) return;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /** Android 15: az időkeret letelt — minden futás megszakítása és leállás. */
    @Override public void onTimeout(int startId, int fgsType) {
        // Cancels every native run, not only those started by this service.
        try { SyncNative.nativeCancelAll(); } catch (Throwable ignored) {}
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }
}
