/*
 * Runs OutboxJob, NetWatch and PushNative against a files directory laid out as the core reads it.
 * Each test journals lines into evr/ble-raw/seg-00000001.jsonl and puts a login cookie in
 * session.json. It then calls onStartJob directly and waits for the outbox-job thread, reading
 * ShadowJobService's finished and reschedule flags. After that it checks pending jobs,
 * notifications, outbox/hub.jsonl and the counts in app-status.json. setUp resets the network to
 * validated and unmetered before every test.
 */
package hu.belvator.rustproba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/** The offline outbox (OutboxJob) with the stand-in core's queue, and NetWatch. */
@RunWith(RobolectricTestRunner.class)
public class OutboxTest {
    /**
     * A journal line of kind n, counted both as a shot and as pending; the kind r line in the
     * first test counts only as pending.
     */
    private static final String SHOT = "{\"k\":\"n\",\"t\":1,\"h\":\"0102\"}";
    private Application app;
    private JobScheduler js;
    private NotificationManager nm;
    private File raw;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        js = app.getSystemService(JobScheduler.class);
        nm = app.getSystemService(NotificationManager.class);
        raw = new File(app.getFilesDir(), "evr/ble-raw");
        raw.mkdirs();
        // Initialises the core for each test; the test without the core clears PushNative's inited
        // flag so its job meets the throwing nativeInit.
        PushNative.ensure(app);
        net(true, true);
    }

    /**
     * The capabilities always include INTERNET; validated and not-metered are added only on
     * request.
     */
    private static NetworkCapabilities caps(boolean validated, boolean unmetered) {
        NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
        shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        if (unmetered) shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        return c;
    }

    /** The default network as NetWatch tells it to the core at start. */
    private void net(boolean validated, boolean unmetered) {
        // Stopping first means the restart registers afresh and reports the capabilities set in
        // between.
        NetWatch.stop(app);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps(validated, unmetered));
        NetWatch.start(app);
    }

    private void journal(String... lines) throws Exception {
        // Appends the lines plus a final newline to a single segment file, creating it on first
        // use, so several calls in one test add to the same journal.
        Files.write(new File(raw, "seg-00000001.jsonl").toPath(),
                (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(app.getFilesDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Marks this process as cached, so OutboxJob sees the app in the background; in the foreground
     * the upload job skips its run and asks to be retried.
     */
    private void background() {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.pid = android.os.Process.myPid();
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(p));
    }

    private OutboxJob start(int id) {
        // Only the job id is real in these JobParameters; every other argument is null, zero or
        // false.
        OutboxJob job = Robolectric.buildService(OutboxJob.class).create().get();
        // onStartJob must return true, which means the work goes on after it returns.
        assertTrue(job.onStartJob(new JobParameters(null, null, id, null, null, null, 0, false, false, false,
                null, null, null)));
        return job;
    }

    /** Waits for the job's worker thread, then answers whether the job asked for a reschedule. */
    private static boolean finish(OutboxJob job) throws Exception {
        // Joins each thread named outbox-job, waiting up to ten seconds for each.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if ("outbox-job".equals(t.getName())) t.join(10_000);
        ShadowJobService s = shadowOf(job);
        // jobFinished must have been called before the reschedule flag means anything.
        assertTrue(s.getIsJobFinished());
        return s.getIsRescheduleNeeded();
    }

    private EvrKeepLogic.AppStatus appStatus() throws Exception {
        return EvrKeepLogic.parseAppStatus(new String(Files.readAllBytes(
                new File(raw, "app-status.json").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void kickIngestSchedulesIngestWhichSchedulesUploads() throws Exception {
        journal(SHOT, SHOT, "{\"k\":\"r\",\"t\":2}");
        OutboxJob.kickIngest(app);
        assertNotNull(js.getPendingJob(OutboxJob.JOB_INGEST));
        long before = System.currentTimeMillis();
        // The ingest job finishes without a reschedule and leaves an upload job and a periodic job
        // pending.
        assertFalse(finish(start(OutboxJob.JOB_INGEST)));
        assertNotNull(js.getPendingJob(OutboxJob.JOB_NET));
        assertTrue(js.getPendingJob(OutboxJob.JOB_PERIODIC).isPeriodic());
        EvrKeepLogic.AppStatus st = appStatus();
        assertEquals(2, st.shots);
        // Two kind-n lines give two shots, and all three lines count as pending.
        assertEquals(3, st.pending);
        // For this freshly written status, waiting reports false when given the time taken before
        // the run.
        assertFalse(EvrKeepLogic.waiting(before, st));
    }

    @Test
    public void uploadJobNotifiesLostModuleThenSendsAndDrains() throws Exception {
        journal(SHOT, SHOT);
        OutboxJob.kick(app, 2);
        // In the foreground the app sends itself: skipped, retried.
        assertTrue(finish(start(OutboxJob.JOB_NET)));
        assertEquals(0, nm.getActiveNotifications().length);
        background();
        // No "hub" cookie in session.json: the core keeps the queue and asks for a login.
        write("session.json", "{\"hub\":\"\"}");
        assertFalse(finish(start(OutboxJob.JOB_NET)));
        // The id is the hash of the module name with the sign bit masked off: "hub".hashCode() is
        // 104·961 + 117·31 + 98 = 103669, which the mask leaves unchanged.
        Notification auth = shadowOf(nm).getNotification("belvator-outbox-auth", "hub".hashCode() & 0x7fffffff);
        assertEquals("Feltöltésre vár: 2 művelet", auth.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the login notification opens LoginActivity.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(auth.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, nm.getActiveNotifications().length);
        // The periodic job stays scheduled while items are still queued.
        assertNotNull(js.getPendingJob(OutboxJob.JOB_PERIODIC));
        // Logged in again, with a torn-then-completed line: two sent, one refused, queue drained.
        write("session.json", "{\"hub\":\"hub_session=1\"}");
        journal("{\"k\":\"n\",\"t\"");
        assertFalse(finish(start(OutboxJob.JOB_NET)));
        assertNull(shadowOf(nm).getNotification("belvator-outbox-auth", "hub".hashCode() & 0x7fffffff));
        // The summary notification under id 381184 reports the sent and refused counts of this
        // run.
        assertEquals("2 elem elküldve, 1 nem sikerült – nézd meg az appban",
                shadowOf(nm).getNotification(381184).extras.getString(Notification.EXTRA_TEXT));
        // hub.jsonl holds one line for each sent item, here two.
        assertEquals(2, Files.readAllLines(new File(app.getFilesDir(), "outbox/hub.jsonl").toPath()).size());
        // Once the queue is drained the periodic job is cancelled.
        assertNull(js.getPendingJob(OutboxJob.JOB_PERIODIC));
        assertEquals(0, appStatus().pending);
    }

    @Test
    public void stopJobCancelsTheCoreRunAndReschedules() throws Exception {
        // Forty items make the core's run long enough to be stopped partway.
        for (int i = 0; i < 40; i++) journal(SHOT);
        write("session.json", "{\"hub\":\"hub_session=1\"}");
        background();
        OutboxJob.kick(app, 40);
        OutboxJob job = start(OutboxJob.JOB_NET);
        File sent = new File(app.getFilesDir(), "outbox/hub.jsonl");
        // Polls up to 2000 times at 5 ms, about ten seconds, until the first item reaches
        // hub.jsonl.
        for (int i = 0; i < 2000 && sent.length() == 0; i++) Thread.sleep(5);   // the core's run is going
        // onStopJob returns true to ask for a reschedule.
        assertTrue(job.onStopJob(null));
        assertTrue(finish(job));
        assertTrue(appStatus().pending > 0);   // returned early
        // Items still pending plus items sent always make forty, so stopping neither loses nor
        // duplicates any.
        assertEquals(40, appStatus().pending + Files.readAllLines(sent.toPath()).size());
        assertNotNull(js.getPendingJob(OutboxJob.JOB_PERIODIC));
    }

    /** The core's library does not load. */
    @Implements(PushNative.class)
    public static class NoCore {
        @Implementation
        protected static void nativeInit(String filesDir, String infoJson) {
            // Throws as a library that fails to load would.
            throw new UnsatisfiedLinkError("libbelvator_rustproba");
        }
    }

    @Test
    @Config(shadows = NoCore.class)
    public void uploadJobWithoutTheCoreKeepsThePeriodicJob() throws Exception {
        // Clears PushNative's static inited flag so the job's initialisation reaches the throwing
        // nativeInit.
        ReflectionHelpers.setStaticField(PushNative.class, "inited", false);
        OutboxJob.kick(app, 1);
        // With no core the job finishes without a reschedule, but the periodic job is kept for a
        // later try.
        assertFalse(finish(start(OutboxJob.JOB_PERIODIC)));
        assertNotNull(js.getPendingJob(OutboxJob.JOB_PERIODIC));
    }

    @Test
    public void forgetCancelsUploadJobsAndNotifications() throws Exception {
        OutboxJob.kick(app, 1);
        // One summary notification and one login notification for the module that lost its
        // session.
        OutboxJob.notifyUser(app, new JSONObject(
                "{\"sent\":1,\"left\":1,\"authLost\":[{\"module\":\"hub\",\"left\":1}]}"));
        assertEquals(2, nm.getActiveNotifications().length);
        // forget removes both notifications and both pending upload jobs.
        OutboxJob.forget(app);
        assertEquals(0, nm.getActiveNotifications().length);
        assertNull(js.getPendingJob(OutboxJob.JOB_NET));
        assertNull(js.getPendingJob(OutboxJob.JOB_PERIODIC));
    }

    @Test
    public void netWatchTellsTheCoreAndAnswersOnlineAndHeavy() throws Exception {
        journal(SHOT);
        write("session.json", "{\"hub\":\"hub_session=1\"}");
        background();
        net(false, true);
        // A network that is not validated counts as offline.
        assertFalse(NetWatch.onlineNow(app));
        // Offline in the core: nothing leaves, retried.
        assertTrue(finish(start(OutboxJob.JOB_NET)));
        assertEquals(1, appStatus().pending);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Each registered callback is told the network is now validated but metered, which is
        // enough for the upload to go out.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks())
            cb.onCapabilitiesChanged(cm.getActiveNetwork(), caps(true, false));
        assertFalse(finish(start(OutboxJob.JOB_NET)));
        assertEquals(0, appStatus().pending);

        net(true, true);
        assertTrue(NetWatch.onlineNow(app));
        // heavyOk needs the device on power and an unmetered network; this check fails on battery
        // alone.
        assertFalse(NetWatch.heavyOk(app));   // on battery
        // A sticky battery broadcast with AC plugged is what heavyOk then reads as charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        assertTrue(NetWatch.heavyOk(app));
        net(true, false);
        assertFalse(NetWatch.heavyOk(app));   // metered
        // Unregisters NetWatch's callbacks so they do not outlive the test.
        NetWatch.stop(app);
    }
}
