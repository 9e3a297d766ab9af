package hu.belvator.rustproba;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process bookkeeping: the active job counter, the foreground-service check, and the foreground
 * reference counting (fgStart/fgEnd); keepProcess combines them.
 */
final class ProcessWork {

    /** Active job count; never goes below zero. */
    private static final AtomicInteger JOBS = new AtomicInteger();
    private static final FgTracker foregroundTracker = new FgTracker();

    private ProcessWork() {}

    public static int fgCount() { return foregroundTracker.count(); }

    public static void fgEnd(Object o) { foregroundTracker.end(o); }

    public static void fgStart(Object o) { foregroundTracker.start(o); }

    /**
     * Whether this process runs a foreground service, according to ActivityManager. Defensive: any
     * exception → false.
     */
    public static boolean foregroundService(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningServiceInfo s : am.getRunningServices(200)) {
                if (s.pid == pid && s.foreground) return true;
            }
        } catch (Throwable t) {
            Log.w("belvator-rs", "[kilépés] előtér-szolgáltatások lekérdezése sikertelen: ", t);
        }
        return false;
    }

    public static void jobEnd() { JOBS.updateAndGet(j -> Math.max(0, j - 1)); }

    public static void jobStart() { JOBS.incrementAndGet(); }

    public static int jobs() { return JOBS.get(); }

    /** Whether the process should be kept, from the job count, the foreground count and the foreground-service state. */
    public static boolean keepProcess(Context context) {
        return FgTracker.keep(jobs(), fgCount(), () -> foregroundService(context));
    }
}
