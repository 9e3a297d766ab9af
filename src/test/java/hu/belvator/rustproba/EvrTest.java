/*
 * Tests the EVR-2 Bluetooth LE link: EvrBle's static calls as the core uses them, EvrService as
 * the foreground service that keeps the connection, and the files it writes under
 * files/evr/ble-raw. setUp enables a BLE adapter with all permissions and gives every GATT
 * connection to the device a fresh service built by evr. The evrChars and regWriteProps fields
 * change that service's shape before a test connects. service starts the foreground service from
 * EvrBle.connect's start intent. linkUp brings the link up and waits past the discovery delay, and
 * idle advances the main looper's clock so retry timers and status updates run.
 */
package hu.belvator.rustproba;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** EVR-2 over BLE: EvrBle as the core calls it, EvrService/EvrGatt on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class EvrTest {
    static final String MAC = "AA:BB:CC:DD:EE:01";
    final Application app = RuntimeEnvironment.getApplication();
    BluetoothAdapter ba;
    BluetoothDevice dev;
    /**
     * When false, the service is advertised with no characteristics, so the first init write
     * fails.
     */
    boolean evrChars = true;
    /**
     * Properties of characteristic 0x1003: 8 is PROPERTY_WRITE, and 0 makes it unwritable.
     */
    int regWriteProps = 8;

    @Before
    public void setUp() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ba = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(ba).setEnabled(true);
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION);
        dev = ba.getRemoteDevice(MAC);
        // The device answers discovery with the EVR service (0x1000), or without its characteristics.
        shadowOf(dev).setGattConnectionInterceptor(g -> shadowOf(g).addDiscoverableService(evr()));
    }

    BluetoothGattService evr() {
        // Built anew on each connection, so changing the fields before connecting takes effect.
        BluetoothGattService s = new BluetoothGattService(EvrBleLogic.of16(0x1000), 0);
        if (!evrChars) return s;
        // Properties 8 and 16 are PROPERTY_WRITE and PROPERTY_NOTIFY; permissions 16 and 1 are
        // PERMISSION_WRITE and PERMISSION_READ.
        s.addCharacteristic(new BluetoothGattCharacteristic(EvrBleLogic.of16(0x1005), 8, 16));
        s.addCharacteristic(new BluetoothGattCharacteristic(EvrBleLogic.of16(0x1003), regWriteProps, 16));
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(EvrBleLogic.of16(0x1002), 16, 1);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which the init
        // writes to enable notifications.
        n.addDescriptor(new BluetoothGattDescriptor(EvrBleLogic.of16(0x2902), 16));
        s.addCharacteristic(n);
        return s;
    }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    ServiceController<EvrService> service(String addr) {
        // An empty string from connect means accepted; the start intent is then taken from the
        // shadow and replayed into a built service.
        assertEquals("", EvrBle.connect(app, addr));
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(EvrService.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildService(EvrService.class, i).create().startCommand(0, 1);
    }

    /** The link comes up; after 600 ms discovery runs the init chain. */
    BluetoothGatt linkUp() {
        // The list is live, so it is fetched before the change, and its last entry afterwards is
        // the newest GATT.
        List<BluetoothGatt> gs = shadowOf(dev).getBluetoothGatts();
        shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        // 700 ms passes the 600 ms delay before discovery, so the init writes have run by the time
        // this returns.
        idle(700);
        return gs.get(gs.size() - 1);
    }

    String file(String name) throws Exception {
        File f = new File(app.getFilesDir(), "evr/ble-raw/" + name);
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The foreground notification uses id 32; null means it is gone.
     */
    Notification note() { return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(32); }

    /**
     * String.valueOf turns a missing extra into the text null, so an absent title fails the
     * comparison instead of throwing.
     */
    static String text(Notification n, String key) { return String.valueOf(n.extras.getCharSequence(key)); }

    @Test
    public void availabilityAnswersNoBleOffAvailable() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals("no_ble", EvrBle.availability(app));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(ba).setEnabled(false);
        assertEquals("off", EvrBle.availability(app));
        // With the adapter off, startScan returns the error text instead of an empty string.
        assertEquals("A Bluetooth ki van kapcsolva", EvrBle.startScan(app));
        shadowOf(ba).setEnabled(true);
        assertEquals("available", EvrBle.availability(app));
    }

    static ScanResult adv(BluetoothDevice d, int page, int rssi, int len) {
        // Lays out one AD structure of length len - 1 and type 0xFF, manufacturer-specific data,
        // with the page number at byte 29; for len 62 the hex starts 3DFF.
        byte[] rec = new byte[len];
        rec[0] = (byte) (len - 1);
        rec[1] = (byte) 0xFF;
        rec[29] = (byte) page;
        return new ScanResult(d, ScanRecord.parseFromBytes(rec), rssi, 0);
    }

    @Test
    public void scanReportsEachRecordOncePerAddressAndPageUntilStopped() {
        shadowOf(dev).setName("EVR-2");
        BluetoothDevice other = ba.getRemoteDevice("AA:BB:CC:DD:EE:02");
        assertEquals("", EvrBle.startScan(app));
        ScanCallback cb = shadowOf(ba.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        cb.onScanResult(1, adv(dev, 1, -60, 62));
        // A later record for the same address and page replaces the earlier one, so r is -50 and
        // -60 never appears.
        cb.onScanResult(1, adv(dev, 1, -50, 62));
        cb.onScanResult(1, adv(dev, 2, -55, 62));
        cb.onScanResult(1, adv(other, 1, -70, 62));
        // The 31-byte record of the other device is expected not to be reported.
        cb.onScanResult(1, adv(other, 3, -70, 31));
        String ev = EvrBle.drain();
        // Splitting on the event marker yields one more piece than there are adv events, so three
        // are expected: dev page 1, dev page 2 and other page 1.
        assertEquals(3, ev.split("\"t\":\"adv\"").length - 1);
        assertTrue(ev.contains("{\"t\":\"adv\",\"a\":\"" + MAC + "\",\"n\":\"EVR-2\",\"r\":-50,\"h\":\"3DFF"));
        assertFalse(ev.contains("-60"));
        assertTrue(ev.endsWith("{\"t\":\"state\",\"s\":\"SCANNING\"}]"));
        // drain empties the queue, so a second call returns an empty string.
        assertEquals("", EvrBle.drain());
        EvrBle.stopScan(app);
        assertTrue(shadowOf(ba.getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertEquals("[{\"t\":\"state\",\"s\":\"DISCONNECTED\"}]", EvrBle.drain());
    }

    @Test
    public void connectRunsForegroundServiceGattInitJournalAndNotification() throws Exception {
        ServiceController<EvrService> c = service(MAC);
        assertEquals(32, shadowOf(c.get()).getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, c.get().getForegroundServiceType());
        BluetoothGatt g = linkUp();
        BluetoothGattService s = g.getService(EvrBleLogic.of16(0x1000));
        assertEquals("0F", EvrBleLogic.hex(s.getCharacteristic(EvrBleLogic.of16(0x1005)).getValue()));
        assertEquals("010203040506", EvrBleLogic.hex(s.getCharacteristic(EvrBleLogic.of16(0x1003)).getValue()));
        BluetoothGattCharacteristic n = s.getCharacteristic(EvrBleLogic.of16(0x1002));
        assertEquals("0100", EvrBleLogic.hex(n.getDescriptor(EvrBleLogic.of16(0x2902)).getValue()));
        assertTrue(file("status.json").contains("\"state\":\"CONNECTED\",\"addr\":\"" + MAC + "\""));

        byte[] bat = new byte[20];
        bat[0] = (byte) 0xCC; bat[1] = 0x55; bat[2] = 1; bat[3] = 87;
        // A frame beginning CC 55 01 and one beginning A5 arrive as notifications; only the second
        // is journalled to the segment file.
        shadowOf(g).getGattCallback().onCharacteristicChanged(g, n, bat);
        shadowOf(g).getGattCallback().onCharacteristicChanged(g, n, new byte[] {(byte) 0xA5, 7});
        idle(2000);
        String seg = file("seg-00000001.jsonl");
        assertTrue(seg.contains("\"h\":\"A507\"") && !seg.contains("CC5501"));
        assertEquals("0 lövés · függő feltöltés: 0 · feldolgozásra vár", text(note(), Notification.EXTRA_TEXT));
        // status.json takes the state frame at most once a second (wall clock, which Robolectric leaves real here).
        Thread.sleep(1000);
        idle(1000);
        // After a real second the next state frame is let through, and status.json carries the
        // CC550157 frame under b.
        assertTrue(file("status.json").contains("\"b\":\"CC550157"));
        // The core's run of nativeIngest writes app-status.json.
        Files.write(new File(app.getFilesDir(), "evr/ble-raw/app-status.json").toPath(),
                ("{\"t\":" + System.currentTimeMillis() + ",\"shots\":3,\"pending\":2}").getBytes());
        // After 2 s of clock, the notification shows the shots and pending counts from that file.
        idle(2000);
        assertEquals("EVR-2 kapcsolódva", text(note(), Notification.EXTRA_TITLE));
        assertEquals("3 lövés · függő feltöltés: 2", text(note(), Notification.EXTRA_TEXT));
        c.destroy();
    }

    @Test
    public void dropReconnectsWithBackoffUntilDisconnectCall() throws Exception {
        ServiceController<EvrService> c = service(MAC);
        linkUp();
        List<BluetoothGatt> gs = shadowOf(dev).getBluetoothGatts();
        // A disconnect with a non-success status must lead to a new GATT within 100 ms.
        shadowOf(dev).simulateGattConnectionChange(8, BluetoothGatt.STATE_DISCONNECTED);
        idle(100);
        assertEquals(2, gs.size());
        assertTrue(file("seg-00000001.jsonl").matches("\\{\"k\":\"r\",\"t\":\\d+}\n\\{\"k\":\"r\",\"t\":\\d+}\n"));
        // Unanswered attempts time out after 3 s and retry after 100 ms, from the 11th failure after 10 s.
        for (int i = 0; i < 9; i++) idle(3100);
        // Each 3.1 s covers a 3 s timeout plus the 100 ms retry, so nine rounds raise the count
        // from 2 to 11.
        assertEquals(11, gs.size());
        idle(5100);
        // The 11th attempt takes 3 s to time out and then waits 10 s before retrying, so nothing
        // new appears after 5.1 s and the 12th opens by 13 s.
        assertEquals(11, gs.size());
        assertEquals("EVR-2: újrakapcsolódás… (11. próba)", text(note(), Notification.EXTRA_TITLE));
        idle(7900);
        assertEquals(12, gs.size());

        EvrBle.disconnect(app);
        // disconnect stops the service, and once it is destroyed no retry may open another link
        // within 20 s.
        assertEquals(EvrService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        c.destroy();
        idle(20_000);
        assertEquals(12, gs.size());
        assertNull(note());
        assertTrue(file("status.json").contains("\"state\":\"DISCONNECTED\""));
        assertTrue(EvrBle.drain().endsWith("{\"t\":\"state\",\"s\":\"DISCONNECTED\"}]"));
    }

    @Test
    public void bluetoothOffPausesOnResumesAndNotificationButtonDisconnects() throws Exception {
        ServiceController<EvrService> c = service(MAC);
        BluetoothGatt g = linkUp();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(1000);
        // Bluetooth turning off closes the GATT and records the off error in status.json and in
        // the notification title.
        assertTrue(shadowOf(g).isClosed());
        assertTrue(file("status.json").contains("\"err\":\"A Bluetooth ki van kapcsolva\""));
        assertEquals("EVR-2: a Bluetooth ki van kapcsolva", text(note(), Notification.EXTRA_TITLE));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(500);
        List<BluetoothGatt> gs = shadowOf(dev).getBluetoothGatts();
        // Turning Bluetooth back on opens a new GATT within 500 ms without any connect call.
        assertEquals(2, gs.size());
        g = linkUp();
        assertTrue(file("status.json").contains("\"state\":\"CONNECTED\""));

        // The notification's first action carries the disconnecting intent, which is replayed into
        // the running service.
        Intent bontas = shadowOf(note().actions[0].actionIntent).getSavedIntent();
        c.withIntent(bontas).startCommand(0, 2);
        idle(10_000);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertTrue(shadowOf(g).isClosed());
        // No reconnect follows within 10 s of clock.
        assertEquals(2, gs.size());
        // Gone for good: the state update posted on the way out must not bring it back.
        assertNull(note());
    }

    @Test
    public void connectFailedClosesTheLinkAndOutlivesTheWayOut() throws Exception {
        evrChars = false; // the first init write is refused
        ServiceController<EvrService> c = service(MAC);
        List<BluetoothGatt> gs = shadowOf(dev).getBluetoothGatts();
        shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        // Discovery finds no characteristics, so within 600 ms the state is CONNECT_FAILED and the
        // first GATT is closed.
        idle(600);
        assertTrue(file("status.json").contains("\"state\":\"CONNECT_FAILED\""));
        assertEquals("EVR-2: nem sikerült kapcsolódni", text(note(), Notification.EXTRA_TITLE));
        assertTrue(shadowOf(gs.get(0)).isClosed());
        EvrBle.disconnect(app);
        c.destroy();
        // Disconnecting and destroying the service must not overwrite the CONNECT_FAILED state.
        assertTrue(file("status.json").contains("\"state\":\"CONNECT_FAILED\""));
    }

    @Test
    public void refusedLaterInitWriteClosesTheLinkAndRetries() throws Exception {
        regWriteProps = 0; // 0x1003 takes no writes: the second step of the init is refused
        ServiceController<EvrService> c = service(MAC);
        List<BluetoothGatt> gs = shadowOf(dev).getBluetoothGatts();
        linkUp();
        // The refused second write closes that GATT and opens a second one, leaving the state
        // CONNECTING.
        assertTrue(shadowOf(gs.get(0)).isClosed());
        assertEquals(2, gs.size());
        assertTrue(file("status.json").contains("\"state\":\"CONNECTING\""));
        c.destroy();
    }

    @Test
    public void simInDebugBuildAndRefusedConnects() throws Exception {
        // A SIM: address is accepted in a debuggable build and reports CONNECTED after 600 ms.
        ServiceController<EvrService> c = service("SIM:proba");
        idle(600);
        assertTrue(file("status.json").contains("\"state\":\"CONNECTED\",\"addr\":\"SIM:proba\""));
        c.withIntent(new Intent(app, EvrService.class).setAction(EvrService.ACTION_SIM_FRAME)
                .putExtra(EvrService.EXTRA_HEX, "a5070b")).startCommand(0, 2);
        assertTrue(file("seg-00000001.jsonl").contains("\"h\":\"A5070B\""));
        c.destroy();

        assertEquals("Érvénytelen Bluetooth-cím", EvrBle.connect(app, "AA:BB:CC"));
        // The refused address leaves one CONNECT_FAILED event for the core to drain.
        assertEquals("[{\"t\":\"state\",\"s\":\"CONNECT_FAILED\"}]", EvrBle.drain());
        // Clearing FLAG_DEBUGGABLE makes a SIM: address invalid, like any malformed address.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("Érvénytelen Bluetooth-cím", EvrBle.connect(app, "SIM:proba"));
        shadowOf(app).denyPermissions(BLUETOOTH_CONNECT);
        assertEquals("Nincs engedély a Bluetooth-kapcsolathoz", EvrBle.connect(app, MAC));
        // None of the refused connects started a service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void fallbackConnectsInProcessAndReportsThroughDrain() {
        // Started from the background, Android refuses the foreground service.
        Context bg = new ContextWrapper(app) {
            // Returns itself, so code that switches to the application context still reaches the
            // throwing startForegroundService.
            @Override public Context getApplicationContext() { return this; }
            @Override public ComponentName startForegroundService(Intent i) {
                throw new ForegroundServiceStartNotAllowedException("háttérből");
            }
        };
        // connect still succeeds but runs the link inside the process, so no service start is
        // recorded.
        assertEquals("", EvrBle.connect(bg, MAC));
        assertNull(shadowOf(app).getNextStartedService());
        BluetoothGatt g = linkUp();
        BluetoothGattCharacteristic n = g.getService(EvrBleLogic.of16(0x1000)).getCharacteristic(EvrBleLogic.of16(0x1002));
        shadowOf(g).getGattCallback().onCharacteristicChanged(g, n, new byte[] {1, 2});
        // In process, state changes and notifications are queued for drain in the order they
        // happened.
        assertEquals("[{\"t\":\"state\",\"s\":\"CONNECTING\"},{\"t\":\"state\",\"s\":\"CONNECTED\"},"
                + "{\"t\":\"notify\",\"h\":\"0102\"}]", EvrBle.drain());
        EvrBle.disconnect(bg);
        assertTrue(shadowOf(g).isClosed());
        idle(5000);
        // After disconnect, 5 s of clock brings no reconnect attempt.
        assertEquals(1, shadowOf(dev).getBluetoothGatts().size());
        assertTrue(EvrBle.drain().endsWith("{\"t\":\"state\",\"s\":\"DISCONNECTED\"}]"));

        // In process again, then the service starts: the in-process link is closed.
        assertEquals("", EvrBle.connect(bg, MAC));
        g = linkUp();
        // A service start through the app context closes the in-process link.
        assertEquals("", EvrBle.connect(app, MAC));
        assertTrue(shadowOf(g).isClosed());
    }
}
