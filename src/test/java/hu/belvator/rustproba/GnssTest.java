package hu.belvator.rustproba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** GNSS: NTRIP/Wi-Fi links to a caster stand-in on 127.0.0.1, HTTP, status service, tones, web page. */
@RunWith(RobolectricTestRunner.class)
public class GnssTest {
    /** A network whose lookups Android's per-network resolver would do; the JVM's does them here. */
    static final class Net extends Network {
        final boolean down;
        Net(int id, boolean down) { super(id); this.down = down; }
        @Override public InetAddress getByName(String h) throws UnknownHostException {
            return getAllByName(h)[0];
        }
        @Override public InetAddress[] getAllByName(String h) throws UnknownHostException {
            if (down) throw new UnknownHostException("nincs útvonal");
            return InetAddress.getAllByName(h);
        }
    }

    private Application app;
    private ConnectivityManager cm;
    /** The NTRIP caster stand-in: a listening socket on 127.0.0.1 (connections wait in its backlog). */
    private ServerSocket caster;
    private final List<java.io.Closeable> fillers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PushNative.ensure(app);
        cm = app.getSystemService(ConnectivityManager.class);
        caster = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() throws Exception {
        GnssService.nativeDisconnect();
        GnssNet.cellularStop();
        caster.close();
        for (java.io.Closeable s : fillers) s.close();
    }

    private JSONObject core() throws Exception {
        String s = GnssService.nativeStatus();
        return s.isEmpty() ? null : new JSONObject(s);
    }

    private Net addWifi(int id, boolean down) {
        Net n = new Net(id, down);
        shadowOf(cm).addNetwork(n, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(n, nc);
        return n;
    }

    @Test
    public void dialRegistersNtripLinkOverCellularWhenItComesElseDefault() throws Exception {
        GnssNet.cellularStart(app);
        ConnectivityManager.NetworkCallback cb = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Net cell = new Net(5, false);
        new Thread(() -> {
            try { Thread.sleep(300); } catch (InterruptedException ignored) { }
            cb.onAvailable(cell);
        }).start();
        int h = GnssNet.dial(app, "127.0.0.1", caster.getLocalPort(), 2000, 3000);
        assertTrue(h >= 0);
        assertEquals("cellular", GnssNet.via());
        assertEquals("", GnssNet.error());
        assertEquals(1, shadowOf(cell).boundSocketCount());
        assertEquals("ntrip-kapcsolat #" + h, core().getString("text"));
        assertFalse(core().getBoolean("wifi"));

        cb.onLost(cell);
        int h2 = GnssNet.dial(app, "localhost", caster.getLocalPort(), 2000, 300);
        assertEquals(h + 1, h2);
        assertEquals("default", GnssNet.via());
        assertEquals(1, shadowOf(cell).boundSocketCount());
        GnssNet.cellularStop();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void dialFailuresNameTheirClassAndLeaveTheLinkAlone() throws Exception {
        int h = GnssNet.dial(app, "127.0.0.1", caster.getLocalPort(), 2000, 0);
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        assertEquals(-1, GnssNet.dial(app, "127.0.0.1", port, 2000, 0));
        assertTrue(GnssNet.error(), GnssNet.error().startsWith("refused|"));
        assertEquals(-1, GnssNet.dial(app, "nosuch.invalid", 2101, 2000, 0));
        assertTrue(GnssNet.error(), GnssNet.error().startsWith("unknownhost|"));
        // A caster whose backlog is full lets the SYN go unanswered.
        ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        fillers.add(full);
        while (true) {
            Socket f = new Socket();
            fillers.add(f);
            try { f.connect(full.getLocalSocketAddress(), 300); } catch (java.net.SocketTimeoutException e) { break; }
        }
        assertEquals(-1, GnssNet.dial(app, "127.0.0.1", full.getLocalPort(), 300, 0));
        assertTrue(GnssNet.error(), GnssNet.error().startsWith("timeout|"));
        assertEquals("ntrip-kapcsolat #" + h, core().getString("text"));
    }

    @Test
    public void openWifiHttpGetAndNetworksUseTheChosenNetworkWithFallback() throws Exception {
        Net wifi = addWifi(7, false);
        Net dead = addWifi(8, true);
        JSONObject listed = null;
        JSONArray nets = new JSONArray(GnssNet.networks(app));
        for (int i = 0; i < nets.length(); i++)
            if (nets.getJSONObject(i).getLong("id") == wifi.getNetworkHandle()) listed = nets.getJSONObject(i);
        assertEquals("[\"wifi\"]", listed.getJSONArray("transports").toString());
        assertTrue(listed.getBoolean("internet"));

        int h = GnssNet.openWifi(app, "127.0.0.1", caster.getLocalPort(), 2000, wifi.getNetworkHandle());
        assertTrue(h >= 0);
        assertEquals("wifi", GnssNet.via());
        assertEquals(1, shadowOf(wifi).boundSocketCount());
        assertTrue(core().getBoolean("wifi"));
        assertEquals(h + 1, GnssNet.openWifi(app, "127.0.0.1", caster.getLocalPort(), 2000, 4242L));
        assertEquals(1, shadowOf(wifi).boundSocketCount());

        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/", x -> {
            byte[] b = "<html>Vevő</html>".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        page.start();
        try {
            String url = "http://127.0.0.1:" + page.getAddress().getPort() + "/";
            assertEquals("<html>Vevő</html>", GnssNet.httpGet(app, url, 3000, wifi.getNetworkHandle()));
            assertEquals(2, shadowOf(wifi).boundSocketCount());
            assertEquals("<html>Vevő</html>", GnssNet.httpGet(app, url, 3000, dead.getNetworkHandle()));
        } finally {
            page.stop(0);
        }
        String gone = "http://127.0.0.1:" + page.getAddress().getPort() + "/";
        assertNull(GnssNet.httpGet(app, gone, 1000, dead.getNetworkHandle()));
        assertTrue(GnssNet.error(), GnssNet.error().contains("(hálózathoz kötve: nincs útvonal)"));
        assertEquals(-1, GnssNet.openWifi(app, "127.0.0.1", page.getAddress().getPort(), 1000,
                wifi.getNetworkHandle()));
        assertTrue(GnssNet.error(), GnssNet.error().startsWith("Wifi connect failed: ")
                && GnssNet.error().contains("(hálózathoz kötve: "));
    }

    private ServiceController<GnssService> startService(boolean viaWifi) {
        GnssService.start(app, viaWifi);
        Intent i = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(GnssService.class, i).create().startCommand(0, 1);
    }

    @Test
    public void serviceMirrorsCoreStatusTakesWifiLockAndBontasDisconnects() throws Exception {
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, app.getPackageManager()
                .getServiceInfo(new android.content.ComponentName(app, GnssService.class), 0)
                .getForegroundServiceType());
        int h = GnssNet.openWifi(app, "127.0.0.1", caster.getLocalPort(), 2000, -1);
        ServiceController<GnssService> sc = startService(false);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(31);
        assertEquals("GNSS-vevő csatlakoztatva", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("wifi-kapcsolat #" + h, n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(n, shadowOf(sc.get()).getLastForegroundNotification());
        WifiManager wm = app.getSystemService(WifiManager.class);
        assertEquals(1, shadowOf(wm).getActiveLockCount());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        int h2 = GnssNet.dial(app, "127.0.0.1", caster.getLocalPort(), 2000, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("ntrip-kapcsolat #" + h2,
                shadowOf(nm).getNotification(31).extras.getString(Notification.EXTRA_TEXT));

        Notification.Action bontas = n.actions[0];
        assertEquals("Bontás", bontas.title.toString());
        sc.withIntent(shadowOf(bontas.actionIntent).getSavedIntent()).startCommand(0, 2);
        assertNull(core());
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        assertEquals(0, nm.getActiveNotifications().length);
        sc.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(wm).getActiveLockCount());
    }

    @Test
    public void serviceStaysWhileLinkLivesAndStopsWhenCoreStatusEmpties() throws Exception {
        GnssNet.dial(app, "127.0.0.1", caster.getLocalPort(), 2000, 0);
        ServiceController<GnssService> sc = startService(false);
        assertEquals(0, shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());
        GnssService.stop(app);
        sc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertFalse(shadowOf(sc.get()).isStoppedBySelf());
        GnssService.nativeDisconnect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
    }

    @Test
    public void tonePlaysTheNamedToneAndVibrates() {
        Vibrator v = app.getSystemService(Vibrator.class);
        shadowOf(v).setHasVibrator(true);
        GnssTone.tone("ok");
        GnssTone.tone("warn");
        GnssTone.tone("nincs-ilyen");
        List<ShadowToneGenerator.Tone> played = ShadowToneGenerator.getPlayedTones();
        assertEquals(2, played.size());
        assertEquals(ToneGenerator.TONE_PROP_PROMPT, played.get(0).type());
        assertEquals(Duration.ofMillis(250), played.get(0).duration());
        assertEquals(ToneGenerator.TONE_SUP_ERROR, played.get(1).type());
        assertEquals(700, shadowOf(v).getMilliseconds());
    }

    @Test
    public void receiverPageOpensOnItsWifiAndUnbindsWhenClosed() throws Exception {
        assertEquals(app.getPackageName() + ":receiverweb", app.getPackageManager().getActivityInfo(
                new android.content.ComponentName(app, ReceiverWebActivity.class), 0).processName);
        Net wifi = addWifi(7, false);
        ReceiverWebActivity.open(app, "vevo.local", wifi.getNetworkHandle());
        Intent i = shadowOf(app).getNextStartedActivity();
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ActivityController<ReceiverWebActivity> ac = Robolectric.buildActivity(ReceiverWebActivity.class, i).setup();
        WebView web = (WebView) ((ViewGroup) ac.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://vevo.local/", shadowOf(web).getLastLoadedUrl());
        assertEquals(wifi, cm.getBoundNetworkForProcess());
        assertNotNull(ac.get().getActionBar());
        assertEquals("Vevő beállításai", ac.get().getTitle().toString());
        ac.pause().stop().destroy();
        assertNull(cm.getBoundNetworkForProcess());

        ReceiverWebActivity.open(app, "vevo.local", 4242L);
        ActivityController<ReceiverWebActivity> none =
                Robolectric.buildActivity(ReceiverWebActivity.class, shadowOf(app).getNextStartedActivity()).create();
        assertTrue(none.get().isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nincs wifi-kapcsolat"));
        assertNull(cm.getBoundNetworkForProcess());
    }
}
