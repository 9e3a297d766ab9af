package hu.belvator.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Stand-in of the app's update server, for tests: on 127.0.0.1 (free port) it serves the update
 * feed at /feed.json and one APK at /app.apk. {@link #release} gives the feed JSON that names the
 * APK's size and SHA-256; tests may serve any other feed text through {@link #feed}. LoginUpdate
 * reaches it through "update.feed" in session.json (honoured in a debuggable build only).
 */
public final class UpdateServer implements AutoCloseable {
    public final byte[] apk;
    public final String sha256;
    /** The text served at /feed.json. */
    public volatile String feed = "{}";
    private final HttpServer http;

    public UpdateServer(byte[] apk) throws Exception {
        this.apk = apk;
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
        sha256 = hex.toString();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/feed.json", x -> send(x, feed.getBytes(StandardCharsets.UTF_8), "application/json"));
        http.createContext("/app.apk", x -> send(x, apk, "application/vnd.android.package-archive"));
        http.start();
    }

    private static void send(com.sun.net.httpserver.HttpExchange x, byte[] body, String type) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    /** http://127.0.0.1:port + path */
    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /** The feed of one release of package app: the APK at /app.apk with its size and SHA-256. */
    public JSONObject release(String app, long versionCode, String versionName) throws Exception {
        return new JSONObject().put("app", app).put("latest", new JSONObject()
                .put("versionCode", versionCode).put("versionName", versionName)
                .put("url", url("/app.apk")).put("sha256", sha256).put("size", apk.length)
                .put("notes", "Javítások"));
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
