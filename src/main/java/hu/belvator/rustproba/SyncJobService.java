package hu.belvator.rustproba;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * A mappaszinkron JobService-e: a munkát előtérszolgáltatásba vagy sürgős munkába adja tovább,
 * ha ez nem sikerül, maga futtatja.
 */
public class SyncJobService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        final int jobId = params.getJobId();
        // A missing "req" extra falls back to an empty JSON object.
        final String reqJson = params.getExtras().getString("req", "{}");
        final Context ctx = getApplicationContext();
        SyncNative.setContext(ctx);
        // Ha az előtérszolgáltatás elindul, a munka ott fut.
        if (SyncService.start(ctx, reqJson)) {
            // The job reports done at once. For the content job, content watching is re-armed
            // after 1 s on a separate thread.
            if (jobId == SyncNative.JOB_CONTENT) rearmLater(ctx);
            return false;
        }
        final boolean expedited = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && params.isExpeditedJob();
        // Nem sürgős futásnál előbb sürgős munkaként próbáljuk újraütemezni.
        if (!expedited && !params.getExtras().getBoolean("viaExp", false) && SyncNative.scheduleExpedited(reqJson)) {
            if (jobId == SyncNative.JOB_CONTENT) rearmLater(ctx);
            return false;
        }
        Log.i("belvator-rs", "szinkron: a munka a JobService-ben fut (időkorláttal), expedited=" + expedited);
        // Always paired with jobEnd() in the finally block below.
        ProcessWork.jobStart();
        new Thread(() -> {
            try {
                SyncNative.attach(ctx);
                SyncNative.nativeRun(reqJson, jobId);
            } catch (Throwable e) {
                Log.w("belvator-rs", "szinkron: a munka hibával állt le: " + e.getClass().getSimpleName());
            } finally {
                ProcessWork.jobEnd();
                // Passing false means no reschedule. Calling this in finally releases the job even
                // when the run fails.
                jobFinished(params, false);
                if (jobId == SyncNative.JOB_CONTENT) {
                    try {
                        Thread.sleep(500);
                        SyncNative.armContent(true);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }, "sync-job-" + jobId).start();
        // True keeps the job alive until the thread calls jobFinished.
        return true;
    }

    /** Kis késleltetés után újra élesíti a tartalomfigyelést. */
    private static void rearmLater(final Context ctx) {
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                SyncNative.attach(ctx);
                SyncNative.armContent(true);
            } catch (Throwable ignored) {
            }
        }, "sync-rearm").start();
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        try {
            SyncNative.nativeCancel(params.getJobId());
        } catch (Throwable ignored) {
        }
        // False means a stopped job is not rescheduled.
        return false;
    }
}
