package hu.belvator.rustproba;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/**
 * BLE-keresés és EVR-kapcsolat. Az advertisement- és állapot-események a
 * {@link #drain()}-en át JSON-tömbként olvashatók ki.
 */
@SuppressLint("MissingPermission")
public final class EvrBle {
    private static final String TAG = "EvrBle";

    /**
     * Scan results, state changes and the in-process GATT sink all feed this one queue, and
     * drain() empties it. Queue methods lock on the queue itself, not on this class.
     */
    private static final EvrBleLogic.Queue Q = new EvrBleLogic.Queue();

    private static Context appCtx;
    private static String state = "DISCONNECTED";
    /** Igaz, ha az EvrService nem indult el, és a kapcsolatot közvetlenül az
        {@link EvrGatt} tartja ebben a folyamatban; bontáskor azt is le kell állítani.
      */
    private static boolean inProcess;

    private EvrBle() {}

    /**
     * Returns null when there is no Bluetooth system service, so callers must check before use.
     */
    private static BluetoothAdapter adapter(Context ctx) {
        BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        return bm == null ? null : bm.getAdapter();
    }

    /**
     * Returns only "no_ble", "off" or "available". Any exception while probing counts as "no_ble",
     * so callers never get a throw from here.
     */
    public static String availability(Context ctx) {
        try {
            if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return "no_ble";
            }
            BluetoothAdapter ba = adapter(ctx);
            if (ba == null) return "no_ble";
            return ba.isEnabled() ? "available" : "off";
        } catch (Exception e) {
            return "no_ble";
        }
    }

    /** Csatlakozás a megadott címre. Elsőként az {@link EvrService}-t indítja;
        ha az nem indítható, folyamatbeli {@link EvrGatt}-kapcsolatra esik vissza.
        Üres szöveg a siker, különben a hibaüzenet.
      */
    public static synchronized String connect(Context ctx, String deviceAddress) {
        // Only the application context is kept in the static field, so the caller's context is not
        // held.
        appCtx = ctx.getApplicationContext();
        String avail = availability(ctx);
        if (!avail.equals("available"))
            return avail.equals("off")
                    ? "A Bluetooth ki van kapcsolva"
                    : "Nincs Bluetooth LE";
        // These checks return before the scan is stopped and the queue cleared, so a refused
        // connect leaves a running scan and its events alone.
        if (!scanAllowed(ctx)) return "Nincs engedély a Bluetooth-kapcsolathoz";
        // A futó keresés leáll, a régi események törlődnek.
        stopScanInternal();
        Q.clear();

        // Whether an address is valid depends on the build type. The CONNECT_FAILED event is
        // queued after the clear, so the next drain still returns it.
        if (!EvrKeepLogic.validAddress(deviceAddress, debuggable(ctx))) {
            setState("CONNECT_FAILED");
            return "Érvénytelen Bluetooth-cím";
        }

        // An earlier in-process link is torn down first, so only one link is kept.
        if (inProcess) { EvrGatt.disconnect(); inProcess = false; }
        // An empty string from the service start means success.
        String err = EvrService.start(appCtx, deviceAddress);
        if (err.isEmpty()) {
            inProcess = false;
            // A kapcsolatot a szolgáltatás tartja.
            setState("CONNECTING");
            return "";
        }
        // Visszaesés a folyamatbeli kapcsolatra, háttér-életben tartás nélkül.
        Log.w(TAG, "az EVR-szolgáltatás nem indítható (" + err
                + "): folyamatbeli kapcsolat, háttér-életben tartás nélkül");
        // Every Throwable from the native log is swallowed, including linkage errors, so the
        // fallback connect still runs.
        try { PushNative.log("w", "evr",
                "az EVR előtér-szolgáltatás nem indítható: " + err + " – folyamatbeli kapcsolat"); }
        catch (Throwable ignore) {}
        // The flag is set before connecting so that disconnect() also tears down this link. No
        // CONNECTING state is set here; state events come through Q_SINK.
        inProcess = true;
        return EvrGatt.connect(appCtx, deviceAddress, Q_SINK);
    }

    /** Debug build-e az alkalmazás (a címellenőrzés ettől függ). */
    private static boolean debuggable(Context ctx) {
        return (ctx.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The service stop always runs, even in in-process mode. A DISCONNECTED event is queued even
     * if nothing was connected.
     */
    public static synchronized void disconnect(Context ctx) {
        EvrService.stop(ctx.getApplicationContext());
        // A folyamatbeli kapcsolatot itt kell bontani; a szolgáltatás maga bont.
        if (inProcess) EvrGatt.disconnect();
        inProcess = false;
        setState("DISCONNECTED");
    }

    /** A felgyűlt események JSON-tömbként; üres szöveg, ha nincs esemény. */
    public static String drain() {
        // Turns the queue's null into an empty string, so callers only test for empty.
        String d = Q.drain();
        return d == null ? "" : d;
    }

    private static boolean hasPerm(Context ctx, String p) {
        return ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }

    /** SDK 31-től a BLUETOOTH_SCAN, BLUETOOTH_CONNECT és a pontos hely engedélye
        kell, korábban csak a pontos helyé.
       */
    private static boolean scanAllowed(Context ctx) {
        // SDK 31 is Android 12, where the separate Bluetooth runtime permissions apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return hasPerm(ctx, Manifest.permission.BLUETOOTH_SCAN)
                    && hasPerm(ctx, Manifest.permission.BLUETOOTH_CONNECT)
                    && hasPerm(ctx, Manifest.permission.ACCESS_FINE_LOCATION);
        return hasPerm(ctx, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Every state change both updates the field and queues an event, in call order.
     */
    private static void setState(String s) {
        state = s;
        Q.event(EvrBleLogic.stateEvent(s));
    }

    /** Szűrés nélküli BLE-keresés. Üres szöveg a siker, különben a hibaüzenet. */
    public static synchronized String startScan(Context ctx) {
        appCtx = ctx.getApplicationContext();
        String avail = availability(ctx);
        if (!avail.equals("available"))
            return avail.equals("off")
                    ? "A Bluetooth ki van kapcsolva"
                    : "Nincs Bluetooth LE";
        if (!scanAllowed(ctx)) return "Nincs engedély a Bluetooth-kereséshez";
        try {
            // The adapter cannot be null here, because availability() reports "available" only for
            // a non-null adapter.
            BluetoothLeScanner s = adapter(ctx).getBluetoothLeScanner();
            if (s == null) return "A Bluetooth LE kereső nem érhető el";
            // The previous scan is stopped before the new scanner is stored, so at most one scan
            // uses the shared SCAN callback.
            stopScanInternal();
            scanner = s;
            // Clearing after the old scan stops and before the new one starts keeps stale results
            // out of the next drain.
            Q.clear();
            s.startScan(SCAN);
            // The flag is set only after startScan returned without throwing.
            scanning = true;
            setState("SCANNING");
            return "";
        } catch (SecurityException e) {
            Log.w(TAG, "BLE scan: nincs engedély", e);
            // stopScanInternal already ran, so after a failure no scan is active and scanning is
            // already false.
            scanner = null;
            return "Nincs engedély a Bluetooth-kereséshez";
        } catch (Exception e) {
            Log.w(TAG, "BLE scan", e);
            scanner = null;
            return "A keresés nem indítható: " + e.getMessage();
        }
    }

    public static synchronized void stopScan(Context ctx) {
        // Read before stopScanInternal clears the flag. DISCONNECTED is emitted only if a scan was
        // actually running.
        boolean wasScanning = scanning;
        stopScanInternal();
        if (wasScanning) setState("DISCONNECTED");
    }


    private static BluetoothLeScanner scanner;
    /**
     * Volatile because onScanFailed writes it without holding the class lock.
     */
    private static volatile boolean scanning;

    /** A folyamatbeli GATT-kapcsolat eseményeit a sorba továbbítja. */
    private static final EvrGatt.Sink Q_SINK = new EvrGatt.Sink() {
        @Override public void notify(final byte[] payload) {
            Q.event(EvrBleLogic.notifyEvent(payload));
        }
        // Runs outside the class lock. It writes the field and queues the event the same way
        // setState does.
        @Override public void state(String s, final String detail) {
            state = s;
            Q.event(EvrBleLogic.stateEvent(s));
        }
    };

    private static final ScanCallback SCAN = new ScanCallback() {
        @Override public void onScanResult(int callbackType, ScanResult r) {
            try {
                if (r == null || r.getScanRecord() == null) return;
                byte[] record = r.getScanRecord().getBytes();
                // Only records of exactly ADV_LEN (62) bytes are reported. All other
                // advertisements are ignored.
                if (record == null || record.length != EvrBleLogic.ADV_LEN) return;
                String mac = r.getDevice().getAddress();
                String name = null;
                // Without the connect permission getName may throw. The name then stays null and
                // is sent as JSON null.
                try { name = r.getDevice().getName(); } catch (SecurityException ignored) {}
                // Keyed by address plus byte 29, so a repeated advertisement replaces the earlier
                // one instead of growing the queue.
                Q.adv(EvrBleLogic.advKey(mac, record), EvrBleLogic.advEvent(mac, name, r.getRssi(), record));
            } catch (Exception e) {
                Log.w(TAG, "scan result", e);
            }
        }
        @Override public void onScanFailed(int errorCode) {
            Log.w(TAG, "scan failed: " + errorCode);
            // A failed scan is reported as CONNECT_FAILED. The scanner field is not cleared here.
            scanning = false;
            setState("CONNECT_FAILED");
        }
    };

    private static void stopScanInternal() {
        try {
            BluetoothLeScanner s = scanner;
            if (s != null) s.stopScan(SCAN);
        } catch (Exception e) {
            Log.w(TAG, "stopScan", e);
        }
        // The fields are cleared even if stopScan threw.
        scanner = null;
        scanning = false;
    }


}
