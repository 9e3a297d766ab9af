package hu.belvator.rustproba;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ComponentName;
import android.content.pm.ServiceInfo;
import android.media.ToneGenerator;
import android.net.*;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.sun.net.httpserver.HttpServer;
import java.net.*;
import java.time.Duration;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

/** GNSS links to a caster stand-in on 127.0.0.1, HTTP, the status service, tones, the receiver's page. */
@RunWith(RobolectricTestRunner.class)
public class GnssTest {
    /** A network whose lookups (Android's per-network resolver) the JVM's resolver does here. */
    static final class Net extends Network {
        /**
         * When true, every lookup fails with UnknownHostException. This models a network with no
         * route. Its message text is what the httpGet test later finds inside GnssNet.error().
         */
        final boolean down;
        Net(int id, boolean down) { super(id); this.down = down; }
        /**
         * Routes through getAllByName so the down check and the JVM lookup apply to both entry
         * points.
         */
        @Override public InetAddress getByName(String h) throws UnknownHostException { return getAllByName(h)[0]; }
        @Override public InetAddress[] getAllByName(String h) throws UnknownHostException {
            if (down) throw new UnknownHostException("nincs útvonal");
            return InetAddress.getAllByName(h);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ConnectivityManager cm;
    private ServerSocket caster; // the NTRIP caster stand-in: connections wait in its backlog
    private int port;

    @Before
    public void setUp() throws Exception {
        PushNative.ensure(app);
        cm = app.getSystemService(ConnectivityManager.class);
        // Port 0 lets the OS choose a free port, which is read back on the next line. Binding to
        // loopback keeps the caster off other interfaces.
        caster = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        port = caster.getLocalPort();
    }

    @After
    public void tearDown() throws Exception {
        // The core link is dropped before the caster closes, and the cellular callback is
        // unregistered so a later test's getNetworkCallbacks() starts empty.
        GnssService.nativeDisconnect();
        GnssNet.cellularStop();
        caster.close();
    }

    /**
     * Passes the whole status as the assertion message, so a failure shows what the core actually
     * reported.
     */
    private static void core(String has) {
        assertTrue(GnssService.nativeStatus(), GnssService.nativeStatus().contains(has));
    }

    /**
     * Registers the Net with the shadow ConnectivityManager as a connected wifi network with
     * INTERNET capability. This is what lets GnssNet.networks list it and lets openWifi, httpGet
     * and ReceiverWebActivity pick it by handle.
     */
    private Net wifi(int id, boolean down) {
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
        // cellularStart is expected to register exactly the callback used here. The test takes the
        // first one the shadow manager holds.
        ConnectivityManager.NetworkCallback cb = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Net cell = new Net(5, false);
        // The network arrives 300 ms after dial starts waiting. The dial's last argument, 3000, is
        // long enough for it to arrive, so the link goes over cellular rather than the default
        // network.
        new Thread(() -> {
            try { Thread.sleep(300); } catch (InterruptedException ignored) { }
            cb.onAvailable(cell);
        }).start();
        int h = GnssNet.dial(app, "127.0.0.1", port, 2000, 3000);
        assertEquals("cellular", GnssNet.via());
        assertEquals("", GnssNet.error());
        // Exactly one socket was bound to the cellular network, namely the NTRIP link.
        assertEquals(1, shadowOf(cell).boundSocketCount());
        core("ntrip-kapcsolat #" + h);

        cb.onLost(new Net(5, false)); // the callback's object for the same network
        // Network equality goes by net id, so onLost with a new Net(5) removes the known cellular
        // network. With no cellular network left, the 300 wait ends and the dial falls back to the
        // default network with the next handle.
        assertEquals(h + 1, GnssNet.dial(app, "localhost", port, 2000, 300));
        assertEquals("default", GnssNet.via());
        // Still one bound socket: the fallback link was not bound to the lost network.
        assertEquals(1, shadowOf(cell).boundSocketCount());
        GnssNet.cellularStop();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void dialFailuresNameTheirClassAndLeaveTheLinkAlone() throws Exception {
        int h = GnssNet.dial(app, "127.0.0.1", port, 2000, 0);
        // A backlog of 1 fills quickly. The loop keeps connecting until a 300 ms connect times
        // out, and only then is the dial tried against the full socket.
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A full backlog leaves the SYN unanswered.
            for (Socket f = new Socket(); ; f = new Socket()) {
                try { f.connect(full.getLocalSocketAddress(), 300); } catch (SocketTimeoutException e) { break; }
            }
            // A failed dial returns -1, and error() starts with the failure class followed by "|".
            assertEquals(-1, GnssNet.dial(app, "127.0.0.1", full.getLocalPort(), 300, 0));
            assertTrue(GnssNet.error(), GnssNet.error().startsWith("timeout|"));
        }
        // With the caster closed, nothing listens on its port, so the same dial is refused.
        caster.close();
        assertEquals(-1, GnssNet.dial(app, "127.0.0.1", port, 2000, 0));
        assertTrue(GnssNet.error(), GnssNet.error().startsWith("refused|"));
        // The reserved .invalid domain never resolves, which gives the unknownhost class.
        assertEquals(-1, GnssNet.dial(app, "nosuch.invalid", 2101, 2000, 0));
        assertTrue(GnssNet.error(), GnssNet.error().startsWith("unknownhost|"));
        core("ntrip-kapcsolat #" + h);
    }

    @Test
    public void openWifiHttpGetAndNetworksUseTheChosenNetworkWithFallback() throws Exception {
        // Two wifi networks: 7 works, and 8 fails every lookup.
        Net wifi = wifi(7, false), dead = wifi(8, true);
        // networks() is expected to emit one JSON object per network with exactly this field order
        // and spelling. The id is the network handle.
        assertTrue(GnssNet.networks(app).contains("{\"id\":" + wifi.getNetworkHandle()
                + ",\"transports\":[\"wifi\"],\"internet\":true}"));

        int h = GnssNet.openWifi(app, "127.0.0.1", port, 2000, wifi.getNetworkHandle());
        assertEquals("wifi", GnssNet.via());
        // openWifi bound its socket to the chosen wifi network.
        assertEquals(1, shadowOf(wifi).boundSocketCount());
        core("\"wifi\":true");
        // An unknown handle still opens a link, with the next handle, instead of failing.
        assertEquals(h + 1, GnssNet.openWifi(app, "127.0.0.1", port, 2000, 4242L)); // no such network

        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/", x -> {
            // A non-ASCII body checks that httpGet decodes the response as UTF-8.
            byte[] b = "<html>Vevő</html>".getBytes("UTF-8");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        page.start();
        String url = "http://127.0.0.1:" + page.getAddress().getPort() + "/";
        try {
            assertEquals("<html>Vevő</html>", GnssNet.httpGet(app, url, 3000, wifi.getNetworkHandle()));
            // The second bound socket on wifi 7 is the HTTP request, after the openWifi link.
            assertEquals(2, shadowOf(wifi).boundSocketCount());
            // Network 8 fails its lookups, yet the page still arrives, because httpGet falls back
            // when the chosen network cannot be used.
            assertEquals("<html>Vevő</html>", GnssNet.httpGet(app, url, 3000, dead.getNetworkHandle()));
        } finally {
            page.stop(0);
        }
        // With the page stopped, both the bound try and the fallback fail. httpGet returns null,
        // and error() carries the bound network's failure text in parentheses.
        assertNull(GnssNet.httpGet(app, url, 1000, dead.getNetworkHandle()));
        assertTrue(GnssNet.error(), GnssNet.error().contains("(hálózathoz kötve: nincs útvonal)"));
    }

    private ServiceController<GnssService> service() {
        // GnssService.start only queues an intent. The controller is built from that intent, then
        // created and started with flags 0 and start id 1.
        GnssService.start(app, false);
        return Robolectric.buildService(GnssService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private String text(NotificationManager nm) {
        // The service posts its status on notification id 31, and only the text line is compared.
        return shadowOf(nm).getNotification(31).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void serviceMirrorsCoreStatusUntilBontasOrTheLinkEnds() throws Exception {
        // The manifest must declare the service with the connectedDevice foreground type.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, app.getPackageManager()
                .getServiceInfo(new ComponentName(app, GnssService.class), 0).getForegroundServiceType());
        int h = GnssNet.openWifi(app, "127.0.0.1", port, 2000, -1);
        ServiceController<GnssService> sc = service();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals("GNSS-vevő csatlakoztatva", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("wifi-kapcsolat #" + h, text(nm));
        WifiManager wm = app.getSystemService(WifiManager.class);
        // While the service runs, it holds one wifi lock and a held wake lock. Both are checked
        // again after destroy.
        assertEquals(1, shadowOf(wm).getActiveLockCount());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        int h2 = GnssNet.dial(app, "127.0.0.1", port, 2000, 0);
        // Two seconds of main-looper time let the service's periodic refresh replace the wifi text
        // with the newer ntrip link's text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("ntrip-kapcsolat #" + h2, text(nm));

        assertEquals("Bontás", n.actions[0].title.toString());
        // The Bontás action's saved intent is fed back as start id 2. It clears the core status,
        // makes the service stop itself and removes its notification.
        sc.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertEquals("", GnssService.nativeStatus());
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        assertEquals(0, nm.getActiveNotifications().length);
        sc.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(wm).getActiveLockCount());

        // The core ends the link: the next refresh stops the service.
        GnssNet.dial(app, "127.0.0.1", port, 2000, 0);
        sc = service();
        // Dropping the link from the core side, with no user action, must also stop the service
        // once the looper has run.
        GnssService.nativeDisconnect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    }

    @Test
    public void tonePlaysTheNamedToneAndVibrates() {
        Vibrator v = app.getSystemService(Vibrator.class);
        shadowOf(v).setHasVibrator(true);
        // "warn" plays TONE_SUP_ERROR for 700 ms and vibrates for 700 ms. The unknown name plays
        // nothing, so exactly one tone is recorded.
        GnssTone.tone("warn");
        GnssTone.tone("nincs-ilyen");
        List<ShadowToneGenerator.Tone> played = ShadowToneGenerator.getPlayedTones();
        assertEquals(1, played.size());
        assertEquals(ToneGenerator.TONE_SUP_ERROR, played.get(0).type());
        assertEquals(Duration.ofMillis(700), played.get(0).duration());
        assertEquals(700, shadowOf(v).getMilliseconds());
    }

    @Test
    public void receiverPageOpensOnItsWifiAndUnbindsWhenClosed() throws Exception {
        // The activity is declared to run in its own ":receiverweb" process. The process-wide
        // network binding checked below therefore belongs to that process.
        assertEquals(app.getPackageName() + ":receiverweb", app.getPackageManager()
                .getActivityInfo(new ComponentName(app, ReceiverWebActivity.class), 0).processName);
        Net wifi = wifi(7, false);
        ReceiverWebActivity.open(app, "vevo.local", wifi.getNetworkHandle());
        ActivityController<ReceiverWebActivity> ac =
                Robolectric.buildActivity(ReceiverWebActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        WebView web = (WebView) ((ViewGroup) ac.get().findViewById(android.R.id.content)).getChildAt(0);
        // The host is loaded as a plain http URL with a trailing slash.
        assertEquals("http://vevo.local/", shadowOf(web).getLastLoadedUrl());
        // While the page is open, the process is bound to the chosen wifi network. After pause,
        // stop and destroy the binding is cleared again.
        assertEquals(wifi, cm.getBoundNetworkForProcess());
        assertEquals("Vevő beállításai", ac.get().getActionBar().getTitle().toString());
        ac.pause().stop().destroy();
        assertNull(cm.getBoundNetworkForProcess());

        // With no wifi network for the handle, the activity finishes during create and shows a
        // toast starting with "Nincs wifi-kapcsolat".
        ReceiverWebActivity.open(app, "vevo.local", 4242L);
        assertTrue(Robolectric.buildActivity(ReceiverWebActivity.class, shadowOf(app).getNextStartedActivity())
                .create().get().isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nincs wifi-kapcsolat"));
    }
}
