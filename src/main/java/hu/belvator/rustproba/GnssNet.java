package hu.belvator.rustproba;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hálózati (Wi-Fi / mobilnet) réteg a GNSS-korrekció (NTRIP) számára: hálózathoz kötött
 * socketek és HTTP GET. A kiépített socket a {@link GnssLink#register} alá kerül.
 */
public final class GnssNet {
    private GnssNet() {}

    /** Route of the last successful connect ("default", "cellular" or "wifi"). */
    private static String lastVia = "default";
    /**
     * ok() and a successful httpGet clear this text; fail() and setError() replace it.
     */
    private static String lastError = "";

    /** Az utolsó sikertelen hívás hibaszövege; siker után üres. */
    public static synchronized String error() { return lastError; }
    private static synchronized void setError(String e) { lastError = e; }

    /** Az utolsó sikeres csatlakozás útvonala. */
    public static synchronized String via() { return lastVia; }

    /**
     * Looked up through the application context, so the manager is not tied to the caller's
     * context.
     */
    private static ConnectivityManager cm(Context c) {
        return (ConnectivityManager) c.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** A hálózatok JSON-listája (azonosító, átvitelek, internet-képesség) diagnózishoz. */
    public static String networks(Context ctx) {
        // The ids written here are the handles byId() matches, so callers can pass them back to
        // openWifi() and httpGet().
        JSONArray out = new JSONArray();
        try {
            ConnectivityManager c = cm(ctx);
            if (c == null) return out.toString();
            for (Network n : c.getAllNetworks()) {
                NetworkCapabilities nc = c.getNetworkCapabilities(n);
                // A network can drop between listing and lookup; networks without capabilities are
                // skipped.
                if (nc == null) continue;
                JSONArray transports = new JSONArray();
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))     transports.put("wifi");
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) transports.put("cellular");
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN))      transports.put("vpn");
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) transports.put("ethernet");
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) transports.put("bluetooth");
                out.put(new JSONObject()
                        .put("id", n.getNetworkHandle())
                        .put("transports", transports)
                        .put("internet", nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)));
            }
        } catch (Exception e) { /* diagnózis — ne dobja le a hívót */ }
        return out.toString();
    }

    // --------- cellular mode ---------

    private static ConnectivityManager.NetworkCallback callback;
    /**
     * The manager that accepted the callback, kept so cellularStop() unregisters on that same
     * instance.
     */
    private static ConnectivityManager callbackOwner;
    /**
     * Volatile because the network callback thread writes it and dial() polls it on the caller's
     * thread.
     */
    private static volatile Network cellular;

    public static boolean cellularAvailable() {
        return cellular != null;
    }

    /** Requests a cellular network with internet and tracks it while it is available. */
    public static void cellularStart(Context ctx) {
        synchronized (LOCK) {
            // Drops any earlier request first, so at most one callback is registered. The monitor
            // is reentrant, so the nested lock in cellularStop() does not block.
            cellularStop();
            try {
                ConnectivityManager c = cm(ctx);
                if (c == null) return;
                callbackOwner = c;
                callback = new ConnectivityManager.NetworkCallback() {
                    @Override public void onAvailable(Network n) { cellular = n; }
                    @Override public void onLost(Network n) {
                        // Clears only if the lost network is the tracked one (an equal Network
                        // object may be a distinct instance), so a late onLost for an older network
                        // leaves a newer one in place.
                        if (n.equals(cellular)) cellular = null;
                    }
                };
                c.requestNetwork(
                        new NetworkRequest.Builder()
                                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                .build(),
                        callback);
            } catch (Exception e) {
                // Nulling the callback keeps cellularStop() from unregistering one that was never
                // registered.
                callback = null;
            }
        }
    }

    public static void cellularStop() {
        synchronized (LOCK) {
            if (callback != null) {
                try { callbackOwner.unregisterNetworkCallback(callback);
                } catch (Throwable ignored) { }
                callback = null;
                callbackOwner = null;
            }
            cellular = null;
        }
    }
    /**
     * Static initialization finishes before any method runs, so LOCK is set even though it is
     * declared after its uses.
     */
    private static final Object LOCK = new Object();

    // --------- shared raw connect (registers with GnssLink) ---------

    /** Opens the NTRIP TCP socket, over the cellular network if it shows up within
     *  {@code awaitCellularMs}; returns the {@code GnssLink} handle, or -1 with the
     *  reason in {@link #error}. */
    public static int dial(Context ctx, String host, int port, int timeoutMs, int awaitCellularMs) {
        Socket s = null;
        // With awaitCellularMs of 0 or less there is no wait, and the default route is used even
        // if a cellular network is tracked.
        final long deadline = System.currentTimeMillis() + awaitCellularMs;
        try {
            Network net = null;
            if (awaitCellularMs > 0) {
                // Polls every 200 ms, so a 1000 ms budget gives about five checks. If the deadline
                // passes first, net stays null and the default route is used. An interrupt
                // restores the flag and ends the wait.
                while (cellular == null && System.currentTimeMillis() < deadline) {
                    try { Thread.sleep(200); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
                }
                net = cellular;
            }
            final InetAddress addr;
            try {
                // Resolving through the chosen network keeps the DNS lookup on the same route as
                // the socket.
                addr = (net != null) ? net.getByName(host) : InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                // The text before '|' names the failure class: unknownhost, timeout, refused or
                // other.
                return fail("unknownhost|Unable to resolve host \"" + host + "\": " + e.getMessage());
            }
            if (net != null)
                s = net.getSocketFactory().createSocket();
            else
                s = new Socket();
            s.connect(new InetSocketAddress(addr, port), timeoutMs);
            s.setTcpNoDelay(true);
            // From here GnssLink owns the socket and its streams. Every earlier failure path
            // closes the socket itself.
            int handle = GnssLink.register(
                    s.getInputStream(), s.getOutputStream(), s, "ntrip");
            return ok(handle, net != null ? "cellular" : "default");
        } catch (SocketTimeoutException e) {
            closeQuietly(s);
            return fail("timeout|" + e.getMessage());
        } catch (ConnectException | NoRouteToHostException e) {
            closeQuietly(s);
            return fail("refused|" + e.getMessage());
        } catch (Exception e) {
            closeQuietly(s);
            return fail("other|" + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Synchronized with error() and via(), so a reader never sees a new route paired with an old
     * error.
     */
    private static synchronized int ok(int handle, String via) { lastVia = via; lastError = ""; return handle; }

    private static synchronized int fail(String error) {
        lastError = error;
        return -1;
    }

    private static void closeQuietly(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Connects over the given network if it exists, else over the default route. */
    public static int openWifi(Context ctx, String host, int port, int timeoutMs, long wifiNetworkId) {
        Socket s = null;
        String detail = "";
        Network bound = byId(ctx, wifiNetworkId);
        if (bound != null) {
            Socket ws = null;
            try {
                // The bound network is tried first. Its error text is kept and appended if the
                // fallback also fails.
                ws = bound.getSocketFactory().createSocket();
                ws.connect(new InetSocketAddress(host, port), timeoutMs);
                s = ws;
            } catch (Exception we) {
                detail = String.valueOf(we.getMessage());
                closeQuietly(ws);
            }
        }
        if (s == null) {
            try {
                // Assigned before connect so the catch can close it.
                s = new Socket();
                s.connect(new InetSocketAddress(host, port), timeoutMs);
            } catch (Exception e) {
                closeQuietly(s);
                return fail("Wifi connect failed: " + e.getMessage()
                        + (detail.isEmpty() ? "" : " (hálózathoz kötve: " + detail + ")"));
            }
        }
        try {
            s.setTcpNoDelay(true);
            // Reported as "wifi" whether the bound network or the default route carried the
            // connection.
            return ok(GnssLink.register(
                    s.getInputStream(), s.getOutputStream(), s, "wifi"), "wifi");
        } catch (IOException e) {
            closeQuietly(s);
            return fail("Wifi connect failed: " + e.getMessage());
        }
    }

    // --------- HTTP GET (failover) ---------

    /** Reading stops once this many bytes are buffered. */
    private static final int MAX_BODY = 256 * 1024;

    /** GET over the given network; on failure (or without one) over the default route. */
    public static String httpGet(Context ctx, String url, int timeoutMs, long networkId) {
        Network net = byId(ctx, networkId);
        Throwable boundOn = null;
        if (net != null) {
            try {
                // Any failure on the bound network falls through to a retry over the default
                // route. This includes an HTTP 4xx/5xx status, since getInputStream() throws for
                // those.
                String body = read((HttpURLConnection) net.openConnection(new URL(url)), timeoutMs);
                setError("");
                return body;
            } catch (Exception e) {
                boundOn = e;
            }
        }
        try {
            String body = read((HttpURLConnection) new URL(url).openConnection(), timeoutMs);
            setError("");
            return body;
        } catch (Exception e) {
            setError(e.getClass().getSimpleName() + ": " + e.getMessage()
                    + (boundOn != null ? " (hálózathoz kötve: " + boundOn.getMessage() + ")" : ""));
            // Null means both attempts failed; the reason is in error().
            return null;
        }
    }

    private static Network byId(Context ctx, long handle) {
        // A negative handle means no network was chosen.
        if (handle < 0) return null;
        ConnectivityManager c = cm(ctx);
        if (c == null) return null;
        for (Network n : c.getAllNetworks()) {
            if (n.getNetworkHandle() == handle) return n;
        }
        return null;
    }

    private static String read(HttpURLConnection conn, int timeoutMs) throws IOException {
        // timeoutMs is the read timeout, and the connect timeout is capped at 3000 ms: 10000 gives
        // 3000 ms to connect and 10000 ms to read.
        conn.setConnectTimeout(Math.min(timeoutMs, 3000));
        conn.setReadTimeout(timeoutMs);
        conn.setUseCaches(false);
        try {
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    // The check runs before the write, so the last chunk is kept whole and up to
                    // MAX_BODY + 4095 bytes can be returned.
                    if (out.size() >= MAX_BODY) break;
                    out.write(chunk, 0, n);
                }
                // Always decoded as UTF-8; a charset declared by the server is not consulted.
                return out.toString("UTF-8");
            }
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            conn.disconnect();
        }
    }
}
