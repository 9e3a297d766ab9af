/*
 * Robolectric tests that call SyncNative's static entry points and check the effects in the
 * JobScheduler, NotificationManager, started-service and started-activity records, and
 * SharedPreferences. Before each test, setUp installs a fresh AndroidKeyStoreProvider and attaches
 * SyncNative to the application. Tests that need the fallback paths swap in the `background`
 * context, whose startForegroundService throws, so the code moves on to an expedited job and then
 * to a plain job. The helpers build job services tied to a chosen context, fake JobParameters,
 * find the run-now job, read notification text, and poll with a timeout for work that finishes on
 * other threads.
 */
package hu.belvator.rustproba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.security.Security;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Folder sync: schedule, job hand-off, service, alerts, secrets, login, folder pick, boot. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The request travels unchanged through intent and job extras, so assertions compare it
     * verbatim. Its pair "p1" is also what the progress notification text must start with.
     */
    private static final String REQ = "{\"pair\":\"p1\",\"reason\":\"kezi\",\"force\":true,\"resync\":false}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler js = app.getSystemService(JobScheduler.class);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /** The app in the background: Android 12+ refuses to start a foreground service from it. */
    private final Context background = new ContextWrapper(app) {
        // Returning the wrapper instead of the application means code that normalises to the
        // application context still reaches the throwing startForegroundService below, not the
        // real one, which would succeed.
        @Override public Context getApplicationContext() { return this; }
        @Override public ComponentName startForegroundService(Intent i) {
            throw new ForegroundServiceStartNotAllowedException("háttérből");
        }
    };

    @Before
    public void setUp() {
        // Security.addProvider does nothing when a provider with the same name is already
        // installed, so the old one is removed first to make this test's fresh instance the one in
        // use.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
        SyncNative.attach(app);
    }

    @Test
    public void applyScheduleIsAnIdempotentDeltaAndStopsAtAnError() {
        String doc = "{\"jobs\":[{\"slot\":0,\"key\":\"a\",\"pairId\":\"p0\",\"intervalMin\":5},{\"slot\":3,"
            + "\"key\":\"b\",\"pairId\":\"p3\",\"intervalMin\":60,\"unmetered\":true,\"charging\":true}],\"content\":true}";
        SyncNative.applySchedule(doc);
        // Pair jobs get the id JOB_PAIR plus their slot, so slot 0 is JOB_PAIR and slot 3 is
        // JOB_PAIR + 3.
        JobInfo hub = js.getPendingJob(SyncNative.JOB_HUB), p0 = js.getPendingJob(SyncNative.JOB_PAIR),
            p3 = js.getPendingJob(SyncNative.JOB_PAIR + 3), content = js.getPendingJob(SyncNative.JOB_CONTENT);
        // Four jobs: the hub job, which is scheduled even though the document does not list it,
        // the two pair jobs, and the content job.
        assertEquals(4, js.getAllPendingJobs().size());
        assertEquals(6 * 3_600_000L, hub.getIntervalMillis());
        assertTrue(hub.isPersisted());
        // The requested 5 minutes is expected to come back as 15, the floor for periodic jobs.
        assertEquals(15 * 60_000L, p0.getIntervalMillis());
        assertTrue(p0.getExtras().getString("req").contains("\"pair\":\"p0\""));
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, p3.getNetworkType());
        assertTrue(p3.isRequireCharging());
        assertEquals(3, content.getTriggerContentUris().length);

        SyncNative.applySchedule(doc); // unchanged: the same jobs keep their timers
        // assertSame shows that an unchanged document leaves the very same pending JobInfo
        // objects, so nothing was rescheduled and no timer was reset.
        assertSame(hub, js.getPendingJob(SyncNative.JOB_HUB));
        assertSame(p0, js.getPendingJob(SyncNative.JOB_PAIR));
        assertSame(p3, js.getPendingJob(SyncNative.JOB_PAIR + 3));
        assertSame(content, js.getPendingJob(SyncNative.JOB_CONTENT));

        // A document without slot 3 and without "content" cancels those two jobs. Slot 0's changed
        // key and 30-minute interval (above the floor) replace its job, and the hub job is left
        // alone.
        SyncNative.applySchedule("{\"jobs\":[{\"slot\":0,\"key\":\"a2\",\"pairId\":\"p0\",\"intervalMin\":30}]}");
        assertEquals(30 * 60_000L, js.getPendingJob(SyncNative.JOB_PAIR).getIntervalMillis());
        assertNull(js.getPendingJob(SyncNative.JOB_PAIR + 3));
        assertNull(js.getPendingJob(SyncNative.JOB_CONTENT));
        assertSame(hub, js.getPendingJob(SyncNative.JOB_HUB));

        // slot 6 lacks its fields: slot 5 before it stays, nothing after it is applied
        SyncNative.applySchedule("{\"jobs\":[{\"slot\":5,\"key\":\"c\",\"pairId\":\"p5\",\"intervalMin\":20},"
            + "{\"slot\":6}],\"content\":true}");
        // Input that is not JSON changes nothing.
        SyncNative.applySchedule("nem json");
        assertNotNull(js.getPendingJob(SyncNative.JOB_PAIR + 5));
        assertNotNull(js.getPendingJob(SyncNative.JOB_PAIR));
        assertNull(js.getPendingJob(SyncNative.JOB_CONTENT));
        // Three jobs: hub, slot 0 and slot 5. The error at slot 6 stopped processing before slot
        // 0, which the document does not list, was removed, and before "content":true was applied.
        assertEquals(3, js.getAllPendingJobs().size());
    }

    @Test
    public void scheduledJobGoesToTheServiceElseExpeditedElseRunsItself() throws Exception {
        PersistableBundle ex = new PersistableBundle();
        ex.putString("req", REQ);
        // Content-trigger jobs fire once, so the job must arm itself again. Cancelling here makes
        // the await below prove that it did.
        js.cancel(SyncNative.JOB_CONTENT); // the content job fired, so it is no longer armed
        // With the app context the service can start, so the job hands the request off and returns
        // false because it has no work still running.
        assertFalse(job(app).onStartJob(params(SyncNative.JOB_CONTENT, ex, false)));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        assertEquals(REQ, started.getStringExtra("req"));
        // Re-arming happens off the calling thread, so the test polls for up to 3 seconds.
        await(() -> js.getPendingJob(SyncNative.JOB_CONTENT) != null, 3000); // re-armed

        // From the background the service start is refused, so the job schedules an expedited
        // run-now job instead.
        assertFalse(job(background).onStartJob(params(SyncNative.JOB_PAIR, ex, false)));
        JobInfo exp = nowJob();
        assertTrue(exp.isExpedited());
        assertTrue(exp.getExtras().getBoolean("viaExp"));
        assertEquals(REQ, exp.getExtras().getString("req"));

        SyncJobService self = job(background);
        // The expedited job, marked with viaExp, does the work itself and returns true because it
        // is still running.
        assertTrue(self.onStartJob(params(exp.getId(), exp.getExtras(), true)));
        await(() -> text(SyncNative.ID_RUN).startsWith("p1"), 2000); // the core's progress
        await(() -> shadowOf(self).getIsJobFinished(), 3000);
        assertFalse(shadowOf(self).getIsRescheduleNeeded());
        assertNull(shadowOf(nm).getNotification(SyncNative.ID_RUN));
    }

    @Test
    public void serviceShowsProgressAndStopsWhenDoneAndRunNowFallsBack() throws Exception {
        SyncNative.runNow(REQ);
        Intent in = shadowOf(app).getNextStartedService();
        assertEquals(REQ, in.getStringExtra("req"));
        SyncService svc = Robolectric.buildService(SyncService.class, in).create().startCommand(0, 1).get();
        // The service goes to the foreground with the progress notification ID_RUN.
        assertEquals(SyncNative.ID_RUN, shadowOf(svc).getLastForegroundNotificationId());
        await(() -> text(SyncNative.ID_RUN).startsWith("p1"), 2000);
        // The main looper is idled on each poll so that anything the service posts to the main
        // thread runs before the stop is checked.
        await(() -> { shadowOf(Looper.getMainLooper()).idle(); return shadowOf(svc).isStoppedBySelf(); }, 3000);
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertNull(shadowOf(nm).getNotification(SyncNative.ID_RUN));

        SyncNative.setContext(background); // the service can't start: an expedited job
        SyncNative.runNow(REQ);
        JobInfo exp = nowJob();
        assertTrue(exp.isExpedited());
        // Clearing the pending jobs makes nowJob find the plain job scheduled next, not the
        // earlier expedited one.
        js.cancelAll();
        shadowOf(js).failExpeditedJob(true); // refused too: a plain job
        SyncNative.runNow(REQ);
        assertFalse(nowJob().isExpedited());
        assertEquals(REQ, nowJob().getExtras().getString("req"));
    }

    @Test
    public void notifyUserPostsOneAlertPerKindThatOpensTheSyncPage() {
        // Alerts of one kind share one id, so the second "admin" alert replaces the first. admin,
        // upload and conflict land on ID_RUN + 1, + 2 and + 3, which gives 3 notifications from 4
        // calls.
        SyncNative.notifyUser("admin", "Mappaszinkron", "régi");
        SyncNative.notifyUser("admin", "Mappaszinkron", "új");
        SyncNative.notifyUser("upload", "Feltöltés", "sikertelen");
        SyncNative.notifyUser("conflict", "Ütközés", "két változat");
        assertEquals(3, shadowOf(nm).size());
        assertEquals("új", text(SyncNative.ID_RUN + 1));
        assertEquals("sikertelen", text(SyncNative.ID_RUN + 2));
        assertEquals("két változat", text(SyncNative.ID_RUN + 3));
        Notification n = shadowOf(nm).getNotification(SyncNative.ID_RUN + 1);
        assertEquals(SyncNative.CH_ALERT, n.getChannelId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
        // Tapping the alert opens LoginActivity with a url whose fragment is #mappaszinkron.
        assertTrue(open.getStringExtra("url").endsWith("#mappaszinkron"));
    }

    @Test
    public void secretsRoundTripAndAnUndecryptableValueGivesNull() {
        SyncNative.secretPut("nc", "jelszó-1");
        assertEquals("jelszó-1", SyncNative.secretGet("nc"));
        // Secrets are stored Base64-encoded without line wrapping in the "sync_secret"
        // preferences, under the secret's name.
        SharedPreferences sp = app.getSharedPreferences("sync_secret", Context.MODE_PRIVATE);
        byte[] raw = Base64.decode(sp.getString("nc", null), Base64.NO_WRAP);
        // Flipping one bit of the last stored byte makes the value undecryptable, and secretGet
        // reports that as null instead of throwing.
        raw[raw.length - 1] ^= 1;
        sp.edit().putString("nc", Base64.encodeToString(raw, Base64.NO_WRAP)).commit();
        assertNull(SyncNative.secretGet("nc"));
        // Storing again over a corrupt value works normally.
        SyncNative.secretPut("nc", "jelszó-2");
        assertEquals("jelszó-2", SyncNative.secretGet("nc"));
        SyncNative.secretDel("nc");
        assertNull(SyncNative.secretGet("nc"));
    }

    @Test
    public void openLoginShowsTheUrlAndCloseLoginClosesIt() {
        String url = "https://felho.example/login/v2/flow/abc";
        SyncNative.openLogin(url);
        Intent in = shadowOf(app).getNextStartedActivity();
        SyncLoginActivity a = Robolectric.buildActivity(SyncLoginActivity.class, in).setup().get();
        // The WebView is expected as the first child of the activity's content view.
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertFalse(a.isFinishing());
        SyncNative.closeLogin();
        // closeLogin's effect only shows after the main looper runs, so the test idles it before
        // checking isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());

        Intent plain = new Intent(app, SyncLoginActivity.class).putExtra("url", "http://felho.example/");
        // An http URL makes the activity finish during setup, so only the https flow URL gets
        // loaded.
        assertTrue(Robolectric.buildActivity(SyncLoginActivity.class, plain).setup().get().isFinishing());
    }

    @Test
    public void pickFolderOpensTheTreePickerAndTheChoiceReachesTheCore() {
        SyncNative.pickFolder();
        Intent in = shadowOf(app).getNextStartedActivity();
        SyncFolderActivity a = Robolectric.buildActivity(SyncFolderActivity.class, in).setup().get();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:DCIM");
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        assertTrue(a.isFinishing());
        // The chosen tree reaches the core as the provider authority and the tree document id
        // joined by a colon, here "com.android.externalstorage.documents:primary:DCIM".
        assertTrue(SyncNative.nativeRun(REQ, 7).contains(
            "\"folder\":\"com.android.externalstorage.documents:primary:DCIM\""));

        SyncFolderActivity b = Robolectric.buildActivity(SyncFolderActivity.class, in).setup().get();
        shadowOf(b).receiveResult(shadowOf(b).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(b.isFinishing());
        // A cancelled pick still finishes the activity and gives the core an empty folder.
        assertTrue(SyncNative.nativeRun(REQ, 8).contains("\"folder\":\"\""));
    }

    @Test
    public void bootReArmsTheContentJob() {
        SyncNative.applySchedule("{\"content\":true}");
        // Dropping every pending job stands in for the jobs lost across a reboot.
        js.cancelAll(); // after a reboot only persisted jobs are back
        // Clearing SyncNative's static app mimics a fresh process, so the boot receiver must
        // attach again before it can schedule.
        ReflectionHelpers.setStaticField(SyncNative.class, "app", null); // a fresh process
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(js.getPendingJob(SyncNative.JOB_CONTENT));
    }

    private static SyncJobService job(Context c) {
        // An anonymous subclass lets each test choose the context the job uses, and with it
        // whether starting the service succeeds.
        return new SyncJobService() {
            @Override public Context getApplicationContext() { return c; }
        };
    }

    private static JobParameters params(int id, PersistableBundle ex, boolean expedited) {
        // Only the job id, the extras and the expedited flag carry values. The rest are null, zero
        // or false.
        return new JobParameters(null, null, id, ex, null, null, 0, false, expedited, false, null, null, null);
    }

    private JobInfo nowJob() {
        // Run-now jobs use ids from JOB_NOW up to JOB_NOW + 999. The first one found is returned.
        for (JobInfo j : js.getAllPendingJobs())
            if (j.getId() >= SyncNative.JOB_NOW && j.getId() < SyncNative.JOB_NOW + 1000) return j;
        throw new AssertionError("no run-now job");
    }

    private String text(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        // A missing notification gives "" so that startsWith checks can run safely while polling.
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void await(BooleanSupplier done, long ms) throws InterruptedException {
        // Checks every 10 ms for up to ms milliseconds, then asserts once more, so a timeout fails
        // the test instead of returning quietly.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 10) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }
}
