/*
 * Foreground service that keeps one Bluetooth LE link and records it. onStartCommand promotes to
 * the foreground first, then stops, injects a simulated frame, or calls begin with an address from
 * the intent or the saved session. begin lets EvrKeepLogic decide, registers the adapter receiver
 * and starts a one-second tick. GATT callbacks arrive through sink: onNotify stores frames and
 * onGattState stores state, adding a reset marker whenever the connected flag flips. finish and
 * onDestroy both drop the link, close an open segment and clear the saved session.
 */
package hu.belvator.rustproba;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Az EVR-2 előtéri szolgáltatása: a BLE-kapcsolat kereteit a naplóba írja,
 * és a kapcsolat állapotát értesítésben mutatja.
 */
public class EvrService extends Service {

    /**
     * Any action other than DISCONNECT, or SIM_FRAME in a debuggable build, is treated as a
     * connect request that reads EXTRA_ADDRESS, including an intent with no action.
     */
    static final String ACTION_CONNECT = "hu.belvator.rustproba.evr.CONNECT";
    static final String ACTION_DISCONNECT = "hu.belvator.rustproba.evr.DISCONNECT";
    static final String ACTION_SIM_FRAME = "hu.belvator.rustproba.evr.SIM_FRAME";
    static final String EXTRA_ADDRESS = "address";
    static final String EXTRA_HEX = "hex";
    /** A MainActivity megnyitásakor az EVR-nézetet kéri. */
    static final String EXTRA_OPEN_EVR = "open_evr";
    private static final String TAG = "EvrService";

    /**
     * The tick, the simulated connect delay and notification refreshes all run on the main looper,
     * and finish and onDestroy cancel all of them with removeCallbacksAndMessages(null).
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only after startForeground succeeds in promote; while it is false, updateNotification
     * posts nothing.
     */
    private boolean foreground;
    /**
     * Makes startTicking idempotent, so a repeated begin does not start a second tick chain.
     */
    private boolean ticking;
    private int tickNo;
    private BroadcastReceiver btReceiver;
    private PowerManager.WakeLock wakeLock;
    /**
     * Created lazily by begin and reused by later starts; while it is null, onNotify, onGattState
     * and the tick do nothing.
     */
    EvrJournal journal;
    String address;
    boolean sim;
    /** A Bluetooth szüneteltetve (ki van kapcsolva): nem próbálunk csatlakozni. */
    boolean btOff;

    /** GATT-események továbbítása a szolgáltatásnak. */
    final EvrGatt.Sink sink = new EvrGatt.Sink() {
        @Override
        public void notify(byte[] frame) {
            onNotify(frame);
        }

        @Override
        public void state(String code, String detail) {
            // onGattState posts the notification refresh through the handler instead of calling it
            // directly.
            onGattState(code, detail);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Paired with ProcessWork.fgEnd in onDestroy, and called before promote, so the pair stays
        // balanced even when promotion fails and stopSelf ends the service.
        ProcessWork.fgStart(this);
        // startForegroundService requires startForeground to be called promptly, so promotion
        // comes before any action is handled, DISCONNECT included.
        if (!promote()) {
            // Ha az előtérbe lépés nem sikerül, a kapcsolat nem nyílik meg.
            Log.w(TAG, "az előtér-szolgáltatás nem indítható: a kapcsolat nem nyílik (háttér-indítási korlát / engedély)");
            stopSelf();
            return START_NOT_STICKY;
        }
        // The intent is null when the system restarts this START_STICKY service, and that case is
        // handled like a start with no address.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_DISCONNECT.equals(action)) {
            finish();
            return START_NOT_STICKY;
        }
        // In a non-debuggable build SIM_FRAME falls through to the connect path with whatever
        // address extra it carries.
        if (ACTION_SIM_FRAME.equals(action) && debuggable()) {
            simFrame(intent.getStringExtra(EXTRA_HEX));
            return START_STICKY;
        }
        String address = intent == null ? null : intent.getStringExtra(EXTRA_ADDRESS);
        if (address == null) {
            // Cím nélküli indítás (pl. a rendszer újraindítása): csak mentett
            // munkamenettel folytatódik.
            address = EvrJournal.readSession(evrDir());
            // With no saved session, or one that EvrKeepLogic rejects, the service stops instead
            // of connecting.
            if (!EvrKeepLogic.resumeOnRestart(address, debuggable())) {
                Log.i(TAG, "nincs mentett munkamenet: a szolgáltatás leáll");
                finish();
                return START_NOT_STICKY;
            }
            Log.i(TAG, "újraindítás a mentett munkamenettel: " + address);
        }
        begin(address);
        return START_STICKY;
    }

    /**
     * May run more than once: each call overwrites address and sim, reuses the journal, and the
     * receiver and the tick are started only once.
     */
    private void begin(String address) {
        this.address = address;
        if (journal == null) {
            journal = new EvrJournal(evrDir(), android.os.Process.myPid(), () -> System.currentTimeMillis());
        }
        sim = EvrKeepLogic.isSim(address, debuggable());

        String decision = EvrKeepLogic.connectDecision(btOn(), permOk(), address, debuggable());
        // Saved before the decision is acted on, so a NO_BT start is still resumed after a system
        // restart; the failure branch undoes this through finish's clearSession.
        journal.saveSession(address);
        registerBluetooth();

        // Started before the switch so the tick also runs in the NO_BT case; the failure branch
        // stops it again in finish.
        startTicking();
        switch (decision) {
            case EvrKeepLogic.GO:
                btOff = false;
                if (sim) {
                    journal.setState("CONNECTING", address, null);
                    handler.postDelayed(() -> {
                        // Re-checks sim, because a later begin with a real address can change it
                        // within the 600 ms.
                        if (sim) onGattState("CONNECTED", null);
                    }, 600);
                } else {
                    String err = EvrGatt.connect(getApplicationContext(), address, sink);
                    // An empty string means success; anything else is only logged, and state
                    // changes arrive later through sink.
                    if (!err.isEmpty()) Log.w(TAG, "connect: " + err);
                }
                break;
            case EvrKeepLogic.NO_BT:
                btOff = true;
                journal.setState("DISCONNECTED", address,
                    "A Bluetooth ki van kapcsolva");
                break;
            case EvrKeepLogic.NO_PERM:
            default:
                // The default branch catches any decision other than GO, NO_BT and NO_PERM, and
                // reports it as an invalid address.
                problem(decision.equals(EvrKeepLogic.NO_PERM)
                    ? "A Bluetooth-engedély hiányzik – az EVR-2 kapcsolat megszűnt."
                    : "Érvénytelen EVR-2 cím – az EVR-2 kapcsolat megszűnt.");
                journal.setState("CONNECT_FAILED", address,
                    decision.equals(EvrKeepLogic.NO_PERM) ? "Nincs engedély a Bluetooth-kapcsolathoz"
                                               : "Érvénytelen Bluetooth-cím");
                finish();
                // Returns before updateNotification, because finish has already left the
                // foreground.
                return;
        }
        updateNotification();
    }

    private void finish() {
        // Drops the pending tick and any simulated connect; ticking is reset so a later begin can
        // start the tick again.
        handler.removeCallbacksAndMessages(null);
        ticking = false;
        // Any exception from disconnect is swallowed so the rest of the teardown still runs.
        try { EvrGatt.disconnect(); } catch (Throwable t) { /* kész */ }
        if (journal != null) {
            if (wasConnected) {
                // A kapcsolat lezárása a szegmenst is lezárja.
                journal.appendReset();
            }
            wasConnected = false;
            // Keeps CONNECT_FAILED visible instead of overwriting it with DISCONNECTED.
            if (!"CONNECT_FAILED".equals(journal.state())) {
                journal.setState("DISCONNECTED", null, null);
            }
            // With the session cleared, a null-intent restart finds nothing and stops.
            journal.clearSession();
        }
        if (foreground) stopForeground(STOP_FOREGROUND_REMOVE);
        // Out of the foreground: the update EvrGatt.disconnect posted above must not re-post it.
        foreground = false;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // stop leads here without passing through finish, so this path too closes a connected
        // segment with a reset marker.
        ProcessWork.fgEnd(this);
        // The system removes the foreground notification; updates posted from here on must not
        // post it again.
        foreground = false;
        handler.removeCallbacksAndMessages(null);
        try { EvrGatt.disconnect(); } catch (Throwable t) { /* kész */ }
        if (btReceiver != null) {
            try { unregisterReceiver(btReceiver); } catch (Exception ignored) {}
            btReceiver = null;
        }
        if (journal != null) {
            if (wasConnected) journal.appendReset();
            wasConnected = false;
            if (!"CONNECT_FAILED".equals(journal.state())) {
                journal.setState("DISCONNECTED", null, null);
            }
            // A munkamenet törlése: újraindításkor ne álljon vissza.
            journal.clearSession();
        }
        // The lock is released only if it is held, since its 2-second timeout may already have
        // released it.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        super.onDestroy();
    }

    /** Másodpercenkénti ütem: állapot-flush, értesítés-frissítés, feldolgozás indítása. */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Local copy, so one pass works on a single journal reference.
            EvrJournal j = journal;
            if (j != null) {
                j.flushStatusIfDue();
                // Only even tick numbers refresh: ticks 0, 2 and 4 do, so the notification updates
                // about every two seconds.
                if ((tickNo++ & 1) == 0) updateNotification();

                final long now = System.currentTimeMillis();
                final long newest = j.lastNotifyAt();
                // resolvedNotify is the newest frame time already known to be handled. With newest
                // 5000 and resolvedNotify 3000 the frame is checked; once waiting is false,
                // resolvedNotify becomes 5000 and later ticks skip it until a newer frame arrives.
                if (newest > resolvedNotify) {
                    EvrKeepLogic.AppStatus status = appStatus();
                    if (!EvrKeepLogic.waiting(newest, status)) {
                        // A legutóbbi keret már nem vár feldolgozásra.
                        resolvedNotify = newest;
                    } else if (EvrKeepLogic.needsKick(newest, status, lastKickAt, now)) {
                        // lastKickAt lets needsKick space out repeated ingest kicks for the same
                        // waiting frame.
                        lastKickAt = now;
                        OutboxJob.kickIngest(getApplicationContext());
                    }
                }
            }
            // Re-posts itself; the chain ends only through removeCallbacksAndMessages in finish or
            // onDestroy.
            handler.postDelayed(this, 1_000);
        }
    };
    private long resolvedNotify;
    private long lastKickAt;

    /** Az utolsó ismert kapcsolat-állapot; változásakor reset-jelölés kerül a naplóba. */
    boolean wasConnected;

    private void onNotify(byte[] value) {
        EvrJournal j = journal;
        // Null and empty frames are dropped before the wake lock is taken.
        if (j == null || value == null || value.length == 0) return;

        // Rövid ébrenléti zár, amíg a keret a naplóba kerül.
        try {
            if (wakeLock == null) {
                wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "belvator:evr");
                // Not reference counted, so repeated acquires leave no count that would need
                // matching releases.
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire(2_000);
        } catch (Exception ignored) {}
        // Frames consumed by noteStateFrame are not appended to the raw buffer.
        if (j.noteStateFrame(value)) return;
        if (!j.appendNotify(value)) {
            Log.w(TAG, "a nyers-puffer írása nem sikerült (a sor a memóriában vár): "
                + j.lastError());
        }
    }

    /** Hibakereső buildben: hex-kódolt keret szimulált fogadása. */
    private void simFrame(String hex) {
        if (journal == null) {
            // Ha még nincs napló, a mentett munkamenettel indul.
            String sessionAddress = EvrJournal.readSession(evrDir());
            // Without a saved session the journal stays null, and onNotify then ignores the frame.
            if (sessionAddress != null) begin(sessionAddress);
        }
        if (hex == null) return;
        try {
            // Two hex characters per byte, with an odd trailing character ignored: "0aff" gives
            // {0x0A, (byte) 0xFF}. A non-hex pair throws NumberFormatException, which is caught
            // and logged below.
            byte[] value = new byte[hex.length() / 2];
            for (int i = 0; i < value.length; i++)
                value[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            onNotify(value);
        } catch (RuntimeException e) {
            Log.w(TAG, "szimulált keret: " + e);
        }
    }

    final void updateNotification() {
        if (!foreground) return; // előtér nélkül nincs frissítendő értesítés
        try {
            getSystemService(NotificationManager.class).notify(EvrKeepLogic.NOTIFICATION_ID, notification());
        } catch (Exception e) { /* nem létfontos */ }
    }

    private Notification notification() {
        // Before begin creates the journal, for example when promote builds the first
        // notification, the title shows CONNECTING.
        String state = journal == null ? "CONNECTING" : journal.state();
        int failures = EvrGatt.fails();

        EvrKeepLogic.AppStatus app = appStatus();
        boolean waiting = journal != null
            && EvrKeepLogic.waiting(journal.lastNotifyAt(), app);

        Intent open = new Intent(this, MainActivity.class)
            .putExtra(EXTRA_OPEN_EVR, true)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request codes 0, 1 and 2 keep the tap, disconnect and problem pending intents apart;
        // FLAG_UPDATE_CURRENT refreshes the extras on an existing intent.
        PendingIntent tap = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent disconnect = new Intent(this, EvrService.class)
            .setAction(ACTION_DISCONNECT);
        // The Bontás action sends DISCONNECT back to onStartCommand, which promotes and then calls
        // finish.
        PendingIntent stop = PendingIntent.getService(this, 1, disconnect,
            PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, EvrKeepLogic.CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(EvrKeepLogic.title(state, btOff, failures))
            .setContentText(EvrKeepLogic.text(app, waiting, btOff))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(tap)
            .addAction(0, "Bontás", stop)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
    }

    /** Az alkalmazás által írt állapotfájl olvasása; hiba esetén null. */
    private EvrKeepLogic.AppStatus appStatus() {
        try {
            // Reads files/evr/<EvrJournal.DIR>/<EvrJournal.APP_STATUS>; a missing or unparsable
            // file yields null.
            File statusFile = new File(new File(evrDir(), EvrJournal.DIR), EvrJournal.APP_STATUS);
            String json = new String(Files.readAllBytes(statusFile.toPath()), StandardCharsets.UTF_8);
            return EvrKeepLogic.parseAppStatus(json);
        } catch (Exception e) {
            // The null is handed as-is to waiting, needsKick and text.
            return null;
        }
    }

    private void registerBluetooth() {
        if (btReceiver != null) return;
        btReceiver = new BluetoothStateReceiver(this);
        // System broadcasts such as ACTION_STATE_CHANGED still reach a receiver registered as not
        // exported.
        ContextCompat.registerReceiver(this, btReceiver,
            new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private boolean btOn() {
        try {
            BluetoothAdapter adapter = adapter();
            return adapter != null && adapter.isEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    private boolean permOk() {
        try {
            // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S); below that it is
            // treated as granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
            return checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Hibaértesítés, ha a kapcsolat nem indítható (hiányzó engedély vagy
     * érvénytelen cím): a szolgáltatás ilyenkor azonnal leáll.
     */
    private void problem(String text) {
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            ensureChannel(this);
            Intent open = new Intent(this, MainActivity.class)
                .putExtra(EXTRA_OPEN_EVR, true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent tap = PendingIntent.getActivity(this, 2, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Id 33 differs from NOTIFICATION_ID, so this message survives the
            // stopForeground(STOP_FOREGROUND_REMOVE) that finish calls right after.
            manager.notify(33, new NotificationCompat.Builder(this, EvrKeepLogic.CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle("EVR-2")
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(tap)
                .build());
        } catch (Exception ignored) {}
    }

    private boolean promote() {
        try {
            ensureChannel(this);
            // The connected-device type matches the Bluetooth link; on failure foreground stays
            // false and the caller stops the service.
            startForeground(EvrKeepLogic.NOTIFICATION_ID, notification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            foreground = true;
            return true;
        } catch (Exception e) {
            Log.w(TAG, "startForeground: " + e.getClass().getSimpleName() + " " + e.getMessage());
            return false;
        }
    }

    final void onGattState(String code, String detail) {
        if (journal == null) return;
        // EvrGatt.disconnect() in finish/onDestroy reports DISCONNECTED here: CONNECT_FAILED stays.
        if ("DISCONNECTED".equals(code) && "CONNECT_FAILED".equals(journal.state())) return;
        boolean connected = "CONNECTED".equals(code);
        // A reset is written on every change of the flag: false to CONNECTED writes one, CONNECTED
        // to CONNECTING writes one, and CONNECTING to DISCONNECTED writes none.
        if (connected != wasConnected) journal.appendReset();
        wasConnected = connected;
        journal.setState(code, address, detail);
        // Posted, not called, so the refresh runs on the main looper.
        handler.post(this::updateNotification);
    }

    private File evrDir() {
        return new File(getFilesDir(), "evr");
    }

    private boolean debuggable() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private void startTicking() {
        if (ticking) return;
        ticking = true;
        handler.postDelayed(tick, 1_000);
    }

    public static void ensureChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The channel is created only if it is missing, so repeated calls from promote and problem
        // leave an existing channel unchanged.
        if (manager.getNotificationChannel(EvrKeepLogic.CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(EvrKeepLogic.CHANNEL, "EVR-2 kapcsolat",
                NotificationManager.IMPORTANCE_LOW));
        }
    }

    /** Az indítás eredmény-szöveget ad (üres: sikerült). */
    public static String start(Context context, String address) {
        try {
            ComponentName started = context.startForegroundService(connectIntent(context, address));
            // An empty string means started, the same convention as EvrGatt.connect; a null
            // component means the service was not found.
            return started == null ? "a szolgáltatás nem található" : "";
        } catch (Throwable t) {
            return t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
        }
    }

    public static Intent connectIntent(Context context, String address) {
        return new Intent(context, EvrService.class)
            .setAction(ACTION_CONNECT)
            .putExtra(EXTRA_ADDRESS, address);
    }

    public static void stop(Context context) {
        try {
            // This path reaches onDestroy directly, skipping finish; onDestroy writes the reset
            // marker.
            context.stopService(new Intent(context, EvrService.class));
        } catch (Throwable t) { /* nem létezik */ }
    }
}
