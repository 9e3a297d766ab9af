package hu.belvator.rustproba;

import android.webkit.CookieManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Böngésző nélküli belépés egy oldalra a WebView-éval azonos OIDC-végponton, a WebView
 * CookieManager-ében már meglévő (pl. az azonosító szolgáltató) sütikkel. Ha a szolgáltató
 * belépési adatokat kérne, nem sikerül: azt a WebView-os lépés intézi.
 */
final class SilentLogin {
    static final int TIMEOUT_MS = 10_000;
    private static final int MAX_HOPS = 10;

    private SilentLogin() {}

    /** @return the site's cookie string as the WebView path stores it, or null. */
    static String login(String base, String cookiePrefix) {
        CookieManager cm = CookieManager.getInstance();
        String url = base + "/api/auth/oidc/start?return=/healthz";
        try {
            for (int hop = 0; hop < MAX_HOPS; hop++) {
                if (Thread.currentThread().isInterrupted()) return null;
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                String cookie = cm.getCookie(url);
                if (cookie != null) c.setRequestProperty("Cookie", cookie);
                int code;
                String location;
                try {
                    code = c.getResponseCode();
                    location = c.getHeaderField("Location");
                    for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                        if (h.getKey() == null || !h.getKey().equalsIgnoreCase("Set-Cookie")) continue;
                        for (String s : h.getValue()) cm.setCookie(url, s);
                    }
                } finally {
                    c.disconnect();
                }
                if (code >= 300 && code < 400 && location != null) {
                    url = new URL(new URL(url), location).toString();
                    continue;
                }
                // Done as LoginActivity.check is: back on the site, outside /api/auth, with the
                // session cookie. Anything else (a login form) needs the browser.
                String path = new URL(url).getPath();
                if (code != 200 || !url.startsWith(base) || path.startsWith("/api/auth")) return null;
                String got = cm.getCookie(base);
                return got != null && got.contains(cookiePrefix) ? got : null;
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }
}
