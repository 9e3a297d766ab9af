/*
 * Background jobs for the native outbox. JOB_INGEST runs ingest, which processes the raw EVR
 * buffer with nativeIngest and calls kick when uploads are pending. kick schedules the one-shot
 * JOB_NET and the JOB_PERIODIC upload jobs, or cancels both when nothing is pending. Those jobs
 * call run, which ingests, counts pending items, steps aside while the app is in the foreground,
 * and otherwise calls nativeRun with an 8-minute budget, then turns its JSON report into
 * notifications. onStartJob does the work on its own thread between ProcessWork.jobStart and
 * jobEnd, reports the retry flag through jobFinished, and cancels the periodic job once the queue
 * is known to be empty.
 */
package hu.belvator.rustproba;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class OutboxJob extends JobService {

    private static final String TAG = "belvator-rs";
    /**
     * Notification tag that marks the per-module sign-in notifications, so cancelAuthExcept can
     * find them apart from the untagged summary.
     */
    private static final String TAG_AUTH = "belvator-outbox-auth";
    static final int JOB_NET = 380929;
    static final int JOB_PERIODIC = 380930;

    private static final String CH_AUTH = "belvator_outbox_auth";

    private static final String CH_DONE = "belvator_outbox_done";
    private static final int ID_DONE = 381184;

    /**
     * Creates each channel only when it is missing, so this can run before every notify.
     */
    private static void channels(NotificationManager nm) {
        if (nm.getNotificationChannel(CH_AUTH) == null)
            nm.createNotificationChannel(new NotificationChannel(CH_AUTH,
                    "Offline feltöltés – belépés", NotificationManager.IMPORTANCE_DEFAULT));
        if (nm.getNotificationChannel(CH_DONE) == null)
            nm.createNotificationChannel(new NotificationChannel(CH_DONE,
                    "Offline feltöltések", NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * A Rust jelentéséből értesítések: belépést kérő modulonként egy, plusz egy összesítő.
     */
    public static void notifyUser(Context ctx, JSONObject rep) {
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            channels(nm);

            // auth-lost: modulonkénti értesítés, tap → az app
            JSONArray auth = rep.optJSONArray("authLost");
            // Collects the ids posted for this report. Earlier sign-in notifications not in the
            // set are cancelled afterwards, so a report without authLost clears them all.
            Set<Integer> liveIds = new HashSet<>();
            if (auth != null)
                for (int i = 0; i < auth.length(); i++) {
                    JSONObject m = auth.getJSONObject(i);
                    String modName = m.optString("module");
                    String title = m.optString("title", modName);
                    // Masking the sign bit gives a non-negative id. For example, a hashCode of -5
                    // (0xFFFFFFFB) becomes 2147483643. The same module always maps to the same id,
                    // so its notification is replaced, and the id doubles as the PendingIntent
                    // request code.
                    int id = modName.hashCode() & 0x7fffffff;
                    liveIds.add(id);
                    nm.notify(TAG_AUTH, id, new Notification.Builder(ctx, CH_AUTH)
                            .setSmallIcon(R.drawable.ic_stat_notify)
                            .setContentTitle("Feltöltésre vár: " + m.optInt("left") + " művelet")
                            .setContentText("Lépj be a(z) " + title + " appba a feltöltéshez.")
                            .setAutoCancel(true)
                            .setContentIntent(openApp(ctx, id)).build());
                }
            cancelAuthExcept(nm, liveIds);

            // elintézett tételek + maradék: egyetlen összesítő értesítés
            int sent = rep.optInt("sent");
            int failed = rep.optInt("failed");
            int left = rep.optInt("left");
            // The summary appears only when something was sent or failed; items that are merely
            // waiting post nothing.
            if (sent + failed <= 0) return;
            // For example, sent=3, left=2, failed=1 builds "3 elem elküldve, 2 vár, 1 nem sikerült
            // – nézd meg az appban".
            StringBuilder sb = new StringBuilder();
            if (sent > 0) sb.append(sent).append(" elem elküldve");
            if (left > 0) sb.append(sb.length() > 0 ? ", " : "").append(left).append(" vár");
            if (failed > 0) sb.append(sb.length() > 0 ? ", " : "").append(failed)
                    .append(" nem sikerült – nézd meg az appban");
            // Fixed id with no tag, so each report replaces the previous summary.
            nm.notify(ID_DONE, new Notification.Builder(ctx, CH_DONE)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentTitle("Belvator: offline műveletek")
                    .setContentText(sb.toString())
                    .setAutoCancel(true)
                    .setContentIntent(openApp(ctx, ID_DONE)).build());
        } catch (Throwable t) { Log.w("outbox: értesítés: " + t.getClass().getSimpleName()); }
    }

    /** A belépést kérő értesítések közül a keep-ben nem szereplőket törli. */
    private static void cancelAuthExcept(NotificationManager nm, Set<Integer> keep) {
        try {
            // Only notifications carrying TAG_AUTH are considered; the summary under ID_DONE is
            // never touched here.
            for (StatusBarNotification sbn : nm.getActiveNotifications())
                if (TAG_AUTH.equals(sbn.getTag()) && !keep.contains(sbn.getId()))
                    nm.cancel(TAG_AUTH, sbn.getId());
        } catch (Throwable ignored) {}
    }

    private static PendingIntent openApp(Context ctx, int code) {
        // SINGLE_TOP reuses a LoginActivity already on top. A distinct request code per
        // notification keeps their PendingIntents separate.
        Intent i = new Intent(ctx, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(ctx, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Leállítja a feltöltő jobokat és eltünteti az értesítéseket. */
    public static void forget(Context ctx) {
        try {
            JobScheduler s = ctx.getSystemService(JobScheduler.class);
            // JOB_INGEST is left alone; only the two upload jobs are cancelled.
            if (s != null) { s.cancel(JOB_NET); s.cancel(JOB_PERIODIC); }
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.cancel(ID_DONE);
                cancelAuthExcept(nm, new HashSet<>());   // mindet törli
            }
        } catch (Throwable t) { Log.w("outbox: forget: " + t.getClass().getSimpleName()); }
    }

    static final int JOB_INGEST = 380931;

    /**
     * Az EVR nyers puffer feldolgozása; ha maradt feltöltendő, a feltöltő jobok ütemezése.
     * @return true, ha újra kell próbálni
     */
    private static boolean ingest(Context ctx) {
        // Returning true asks the scheduler to retry the ingest job with its backoff.
        if (!PushNative.ensure(ctx)) return true;
        String root = ctx.getFilesDir().getAbsolutePath();
        try {
            int done = nativeIngest(root);
            int left = nativePending(root);
            Log.i("outbox: EVR nyers-puffer feldolgozva (" + done + " esemény), feltöltésre vár " + left);
            // With nothing left, existing upload jobs are kept, not cancelled.
            if (left > 0) kick(ctx, left);
            return false;
        } catch (Throwable t) {
            Log.w("outbox: az EVR-feldolgozás hibázott: " + t.getClass().getSimpleName() + " " + t.getMessage());
            return true;
        }
    }

    /** Ütemezi az EVR-feldolgozó jobot, ha még nincs függőben. */
    public static void kickIngest(Context ctx) {
        try {
            JobScheduler s = ctx.getSystemService(JobScheduler.class);
            // A pending ingest job is not scheduled again. The 30-second override deadline makes
            // it run within that time even though it has no constraints.
            if (s == null || s.getPendingJob(JOB_INGEST) != null) return;
            s.schedule(new JobInfo.Builder(JOB_INGEST, new ComponentName(ctx, OutboxJob.class))
                .setMinimumLatency(1_000)
                .setOverrideDeadline(30_000)
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build());
        } catch (Throwable t) {
            android.util.Log.w(TAG, "outbox: az EVR-feldolgozás ütemezése nem sikerült: "
                + t.getClass().getSimpleName());
        }
    }

    /** Van várakozó tétel: egyszeri és periodikus feltöltő job netre várva; nincs: mindkettő törlése. */
    public static void kick(Context ctx, int pending) {
        try {
            JobScheduler s = ctx.getSystemService(JobScheduler.class);
            if (s == null) return;
            // Zero or a negative count cancels both upload jobs.
            if (pending <= 0) {
                s.cancel(JOB_NET);
                s.cancel(JOB_PERIODIC);
                return;
            }
            ComponentName svc = new ComponentName(ctx, OutboxJob.class);
            // Scheduling an existing id would replace the job and restart its delay, so repeated
            // kicks leave a pending job in place.
            if (s.getPendingJob(JOB_NET) == null)
                s.schedule(new JobInfo.Builder(JOB_NET, svc)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(2_000)
                    .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .setPersisted(true)
                    .build());
            if (s.getPendingJob(JOB_PERIODIC) == null)
                s.schedule(new JobInfo.Builder(JOB_PERIODIC, svc)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60_000, 5 * 60_000)
                    .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .setPersisted(true)
                    .build());
        } catch (Throwable t) { Log.w("outbox: az ütemezés nem sikerült: " + t.getClass().getSimpleName()); }
    }

    private static boolean appVisible(Context ctx) {
        try {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(info);
            // Smaller importance values mean more important, so this is true only in the
            // foreground or above. Errors count as not visible, so the background send goes ahead.
            return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        } catch (Throwable ignored) { return false; }
    }

    // Logcat és a natív napló egyszerre.
    public static final class Log {
        private Log() {}
        /**
         * Logcat is written first, and a failure in native logging is swallowed so it cannot break
         * the caller.
         */
        public static void i(String msg) { android.util.Log.i(TAG, msg); try { PushNative.log("i", "outbox", msg); } catch (Throwable ignored) {} }
        public static void w(String msg) { android.util.Log.w(TAG, msg); try { PushNative.log("w", "outbox", msg); } catch (Throwable ignored) {} }
    }

    private static native String nativeRun(String dir, long budgetMs);
    private static native void nativeCancel();
    private static native int nativeIngest(String dir);
    private static native int nativePending(String dir);

    @Override
    public boolean onStartJob(JobParameters p) {
        final Context ctx = getApplicationContext();
        // Paired with ProcessWork.jobEnd in the worker thread's finally block.
        ProcessWork.jobStart();
        final boolean ingestJob = p.getJobId() == JOB_INGEST;
        // A natív munka blokkol, ezért külön szálon fut.
        new Thread(() -> {
            boolean retry = false;
            boolean drained = false;
            try {
                // -1 until run() counts the queue: an upload job that never got that far (the
                // native library did not load) leaves the periodic job in place.
                int[] left = {-1};
                // Ingest jobs never set drained, so they never cancel the periodic job.
                if (ingestJob) {
                    retry = ingest(ctx);
                } else {
                    retry = run(ctx, left);
                    drained = left[0] == 0;
                }
            } catch (Throwable t) {
                Log.w("outbox: a munka hibával állt le: " + t.getClass().getSimpleName() + " " + t.getMessage());
                retry = true;
            } finally {
                ProcessWork.jobEnd();
                // In finally, so the job is always released. Passing true makes the scheduler
                // reschedule it using the job's backoff criteria.
                jobFinished(p, retry);
            }
            // Kiürült a sor, és nincs újrapróba: a periodikus job már nem kell.
            if (drained && !retry) {
                try {
                    ctx.getSystemService(JobScheduler.class).cancel(JOB_PERIODIC);
                } catch (Throwable ignored) {}
            }
        }, "outbox-job").start();
        // true keeps the job running until the thread calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters p) {
        try {
            // Asks the running native upload to stop; any error is ignored because the job is
            // being stopped anyway.
            nativeCancel();
        } catch (Throwable t) {
        }
        return true;   // újraütemezést kérünk
    }

    /**
     * @param leftOut a sorban maradt tételek száma
     * @return true, ha később újra kell próbálni
     */
    private static boolean run(Context ctx, int[] leftOut) {
        // Unlike ingest(), a missing native library here returns false, so no retry is requested;
        // leftOut stays unknown, so the periodic job stays.
        if (!PushNative.ensure(ctx)) return false;
        String root = ctx.getFilesDir().getAbsolutePath();
        try {
            // An ingest failure is only logged; the upload goes on with whatever is already
            // pending.
            nativeIngest(root);
        } catch (Throwable t) {
            Log.w("outbox: az EVR-feldolgozás hibázott: " + t.getClass().getSimpleName());
        }
        // Not wrapped in try, so an exception here reaches onStartJob's catch and becomes a retry.
        int pending = nativePending(root);
        leftOut[0] = pending;
        // An empty queue returns no retry with leftOut at 0, which lets onStartJob cancel the
        // periodic job.
        if (pending == 0) return false;
        if (appVisible(ctx)) {
            // Előtérben az app maga küld.
            Log.i("outbox: az app előtérben van, a háttérküldés kimarad (" + pending + " vár)");
            // Retrying while leftOut stays above zero keeps both the rescheduled job and the
            // periodic job alive until the app is in the background.
            return true;
        }
        // The budget is 480000 ms. A null result means no report and leads to a retry.
        String json = nativeRun(root, 8 * 60_000L);
        if (json == null) return true;
        try {
            JSONObject rep = new JSONObject(json);
            // The report's count replaces the earlier one. optInt gives 0 when "left" is missing,
            // which counts as drained.
            leftOut[0] = rep.optInt("left");
            Log.i("outbox: elküldve " + rep.optInt("sent") + ", elutasítva " + rep.optInt("failed") +
                ", vár " + rep.optInt("left") + (rep.optBoolean("retry") ? ", újrapróba" : ""));
            notifyUser(ctx, rep);
            // Either a retry or a busy flag in the report asks for another attempt.
            return rep.optBoolean("retry") || rep.optBoolean("busy");
        } catch (Throwable t) {
            Log.w("outbox: a Rust jelentése nem olvasható: " + t);
            // An unreadable report retries with leftOut still at the pre-run count, so the
            // periodic job stays.
            return true;
        }
    }
}
