/*
 * Connects the app to a native sync library, which attach loads once per process with
 * System.loadLibrary. The static application context is set by attach, setContext or BootReceiver,
 * and ctx() requires it before most methods here can run. Work is scheduled as JobScheduler jobs
 * for SyncJobService: one periodic hub job, one periodic job per pair slot, one media
 * content-trigger job, and run-now jobs. Progress and alerts go out as notifications on two
 * channels. Secrets are stored as Base64 AES-GCM ciphertext in private SharedPreferences, under a
 * key kept in AndroidKeyStore. hostInfo reports device and storage facts as JSON.
 */
package hu.belvator.rustproba;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Java-oldali híd a mappaszinkron natív motorjához: ütemezés, értesítések, titoktár. */
public final class SyncNative {

    private static final String TAG = "belvator-rs";
    /**
     * Shared by every static method through ctx(). It is volatile so that a context set on one
     * thread, such as a sync worker calling attach, is seen by the others.
     */
    private static volatile android.content.Context app;
    /**
     * Read and written only inside the synchronized attach, so loadLibrary runs once per process.
     */
    private static boolean loaded;
    /**
     * Low-importance channel for the ongoing run notification.
     */
    static final String CH_RUN = "belvator_sync";
    /**
     * Default-importance channel for the user alerts posted by notifyUser.
     */
    static final String CH_ALERT = "belvator_sync_alert";
    /**
     * SyncService's startForeground and progress() both use this one id, so progress updates
     * replace the foreground notification instead of adding a second one.
     */
    static final int ID_RUN = 0x5A100;

    private SyncNative() {}

    /**
     * secretPut is the only writer shown, and it stores only encrypt output, so values here are
     * ciphertext keyed by the caller's name.
     */
    private static SharedPreferences secrets(){return ctx().getSharedPreferences("sync_secret",android.content.Context.MODE_PRIVATE);}

    private static JobScheduler js() { return (JobScheduler) ctx().getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE); }
    /**
     * Returns at once below API 30, where this settings screen does not exist.
     * FLAG_ACTIVITY_NEW_TASK is needed because ctx() is an application context, not an activity.
     */
    public static void requestAllFiles() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        android.content.Context c = ctx();
        try {
            c.startActivity(new android.content.Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + c.getPackageName())).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            try { // tartalék: az általános beállítási oldal
                c.startActivity(new android.content.Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {}
        }
    }
    /**
     * Every job built here targets SyncJobService; the job id and the "req" extra tell the runs
     * apart.
     */
    private static ComponentName svc() { return new ComponentName(ctx(), SyncJobService.class); }
    /**
     * Any exception stops filling the object and is logged. The JSON built so far is still
     * returned, so callers may get a partial object or "{}".
     */
    public static String hostInfo() {
        android.content.Context c = ctx();
        org.json.JSONObject o = new org.json.JSONObject();
        try {
            // An empty string signals that the library is not present in the native library
            // directory.
            java.io.File lib = new java.io.File(c.getApplicationInfo().nativeLibraryDir, "librclone.so");
            o.put("rclone", lib.exists() ? lib.getAbsolutePath() : "");
            o.put("filesDir", c.getFilesDir().getAbsolutePath());
            java.io.File ext = c.getExternalFilesDir(null);
            o.put("extFilesDir", ext == null ? "" : ext.getAbsolutePath());
            o.put("cacheDir", c.getCacheDir().getAbsolutePath());
            o.put("storageRoot", android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
            // isExternalStorageManager exists only from API 30; below that the flag is reported as
            // true without checking.
            o.put("allFiles", Build.VERSION.SDK_INT < Build.VERSION_CODES.R || android.os.Environment.isExternalStorageManager());
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) c.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager is reported as unmetered (false).
            o.put("metered", cm != null && cm.isActiveNetworkMetered());
            android.os.BatteryManager bm = (android.os.BatteryManager) c.getSystemService(android.content.Context.BATTERY_SERVICE);
            o.put("charging", bm != null && bm.isCharging());
            String ver = "";
            // A failed version lookup is swallowed so that it does not abort the remaining fields.
            try { ver = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; } catch (Exception ignored) {}
            o.put("appVersion", ver == null ? "" : ver);
            o.put("model", android.os.Build.MODEL);
            o.put("manufacturer", android.os.Build.MANUFACTURER);
            o.put("package", c.getPackageName());
            o.put("debuggable", (c.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } catch (Exception e) {
            android.util.Log.w(TAG, "szinkron: hostInfo: " + e);
        }
        return o.toString();
    }
    public static void notifyUser(String kind, String title, String text) {
        android.content.Context c = ctx();
        channels(c);
        // "admin" maps to ID_ALERT_BASE+0, "upload" to +1, and any other kind (null included) to
        // +2. Each kind therefore keeps one alert, and a new alert of the same kind replaces the
        // old one.
        int id = ID_ALERT_BASE + ("admin".equals(kind) ? 0 : "upload".equals(kind) ? 1 : 2);
        android.app.Notification.Builder b = new android.app.Notification.Builder(c, CH_ALERT)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new android.app.Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true);
        // Without a launcher intent the alert is posted with no tap action.
        PendingIntent pi = openStatus(c);
        if (pi != null) b.setContentIntent(pi);
        try {
            // A SecurityException, for example when notification permission is denied, is only
            // logged, so native callers see no exception.
            c.getSystemService(NotificationManager.class).notify(id, b.build());
        } catch (SecurityException e) {
            android.util.Log.w(TAG, "szinkron: értesítés: " + e);
        }
    }
    /**
     * Returns null when the name is absent and also when decryption fails, because decrypt maps
     * every error to null.
     */
    public static String secretGet(String k){
        String v=secrets().getString(k,null);
        return v==null?null:decrypt(v);
    }

    public static void secretDel(String k){
        secrets().edit().remove(k).apply();
    }

    /** AES-GCM visszafejtés: a bemenet Base64(IV[12] + titkosított szöveg). Hibánál null. */
    public static String decrypt(String enc) {
        try {
            // The layout is a 12-byte IV followed by the ciphertext with a 16-byte tag. For
            // example, a 5-byte secret gives 12+5+16=33 bytes, which is 44 Base64 characters.
            // Input shorter than 12 bytes throws and yields null.
            byte[] raw = Base64.decode(enc, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the tag length in bits; the IV is read from raw[0..12).
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, raw, 0, 12));
            return new String(cipher.doFinal(raw, 12, raw.length - 12), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** AES-GCM titkosítás a keystore-kulccsal; kimenet: Base64(IV + titkosított szöveg). */
    public static String encrypt(String plain) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the keystore cipher generates a fresh random one for every call;
        // it is read back right after and stored in front of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = cipher.getIV();
        byte[] ct = cipher.doFinal(plain.getBytes("UTF-8"));
        // The concatenation matches the IV-then-ciphertext layout that decrypt splits at byte 12.
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** Az AndroidKeyStore AES-kulcsa; ha még nincs, létrehozza. */
    private static SecretKey key() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // A keystore must be loaded before lookups; AndroidKeyStore takes a null parameter here.
        ks.load(null);
        SecretKey k = (SecretKey) ks.getKey(ALIAS, null);
        if (k != null) return k;
        // Runs only when no key exists under ALIAS yet; later calls reuse the stored key, so
        // ciphertexts stay readable.
        KeyGenerator kg = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // The key is limited to GCM with no padding, matching the "AES/GCM/NoPadding"
        // transformation that encrypt and decrypt request.
        kg.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).build());
        return kg.generateKey();
    }

    public static void closeLogin(){
        android.content.Context c=ctx();
        // setPackage limits delivery to this app's own receivers.
        c.sendBroadcast(new Intent(ACTION_CLOSE_LOGIN)
            .setPackage(c.getPackageName()));
    }

    /**
     * NEW_TASK is required because the start comes from the application context; the url reaches
     * SyncLoginActivity as the "url" extra.
     */
    public static void openLogin(String url){
        android.content.Context c=ctx();
        c.startActivity(new Intent(c,SyncLoginActivity.class)
            .putExtra("url",url)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void pickFolder(){
        android.content.Context c=ctx();
        c.startActivity(new Intent(c,SyncFolderActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void folderPicked(String line, String sid){
        // Throwable is caught, which includes UnsatisfiedLinkError if the library is not loaded.
        // The picker result is then dropped, and only the error class is logged.
        try{ nativeFolderPicked(line,sid); }
        catch(Throwable t){ Log.w(TAG,"szinkron: a mappaválasztó eredménye elveszett: "+t.getClass().getSimpleName()); }
    }

    /**
     * Only stores the context; unlike attach it does not load the library or call nativeAttach.
     */
    public static void setContext(android.content.Context c) { app = c.getApplicationContext(); }
    private static final String ALIAS="gm_sync";
    /**
     * Shared by scheduleExpedited and runNow to spread run-now ids over JOB_NOW+0..999. The 1001st
     * call reuses JOB_NOW+0, and scheduling an id that is still pending replaces that job.
     */
    private static int nowSeq;
    static final String ACTION_CLOSE_LOGIN=
        "hu.belvator.rustproba.SYNC_CLOSE_LOGIN";
    private static final String OPEN_SYNC_URL = "https://app.sync.example/#mappaszinkron";

    /** Megnyitja a "Mappaszinkron" web-appot — az értesítés-koppintás célpontja. */
    private static PendingIntent openStatus(android.content.Context c) {
        Intent in = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        if (in == null) return null;
        in.putExtra("url", OPEN_SYNC_URL).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        // A fixed request code makes both notification kinds share one PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes its extras on each call.
        return PendingIntent.getActivity(c, 0x5A1, in,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void secretPut(String k,String v){
        // On failure only the exception class is logged, and the previously stored value stays
        // untouched because nothing is applied.
        try{ secrets().edit().putString(k,encrypt(v)).apply();}
        catch(Exception e){ android.util.Log.w(TAG,"szinkron: titok mentése sikertelen: "+e.getClass().getSimpleName()); }
    }

    /**
     * The native methods below need the library that attach loads; calling them earlier fails with
     * a link error.
     */
    private static native void nativeAttach();
    private static native void nativeStart();
    public static native String nativeRun(String req, int seq);
    public static native void nativeCancelAll();
    public static native void nativeCancel(int seq);
    private static native void nativeFolderPicked(String line, String sid);
    private static native void nativePush(String t,String sid);
    /**
     * Job id ranges: two fixed ids, pair jobs at JOB_PAIR+slot (pruned for slots 0..31), and
     * run-now jobs at JOB_NOW+0..999.
     */
    static final int JOB_HUB = 0x5A001;
    static final int JOB_CONTENT = 0x5A002;
    static final int JOB_PAIR = 0x5B000;
    static final int JOB_NOW = 0x5C000;

    /**
     * Alert ids are ID_RUN+1..+3, one per notifyUser kind, placed directly after the run
     * notification.
     */
    private static final int ID_ALERT_BASE = ID_RUN + 1;

    public static boolean scheduleExpedited(String reqJson) {
        // Expedited jobs exist from SDK 31; below that this returns false without scheduling
        // anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        try {
            PersistableBundle ex = extras(reqJson, null);
            // Marks runs that came through this expedited path.
            ex.putBoolean("viaExp", true);
            JobInfo ji = new JobInfo.Builder(JOB_NOW + (nowSeq++ % 1000), svc())
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExpedited(true).setExtras(ex).build();
            int r = js().schedule(ji);
            if (r != JobScheduler.RESULT_SUCCESS)
                android.util.Log.w(TAG, "szinkron: a sürgős átadás nem ütemezhető (eredmény " + r + ")");
            // Returns true only on RESULT_SUCCESS. Exceptions, such as a refused expedited job,
            // are logged and give false.
            return r == JobScheduler.RESULT_SUCCESS;
        } catch (Exception e) {
            android.util.Log.w(TAG, "szinkron: a sürgős átadás nem ütemezhető: " + e.getClass().getSimpleName() + " " + e.getMessage());
            return false;
        }
    }

    /**
     * A failed schedule is only logged by id, never thrown, so callers continue.
     */
    private static void schedule(JobInfo j) {
        if (js().schedule(j) != JobScheduler.RESULT_SUCCESS)
            android.util.Log.w(TAG, "szinkron: a munka ütemezése sikertelen: " + j.getId());
    }

    public static void onAppStart(Context c){
        // attach must come first because nativeStart needs the loaded library and the context.
        attach(c);
        nativeStart();
    }

    public static void onPush(Context c,String type,String sid){
        attach(c);
        // Nulls are turned into empty strings before they reach the native side.
        nativePush(type==null?"":type, sid==null?"":sid);
    }

    /**
     * The lock prevents concurrent callers from loading the library twice. nativeAttach still runs
     * on every call, and the context is refreshed each time.
     */
    public static synchronized void attach(android.content.Context c) {
        app = c.getApplicationContext();
        if (!loaded) { System.loadLibrary("belvator_rustproba"); loaded = true; }
        nativeAttach();
    }
    /**
     * Creates only missing channels, so existing channels and any user changes to them stay as
     * they are. It runs before every notification built here.
     */
    public static void channels(android.content.Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm.getNotificationChannel(CH_RUN) == null)
            nm.createNotificationChannel(new android.app.NotificationChannel(CH_RUN, "Mappaszinkron",
                NotificationManager.IMPORTANCE_LOW));
        if (nm.getNotificationChannel(CH_ALERT) == null)
            nm.createNotificationChannel(new android.app.NotificationChannel(CH_ALERT, "Mappaszinkron – figyelmeztetés",
                NotificationManager.IMPORTANCE_DEFAULT));
    }
    private static Context ctx() {
        // Thrown when no attach, setContext or BootReceiver has run in this process.
        if (app == null) throw new IllegalStateException("SyncNative.attach hiányzik");
        return app;
    }
    /** Apply the desired schedule (JSON) as an idempotent delta. */
    public static void applySchedule(String jsonDoc) {
        try {
            org.json.JSONObject doc = new org.json.JSONObject(jsonDoc);
            org.json.JSONArray jobs = doc.optJSONArray("jobs");
            java.util.Set<Integer> want = new java.util.HashSet<>();
            JobScheduler js = js();
            // The hub job is created only when missing and is not replaced afterwards. It runs
            // every 6 hours for pair "*" with reason "hub" and survives reboots.
            if (js.getPendingJob(JOB_HUB) == null) {
                schedule(new JobInfo.Builder(JOB_HUB, svc())
                    .setPeriodic(6 * 3_600_000L).setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setExtras(extras(reqJson("*", "hub"), null)).build());
            }
            if (jobs != null) {
                for (int i = 0; i < jobs.length(); i++) {
                    org.json.JSONObject j = jobs.getJSONObject(i);
                    int id = JOB_PAIR + j.getInt("slot");
                    want.add(id);
                    String key = j.optString("key");
                    JobInfo ex = js.getPendingJob(id);
                    // key acts as a change token: a pending job with the same key is left alone,
                    // which keeps its period timing. A missing key becomes "" and is stored, so it
                    // matches on the next call too.
                    if (ex != null && key.equals(ex.getExtras().getString("key"))) continue; // unchanged
                    schedule(new JobInfo.Builder(id, svc())
                        .setPeriodic(Math.max(15, j.getLong("intervalMin")) * 60_000L) // legalább 15 perc
                        .setPersisted(true)
                        .setRequiredNetworkType(j.optBoolean("unmetered")
                            ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
                        .setRequiresCharging(j.optBoolean("charging"))
                        .setRequiresBatteryNotLow(true)
                        .setExtras(extras(reqJson(j.getString("pairId"), "idokoz"), key)).build());
                }
            }
            // Any pair-range job not listed in this document is cancelled, so a missing or empty
            // "jobs" array cancels every pair job.
            for (JobInfo ji : js.getAllPendingJobs()) { // prune dropped slots
                int id = ji.getId();
                if (id >= JOB_PAIR && id < JOB_PAIR + 32 && !want.contains(id)) js.cancel(id);
            }
            // The flag is persisted because content-trigger jobs cannot be setPersisted;
            // BootReceiver reads it to re-arm the job after a reboot.
            boolean content = doc.optBoolean("content");
            ctx().getSharedPreferences("sync_sched", android.content.Context.MODE_PRIVATE)
                .edit().putBoolean("content", content).apply();
            if (content) armContent(); else js.cancel(JOB_CONTENT);
        } catch (Exception e) {
            android.util.Log.w(TAG, "szinkron: ütemezés: " + e);
        }
    }

    /** Content-observe the external media (update delay and max delay coalesce a batch
     *  of changes into one run). */
    public static void armContent() { armContent(false); }

    public static void armContent(boolean force) {
        JobScheduler js = js();
        // Without force, an already pending content job is kept; force rebuilds it and replaces it
        // under the same id.
        if (!force && js.getPendingJob(JOB_CONTENT) != null) return;
        schedule(new JobInfo.Builder(JOB_CONTENT, svc())
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setExtras(extras(reqJson("*", "valtozas"), null))
            .addTriggerContentUri(new JobInfo.TriggerContentUri(
                MediaStore.Files.getContentUri("external"), JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
            .addTriggerContentUri(new JobInfo.TriggerContentUri(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
            .addTriggerContentUri(new JobInfo.TriggerContentUri(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
            .setTriggerContentUpdateDelay(30_000)
            .setTriggerContentMaxDelay(180_000).build());
    }

    /** "Szinkronizálás most": előtér-szolgáltatáson át fut; ha az nem indítható, sürgős
     *  (Android 12+), végül sima ütemezett munkára esik vissza. */
    public static void runNow(String reqJson) {
        // start returns false when starting a foreground service throws, for example from the
        // background.
        if (SyncService.start(ctx(), reqJson)) return;
        // One id is used for both the expedited attempt and the plain fallback.
        int id = JOB_NOW + (nowSeq++ % 1000);
        JobInfo.Builder b = new JobInfo.Builder(id, svc())
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setExtras(extras(reqJson, null));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) b.setExpedited(true);
        JobInfo ji = b.build();
        // Below SDK 31 the expedited builder is never scheduled, and the plain job is used
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && js().schedule(ji) == JobScheduler.RESULT_SUCCESS) return;
        // tartalék: sima ütemezett futás
        schedule(new JobInfo.Builder(id, svc())
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setExtras(extras(reqJson, null)).build());
    }

    /**
     * done/total is scaled to per mille and clamped. For example, 250 of 1000 shows 250/1000, and
     * done above total shows full. A total of 0 or less gives an indeterminate bar, and
     * setOnlyAlertOnce keeps repeated updates silent.
     */
    public static Notification runningNotification(Context c, String text, long done, long total) {
        channels(c);
        Notification.Builder b = new Notification.Builder(c, CH_RUN)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle("Mappaszinkron")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true);
        PendingIntent pi = openStatus(c);
        if (pi != null) b.setContentIntent(pi);
        if (total > 0) b.setProgress(1000, (int) Math.max(0, Math.min(1000, done * 1000 / total)), false);
        else b.setProgress(0, 0, true); // ismeretlen méret: határozatlan sáv
        return b.build();
    }

    public static void progress(String line, long done, long total) {
        android.content.Context c = ctx();
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // A null or empty line means the run has finished, rather than being a progress text.
        if (line == null || line.isEmpty()) {
            // az előtérmunka saját állapotsorát nem söpörjük el (csak ha már lefutott)
            if (!SyncService.isRunning()) nm.cancel(ID_RUN);
            return;
        }
        try { nm.notify(ID_RUN, runningNotification(c, line, done, total)); }
        catch (SecurityException ignored) {} // értesítési engedély hiányában
    }

    /**
     * The request shape used for scheduled runs. put on literal values does not normally throw,
     * and "{}" is the fallback if it does.
     */
    private static String reqJson(String pair, String reason) {
        try { return new org.json.JSONObject().put("pair", pair).put("reason", reason)
            .put("force", false).put("resync", false).toString(); }
        catch (Exception e) { return "{}"; }
    }
    /**
     * "req" is always set. "key" is set only for pair jobs, where applySchedule reads it back for
     * its unchanged check.
     */
    private static PersistableBundle extras(String req, String key) {
        PersistableBundle b = new PersistableBundle();
        b.putString("req", req);
        if (key != null) b.putString("key", key);
        return b;
    }

    /**
     * Handles two cases. A MainProbe.PING ordered broadcast gets a result code, and a non-ordered
     * ping is ignored because it cannot carry one. Any other broadcast re-arms the content job
     * when the persisted flag is set.
     */
    public static final class BootReceiver extends android.content.BroadcastReceiver {
        @Override public void onReceive(android.content.Context c, Intent i) {
            if (i != null && MainProbe.PING.equals(i.getAction())) {
                if (isOrderedBroadcast()) {
                    // When MainActivity.nativeDead is set, prepareKill runs before CODE_DEAD is
                    // answered; otherwise the answer is CODE_ALIVE.
                    if (MainActivity.nativeDead) MainActivity.prepareKill();
                    setResultCode(MainActivity.nativeDead ? MainProbe.CODE_DEAD : MainProbe.CODE_ALIVE);
                }
                return;
            }
            try {
                // Only the context is set and the library is not loaded, because armContent needs
                // nothing beyond JobScheduler.
                SyncNative.app = c.getApplicationContext();
                if (c.getSharedPreferences("sync_sched",
                        android.content.Context.MODE_PRIVATE).getBoolean("content", false))
                    armContent(); // a tartalom-figyelő újraélesítése
            } catch (Exception e) {
                android.util.Log.w(TAG, "szinkron: indítás utáni ütemezés: " + e);
            }
        }
    }
}
