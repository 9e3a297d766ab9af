package hu.belvator.rustproba;

import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A belépés szabályai, Android nélkül: mikor van meg egy oldal sessionje, mikor indulhat azonnal
 * a natív felület, mit kell a háttérben újra belépni, és hogyan kerül az eredmény a session.json-ba.
 * A session.json kulcsai: "&lt;oldal&gt;" (a cookie, üres = kihagyva), "skipAt.&lt;oldal&gt;" (a kihagyás
 * ideje, ms), "base.&lt;oldal&gt;" (debug alap-URL).
 */
final class LoginLogic {
    /** A skipped site counts as present this long; after it, it is tried again. */
    static final long SKIP_RETRY_MS = 60 * 60 * 1000L;

    private LoginLogic() {}

    /** Read-only view of session.json. */
    interface Jar {
        boolean has(String key);

        long num(String key);

        String str(String key);
    }

    /** What a background result changes in session.json. */
    static final class Merge {
        final Map<String, String> put = new HashMap<>();
        final List<String> remove = new ArrayList<>();
    }

    /**
     * A site is present when it is not stale and has a cookie, or was skipped (empty value) less
     * than SKIP_RETRY_MS ago.
     */
    static boolean have(Jar jar, String site, long now, Set<String> stale) {
        if (stale.contains(site) || !jar.has(site)) return false;
        if (!jar.str(site).isEmpty()) return true;
        long at = jar.num("skipAt." + site);
        return at > 0 && now - at < SKIP_RETRY_MS;
    }

    /**
     * With a saved session the native screen starts at once when the first site has a cookie and
     * every site has an entry (a new site needs the login screen). Offline, any saved cookie will
     * do: no login could run anyway.
     */
    static boolean startNativeNow(Jar jar, String first, String[] ids, boolean online) {
        if (!online) {
            for (String id : ids) {
                if (!jar.str(id).isEmpty()) return true;
            }
            return false;
        }
        if (jar.str(first).isEmpty()) return false;
        for (String id : ids) {
            if (!jar.has(id)) return false;
        }
        return true;
    }

    /** Indices of the sites to log into without a browser after a fast start; none offline. */
    static List<Integer> backgroundTodo(Jar jar, String[] ids, long now, Set<String> stale,
            boolean online) {
        List<Integer> todo = new ArrayList<>();
        if (!online) return todo;
        for (int i = 0; i < ids.length; i++) {
            if (!have(jar, ids[i], now, stale)) todo.add(i);
        }
        return todo;
    }

    /**
     * A background cookie is taken where the current value is missing or empty (skipped), or the
     * site is in {@code stale} (may be null); a cookie saved meanwhile by a newer login stays.
     * A taken cookie drops the site's skipAt.
     */
    static Merge mergeBackground(Jar cur, Map<String, String> got, Set<String> stale) {
        Merge m = new Merge();
        for (Map.Entry<String, String> e : got.entrySet()) {
            String site = e.getKey();
            String v = e.getValue();
            if (v == null || v.isEmpty() || v.equals(cur.str(site))) continue;
            if (!cur.str(site).isEmpty() && (stale == null || !stale.contains(site))) continue;
            m.put.put(site, v);
            if (cur.has("skipAt." + site)) m.remove.add("skipAt." + site);
        }
        return m;
    }

    /**
     * Whether a timed-out site is written as skipped (empty value + skipAt). A stale site keeps its
     * saved cookie: only its stale mark goes.
     */
    static boolean writeSkipEntry(Set<String> stale, String site) {
        return !stale.contains(site);
    }

    /** WebView main-frame errors that mean the site can't be reached. */
    static boolean isNetworkError(int code) {
        return code == WebViewClient.ERROR_HOST_LOOKUP || code == WebViewClient.ERROR_CONNECT
                || code == WebViewClient.ERROR_TIMEOUT || code == WebViewClient.ERROR_IO;
    }

    /** The relogin marker's sites are re-logged only online; offline the saved session is used. */
    static boolean reloginShouldTry(boolean online) {
        return online;
    }

    /** The site ids in the relogin marker: a JSON array or a list separated by commas or lines. */
    static Set<String> parseMarker(String marker) {
        Set<String> out = new LinkedHashSet<>();
        if (marker == null) return Collections.emptySet();
        for (String s : marker.split("[^A-Za-z0-9_-]+")) {
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }
}
