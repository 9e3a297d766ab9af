package hu.belvator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the company's sites and their sign-in provider, on 127.0.0.1 over TLS (a
 * self-signed certificate for 127.0.0.1 in sites.p12). Each site gets its own port and serves
 * the OIDC start the app calls ({@code /api/auth/oidc/start?return=...}), the callback that sets
 * the site's session cookie, and {@code /healthz}. The provider's port serves an interactive login
 * form under {@code /if/flow/login}; a POST of a user name and password sets its SSO cookie, with
 * which every later start goes through without a form. The app reaches it through the debug
 * setting {@code base.<site>} in session.json.
 */
public final class SiteServer implements AutoCloseable {
    public static final String KEYSTORE = "stubs/sites/sites.p12";
    private static final char[] PASS = "belvator".toCharArray();
    private static final String SSO = "idp_sso";

    private final SSLContext tls;
    private final List<HttpsServer> servers = new ArrayList<>();
    private final Map<String, Integer> ports = new LinkedHashMap<>();
    private final String sso = Long.toHexString(new SecureRandom().nextLong());
    private HttpsServer idp;
    /** Requests served, for the start command's output. */
    public volatile int requests;

    /** Starts the provider and one server per site: {id, its real URL, cookie-name prefix with '='}. */
    public SiteServer(String[][] sites) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        idp = listen();
        idp.createContext("/if/flow/login", this::login);
        for (String[] s : sites) {
            HttpsServer srv = listen();
            String cookie = s[2].substring(0, s[2].length() - 1);
            srv.createContext("/", ex -> site(ex, cookie));
            ports.put(s[0], srv.getAddress().getPort());
        }
    }

    /** Makes this JVM's HTTPS clients trust the stand-in's certificate. */
    public void trustForClients() {
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    public String base(String site) {
        return "https://127.0.0.1:" + ports.get(site);
    }

    public String idpBase() {
        return "https://127.0.0.1:" + idp.getAddress().getPort();
    }

    /** The provider's SSO cookie as a browser keeps it after the user signed in there. */
    public String ssoCookie() {
        return SSO + "=" + sso + "; Path=/; Secure; HttpOnly";
    }

    /** A base URL where nothing listens: a site that can't be reached. */
    public static String unreachable() throws IOException {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return "https://127.0.0.1:" + s.getLocalPort();
        }
    }

    private HttpsServer listen() throws IOException {
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.start();
        servers.add(s);
        return s;
    }

    private void site(HttpExchange ex, String cookie) throws IOException {
        requests++;
        String path = ex.getRequestURI().getPath();
        String self = "https://127.0.0.1:" + ex.getLocalAddress().getPort();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (path.equals("/api/auth/oidc/start")) {
            String back = self + "/api/auth/oidc/callback?return=" + enc(q.getOrDefault("return", "/"));
            // With the provider's SSO cookie the provider answers at once; without it, its form.
            redirect(ex, sso.equals(cookies(ex).get(SSO)) ? back
                    : idpBase() + "/if/flow/login?next=" + enc(back));
        } else if (path.equals("/api/auth/oidc/callback") && sso.equals(cookies(ex).get(SSO))) {
            ex.getResponseHeaders().add("Set-Cookie", cookie + "="
                    + Long.toHexString(new SecureRandom().nextLong()) + "; Path=/; Secure; HttpOnly");
            redirect(ex, q.getOrDefault("return", "/"));
        } else if (path.equals("/healthz")) {
            send(ex, 200, "ok");
        } else {
            send(ex, 401, "unauthorized");
        }
    }

    private void login(HttpExchange ex) throws IOException {
        requests++;
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!form.getOrDefault("user", "").isEmpty() && !form.getOrDefault("password", "").isEmpty()) {
                ex.getResponseHeaders().add("Set-Cookie", SSO + "=" + sso + "; Path=/; Secure; HttpOnly");
                redirect(ex, q.getOrDefault("next", "/"));
                return;
            }
        }
        send(ex, 200, "<form method=post><input name=user><input name=password type=password></form>");
    }

    private static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String kv : h.split(";")) {
                int i = kv.indexOf('=');
                if (i > 0) out.put(kv.substring(0, i).trim(), kv.substring(i + 1).trim());
            }
        }
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) out.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static void redirect(HttpExchange ex, String to) throws IOException {
        ex.getResponseHeaders().add("Location", to);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    @Override
    public void close() {
        for (HttpsServer s : servers) s.stop(0);
    }
}
