/*
 * All client state is static and guarded by the class lock, with one shared main-looper Handler
 * for timers. connect() stores the target and sink and opens a link that arms a connect timeout.
 * Connection-state callbacks are reposted to the main thread, where success cancels the timeout
 * and delays service discovery. Discovery starts a chain of writes, each driven by the previous
 * write's callback, ending in a CCCD write whose callback reports CONNECTED. Failures, timeouts
 * and drops close the link and schedule a reconnect whose delay grows with the failure count,
 * unless disconnect() or suspend() has stopped retries.
 */
package hu.belvator.rustproba;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * BLE GATT-kliens az Evr eszközhöz.
 *
 * <p>getRemoteDevice(cím).connectGatt() után az init-szekvencia írásai következnek, majd az
 * értesítések bekapcsolása a 0x1002 karakterisztikán. Váratlan bontás után
 * újracsatlakozik; kézi lecsatlakozás után nem. Állapotváltozásról a Sink-en szól.
 */
@SuppressLint("MissingPermission")
final class EvrGatt {

    private static final String TAG = "EvrGatt";


    // ==========================================================================
    // Figyelő csatorna
    // ==========================================================================

    /** Értesítések és állapotváltozások fogadója. */
    public interface Sink {
        void notify(byte[] payload);

        void state(String state, String error);
    }


    // ==========================================================================
    // Állapotok
    // ==========================================================================

    static final String STATE_CONNECTING = "CONNECTING";
    static final String STATE_CONNECTED = "CONNECTED";
    static final String STATE_DISCONNECTED = "DISCONNECTED";
    static final String STATE_CONNECT_FAILED = "CONNECT_FAILED";       // engedély-, cím- vagy GATT-hiba
    static final String STATE_CONNECT_TIMEOUT = "CONNECT_TIMEOUT";

    /**
     * Main-looper handler used for every timer and for replaying connection callbacks, so that
     * their handling runs on one thread.
     */
    private static final Handler H = new Handler(Looper.getMainLooper());

    /**
     * Read and written only under the class lock; onConnectTimeout and onConnection branch on its
     * current value.
     */
    private static String state = STATE_DISCONNECTED;


    /** Egymás utáni sikertelen kapcsolódások száma. */
    private static int fails;

    /** A kapcsolódás célcíme. */
    private static String target;

    /**
     * Holds the application context so that the static field keeps no shorter-lived context.
     */
    private static Context appCtx;

    /**
     * The only live link; callbacks carrying any other BluetoothGatt instance come from a closed
     * link and are ignored.
     */
    private static BluetoothGatt gatt;

    /** A connect() állítja be. */
    private static Sink sink;

    /**
     * Set by suspend() and cleared by resume() or connect(); while true, onReconnect does nothing.
     */
    private static boolean suspended;

    /** Kézi lecsatlakozás után nincs újracsatlakozás, amíg a connect() újra nem hívódik. */
    private static volatile boolean userDisconnect;
    /**
     * Kept as fixed instances so that removeCallbacks can cancel exactly these posts by identity.
     */
    private static final Runnable CONNECT_TIMEOUT = () -> onConnectTimeout();

    private static final Runnable RECONNECT = () -> onReconnect();

    private static final Runnable DISCOVER = () -> onDiscover();

    private static final BluetoothGattCallback CB = new BluetoothGattCallback() {

        // Arrives on a Bluetooth binder thread, so the handling is posted to H, where onConnection
        // runs under the class lock.
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            H.post(() -> onConnection(g, status, newState));
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "Services undiscovered: " + status);
                // The class lock is taken only around initFailed, because this callback runs off
                // the main thread.
                synchronized (EvrGatt.class) { initFailed(g, "A szolgáltatások nem találhatók (" + status + ")"); }
                return;
            }
            // Discovery success starts the init chain with its first step; later steps follow from
            // onCharacteristicWrite.
            EvrBleLogic.Step first = EvrBleLogic.initSequence()[0];
            if (!write(g, first.uuid16, first.value))
                synchronized (EvrGatt.class) { initFailed(g, null); }
        }

        // Régi API (33 alatt ez jön).
        @Override public void onCharacteristicChanged(BluetoothGatt g,
                                                      BluetoothGattCharacteristic c) {
            byte[] v = c.getValue();
            // The sink is read without the lock, so a notification can reach a sink that was just
            // replaced.
            if (v != null && sink != null) sink.notify(v);
        }

        // Új API (33+).
        @Override public void onCharacteristicChanged(BluetoothGatt g,
                                                      BluetoothGattCharacteristic c,
                                                      byte[] v) {
            // Same delivery as the legacy overload, with the value passed in rather than read from
            // the characteristic.
            if (v != null && sink != null) sink.notify(v);
        }

        // Az init-szekvencia következő lépése.
        @Override public void onCharacteristicWrite(BluetoothGatt g,
                                                    BluetoothGattCharacteristic c, int status) {
            // The next step depends only on which UUID was written, not on the write status. A
            // refused write ends the chain, so it fails the attempt like the first one.
            EvrBleLogic.Step next = EvrBleLogic.nextStepAfterWrite(EvrBleLogic.uuid16(c.getUuid()));
            // A null next step means the written UUID ends no chain step, so nothing further
            // happens.
            if (next == null) return;
            if (next.toCccd) enableNotifications(g);
            else if (!write(g, next.uuid16, next.value))
                synchronized (EvrGatt.class) { initFailed(g, null); }
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d,
                                                int status) {
            // Only the CCCD (0x2902) of the notify characteristic completes init; its status is
            // logged but does not block the CONNECTED report.
            if (EvrBleLogic.uuid16(d.getUuid()) == 0x2902
                    && EvrBleLogic.uuid16(d.getCharacteristic().getUuid()) == EvrBleLogic.CHAR_NOTIFY) {
                Log.i(TAG, "Init sequence complete (CCCD status " + status + ")");
                synchronized (EvrGatt.class) { connected(); }
            }
        }
    };


    /**
     * If no successful connected state arrives within this time, onConnectTimeout closes the
     * attempt.
     */
    static final long CONNECT_TIMEOUT_MS = 3_000;

    /**
     * Delay before the first reconnect after resume().
     */
    static final long SUSPEND_GRACE_MS = 500;

    private EvrGatt() { }
    private static BluetoothAdapter adapter(Context context) {
        BluetoothManager manager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the system has no Bluetooth service; openGatt then fails with the bad-address
        // error.
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Clears gatt even when close() throws, so later callbacks from the old link fail the identity
     * check.
     */
    private static void closeGatt() {
        try { if (gatt != null) gatt.close(); } catch (Exception e) { Log.w(TAG, "close", e); }
        gatt = null;
    }

    /**
     * Azonnal kapcsolódik. "" = OK, különben a hiba.
     */
    public static synchronized String connect(Context context, String address, Sink sink) {
        appCtx = context.getApplicationContext();
        EvrGatt.sink = sink;
        userDisconnect = false;
        suspended = false;
        fails = 0;
        target = address;
        return openGatt(appCtx, address);
    }

    private static void connected() {
        fails = 0;                                     // sikeres kapcsolat: nullázódik a hibaszámláló
        setState(STATE_CONNECTED, null);
    }

    /**
     * Kézi lecsatlakozás: nincs újracsatlakozás, amíg a connect() újra nem hívódik.
     */
    public static synchronized void disconnect() {
        // Volatile and set first, so reconnect decisions that read it see the manual disconnect.
        userDisconnect = true;
        // Cancels every pending post on H, including timers and connection callbacks already
        // replayed from the binder thread.
        H.removeCallbacksAndMessages(null);
        try { if (gatt != null) gatt.disconnect(); } catch (Exception e) { Log.w(TAG, "disconnect", e); }

        closeGatt();
        target = null;
        setState(STATE_DISCONNECTED, null);
    }

    /**
     * Runs as the CCCD step of the init chain. A missing service makes getService return null, and
     * the resulting exception reaches the catch, which fails the attempt.
     */
    private static void enableNotifications(BluetoothGatt g) {
        try {
            BluetoothGattCharacteristic c = g.getService(EvrBleLogic.of16(EvrBleLogic.SERVICE))
                    .getCharacteristic(EvrBleLogic.of16(EvrBleLogic.CHAR_NOTIFY));
            if (c == null) {
                synchronized (EvrGatt.class) { initFailed(g, null); return; }
            }
            BluetoothGattDescriptor d = c.getDescriptor(EvrBleLogic.of16(0x2902));
            // Depends on index 2 of the init sequence being the enable-notify step; reordering
            // that sequence changes the bytes written here.
            byte[] enable = EvrBleLogic.initSequence()[2].value;   // enable-notify
            boolean writing = false;
            if (d != null) {
                // From API 33 the value is passed with the call and success is a status code;
                // older releases set it on the descriptor and return a boolean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    writing = g.writeDescriptor(d, enable) == BluetoothGatt.GATT_SUCCESS;
                else {
                    d.setValue(enable);
                    writing = g.writeDescriptor(d);
                }
            }
            // Enables local delivery of notifications even when no descriptor write was started.
            g.setCharacteristicNotification(c, true);
            if (!writing) {
                synchronized (EvrGatt.class) { connected(); }   // nincs CCCD-írás → nincs descriptor callback
            }
        } catch (Exception e) {
            Log.w(TAG, "enableNotifications", e);
            synchronized (EvrGatt.class) { initFailed(g, null); }
        }
    }

    public static synchronized int fails() { return fails; }

    /**
     * The link is up but its init failed (discovery or a write refused): CONNECT_FAILED, then the
     * link is closed and retried like a dropped one, since the connect timeout is already gone.
     * Callers hold the class lock.
     */
    private static void initFailed(BluetoothGatt g, String error) {
        // A stale link's failure must not touch the state or timers of the current link.
        if (g != gatt) return;
        setState(STATE_CONNECT_FAILED, error);
        H.removeCallbacks(DISCOVER);
        closeGatt();
        // Base delay from EvrBleLogic for a GATT failure, stretched by the incremented failure
        // count; a negative result schedules no retry and leaves the CONNECT_FAILED state in
        // place.
        int delay = EvrKeepLogic.stretch(
                EvrBleLogic.reconnectDelay(userDisconnect, !suspended, BluetoothGatt.GATT_FAILURE), ++fails);
        if (delay >= 0) schedule(delay);
    }

    static void onConnectTimeout() {
        synchronized (EvrGatt.class) {
            // Only an attempt still connecting can time out; once onConnection has cancelled the
            // timer or the state has moved on, a late run does nothing.
            if (!STATE_CONNECTING.equals(state)) return;
            Log.w(TAG, "Connect timeout: " + target);

            closeGatt();
            // On a retry the state stays CONNECTING until openGatt reports again; CONNECT_TIMEOUT
            // is reported only when no retry follows.
            int delay = EvrKeepLogic.stretch(
                    EvrBleLogic.timeoutAction(userDisconnect, true), ++fails);
            if (delay >= 0) schedule(delay);
            else setState(STATE_CONNECT_TIMEOUT, null);
        }
    }

    static void onReconnect() {
        synchronized (EvrGatt.class) {
            // A manual disconnect, a suspend or a cleared target before this post ran means no
            // link is opened.
            if (userDisconnect || suspended || target == null || appCtx == null) return;
            openGatt(appCtx, target);
        }
    }

    static void onDiscover() {
        BluetoothGatt g;
        // Only the reference is read under the lock; discoverServices runs outside it.
        synchronized (EvrGatt.class) { g = gatt; }
        if (g == null) return;                                  // közben lezárult a kapcsolat
        try { Log.i(TAG, "discoverServices: " + g.discoverServices()); }
        catch (Exception e) { Log.w(TAG, "discoverServices", e); }
    }

    // ==========================================================================
    // GATT connection lifecycle
    // ==========================================================================

    private static synchronized void onConnection(BluetoothGatt g, int status, int newState) {
        // Ignores events from links already replaced or closed by openGatt, suspend or disconnect.
        if (g != gatt) return;

        // A non-success status with newState CONNECTED matches neither branch and is ignored,
        // leaving the connect timeout armed.
        if (status == BluetoothGatt.GATT_SUCCESS
                && newState == BluetoothProfile.STATE_CONNECTED) {
            H.removeCallbacks(CONNECT_TIMEOUT);
            Log.i(TAG, "Connected, discovering services in 600 ms");

            // Discovery is posted as DISCOVER so that a drop or initFailed can cancel it.
            H.postDelayed(DISCOVER, EvrBleLogic.DISCOVER_DELAY_MS);

        } else if (newState != BluetoothProfile.STATE_CONNECTED) {
            Log.i(TAG, "Disconnected: status=" + status + " newState=" + newState);
            H.removeCallbacks(CONNECT_TIMEOUT);
            H.removeCallbacks(DISCOVER);
            closeGatt();
            // Élő kapcsolat bontása után a korábbi hibákat feledjük.
            if (!STATE_CONNECTED.equals(state)) fails += 1; else fails = 1;
            int delay = EvrKeepLogic.stretch(
                    EvrBleLogic.reconnectDelay(userDisconnect, !suspended, status), fails);
            // A negative delay means no retry, and the final state is chosen from the status;
            // otherwise DISCONNECTED is reported and a reconnect is scheduled.
            if (delay < 0) setState(EvrBleLogic.stateAfterFinalDisconnect(status), null);
            else { setState(STATE_DISCONNECTED, null); schedule(delay); }
        }
    }

    // ==========================================================================
    // Kapcsolatnyitás
    // ==========================================================================

    private static String openGatt(Context context, String address) {
        // The previous link is closed first, so there is at most one open link.
        closeGatt();                                            // egy kapcsolat egyszerre
        // Reported before the address is resolved, so a bad address shows CONNECTING followed by
        // CONNECT_FAILED.
        setState(STATE_CONNECTING, null);
        BluetoothDevice device;
        // An invalid address makes getRemoteDevice throw, and a null adapter throws here too; both
        // map to the bad-address error.
        try { device = adapter(context).getRemoteDevice(address); }
        catch (Exception e) {
            setState(STATE_CONNECT_FAILED, ERR_BAD_ADDR);
            return ERR_BAD_ADDR;
        }
        // Direct connection (autoConnect false) over the LE transport, with CB receiving every
        // callback for this link.
        try { gatt = device.connectGatt(context, false, CB, BluetoothDevice.TRANSPORT_LE); }
        catch (SecurityException e) {
            Log.w(TAG, "BLE connect: nincs engedély", e);
            gatt = null;
            setState(STATE_CONNECT_FAILED, ERR_NO_PERMISSION);

            return ERR_NO_PERMISSION;
        }
        if (gatt == null) {
            setState(STATE_CONNECT_FAILED, ERR_CANNOT_OPEN);
            return ERR_CANNOT_OPEN;
        }
        // Removing first keeps at most one timeout pending across repeated opens.
        H.removeCallbacks(CONNECT_TIMEOUT);

        H.postDelayed(CONNECT_TIMEOUT, CONNECT_TIMEOUT_MS);
        return "";
    }

    private static final String ERR_NO_PERMISSION = "Nincs engedély a Bluetooth-kapcsolathoz";

    private static final String ERR_CANNOT_OPEN = "A kapcsolat nem nyitható";

    private static final String ERR_BAD_ADDR = "Érvénytelen Bluetooth-cím";

    public static synchronized void resume() {
        // Resumes only a suspended session that still has a target and was not manually
        // disconnected.
        if (userDisconnect || target == null || !suspended) return;
        suspended = false;
        // Failures counted before the suspend do not lengthen the first delay after it.
        fails = 0;

        schedule(SUSPEND_GRACE_MS);
    }

    private static void schedule(long delayMillis) {
        // Replaces any pending reconnect, so at most one is queued.
        H.removeCallbacks(RECONNECT);
        H.postDelayed(RECONNECT, delayMillis);
    }

    private static void setState(String newState, String error) {
        state = newState;
        // The sink runs with the class lock held, on the caller's thread or the main thread.
        if (sink != null) sink.state(newState, error);
    }

    public static synchronized String state() { return state; }

    public static synchronized void suspend() {
        // Without a target or after a manual disconnect there is nothing to suspend.
        if (userDisconnect || target == null) return;
        suspended = true;
        // Drops all pending timers and replayed callbacks, then closes the link; target stays set
        // so resume() can reopen it.
        H.removeCallbacksAndMessages(null);
        closeGatt();

        setState(STATE_DISCONNECTED, null);
    }


    public static synchronized String target() { return target; }

    /**
     * Returns whether the write was started, not whether it completed; completion arrives in
     * onCharacteristicWrite. A null service, a missing characteristic or any exception gives
     * false.
     */
    private static boolean write(BluetoothGatt g, int uuid16, byte[] payload) {
        try {
            BluetoothGattCharacteristic c = g.getService(EvrBleLogic.of16(EvrBleLogic.SERVICE))
                    .getCharacteristic(EvrBleLogic.of16(uuid16));
            if (c == null) return false;
            // The write type is chosen from the characteristic's properties.
            int type = EvrBleLogic.writeTypeFor(c.getProperties());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                return g.writeCharacteristic(c, payload, type) == BluetoothGatt.GATT_SUCCESS;
            // Before API 33 the value and write type are stored on the characteristic object, and
            // the call itself returns the boolean.
            c.setWriteType(type);
            c.setValue(payload);
            return g.writeCharacteristic(c);
        } catch (Exception e) {
            Log.w(TAG, "write " + Integer.toHexString(uuid16), e);
            return false;
        }
    }
}
