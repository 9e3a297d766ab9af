/*
 * Turns apps.json text into an AppsConfig, keeping only https URLs and hosts that end in
 * TRUSTED_SUFFIX and dropping or nulling everything else. load reads the cached copy in filesDir
 * first and falls back to the bundled asset of the same name. fetch downloads a new copy and
 * parses it before it replaces the cache, so later load calls see only validated content. The host
 * sets are rebuilt from the parsed lists each time they are read.
 */
package hu.belvator.app

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** A távolról frissíthető apps.json parse-olása és biztonsági szűrése. */
data class AppsConfig(
    val apps: List<WebApp>,
    val authHosts: List<String>,
    val logoutUrl: String?,
    val latest: LatestApk?,
    /** A config frissítési forrás-URL-je (csak megbízható https cím). */
    val configUrl: String?
) {
    /**
     * Rebuilt on each access; a host listed by several apps appears once.
     */
    val appHosts: Set<String> get() = apps.flatMap { it.hosts }.toSet()
    /**
     * Union of app and login hosts, also rebuilt on each access.
     */
    val allHosts: Set<String> get() = appHosts + authHosts

    /**
     * Returns the first app that lists the host; stored hosts are lowercased, so a mixed-case
     * argument finds nothing.
     */
    fun appForHost(host: String): WebApp? = apps.firstOrNull { host in it.hosts }

    companion object {
        private const val CACHE = "apps.json"
        private const val TRUSTED_SUFFIX = ".appsuite.example"
        private val PACKAGE_RE = Regex("^[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)+$")

        /**
         * The length check rejects a host equal to the suffix itself; only a name with at least
         * one character before TRUSTED_SUFFIX passes, and a null host fails.
         */
        fun trustedHost(host: String?): Boolean =
            host != null && host.endsWith(TRUSTED_SUFFIX) && host.length > TRUSTED_SUFFIX.length

        /**
         * Needs both the https scheme and a trusted host; a URL whose host cannot be parsed gives
         * a null host and fails.
         */
        private fun trustedUrl(url: String?): Boolean {
            if (url == null) return false
            val u = Uri.parse(url)
            return u.scheme == "https" && trustedHost(u.host)
        }

        /**
         * Lowercases each entry before callers filter it, which matters because trustedHost
         * compares case-sensitively.
         */
        private fun strings(a: JSONArray?): List<String> =
            if (a == null) emptyList()
            else (0 until a.length()).map { a.getString(it).lowercase() }

        /** Érvényesíti a configot — legalább egy használható alkalmazásnak
         *  meg kell maradnia a szűrés után. */
        fun parse(text: String): AppsConfig {
            val o = JSONObject(text)

            val arr = o.getJSONArray("apps")
            // A missing url, id or title makes getString throw, which fails the whole parse rather
            // than dropping only that entry.
            val apps = (0 until arr.length()).mapNotNull { i ->
                val a = arr.getJSONObject(i)
                val url = a.getString("url")
                // Untrusted hosts are removed without error, so an app may keep fewer hosts than
                // it lists.
                val hosts = strings(a.optJSONArray("hosts")).filter { trustedHost(it) }
                // Only the exact value "radio" is kept; any other or missing value becomes null.
                val native = a.optString("native").takeIf { it == "radio" }
                // An app survives only with a trusted https url and either at least one trusted
                // host or radio mode; for example, a trusted url whose hosts all fall outside the
                // suffix and that has no native field is dropped.
                if (!trustedUrl(url)) null
                else if (hosts.isEmpty() && native == null) null  // se lap, se natív → szemét
                else WebApp(
                    id = a.getString("id"),
                    title = a.getString("title"),
                    icon = a.optString("icon", "web"),
                    url = url,
                    hosts = hosts,
                    preload = a.optBoolean("preload", false),
                    // csak szabályos formájú package-név fogadható el
                    nativePackage = a.optString("nativePackage")
                        .let { if (PACKAGE_RE.matches(it)) it else null },
                    nativeName = a.optString("nativeName").takeIf { it.isNotBlank() },
                    native = native
                )
            }
            // Throws when every entry was filtered out, so no config without apps is returned;
            // load then falls back to the asset.
            if (apps.isEmpty()) throw IllegalArgumentException("Üres alkalmazáslista")

            val latest = o.optJSONObject("latest")?.let { l ->
                val u = l.optString("url")
                // Only the hash length is checked. An untrusted url or a wrong length makes latest
                // null, while a missing versionCode or versionName throws and fails the whole
                // parse.
                if (trustedUrl(u) && l.optString("sha256").length == 64)
                    LatestApk(l.getInt("versionCode"), l.getString("versionName"), u,
                        l.getString("sha256").lowercase(), l.optString("notes"))
                else null
            }

            // An untrusted or missing logoutUrl or configUrl becomes null instead of failing the
            // parse.
            return AppsConfig(
                apps = apps,
                authHosts = strings(o.optJSONArray("authHosts")).filter { trustedHost(it) },
                logoutUrl = o.optString("logoutUrl").takeIf { trustedUrl(it) },
                latest = latest,
                configUrl = o.optString("configUrl").takeIf { trustedUrl(it) }
            )
        }

        /** Beolvasás: a letöltött cache-nek elsőbbsége van; ha hiányzik vagy
         *  sérült, a beágyazott asset következik. */
        fun load(ctx: Context): AppsConfig {
            val f = File(ctx.filesDir, CACHE)
            if (f.exists()) {
                // The return inside runCatching leaves load directly on success; a read or parse
                // failure is swallowed, and control falls through to the asset.
                runCatching { return parse(f.readText()) }
            }
            // Not wrapped, so a broken asset lets the exception reach the caller.
            return parse(ctx.assets.open(CACHE).bufferedReader().use { it.readText() })
        }

        /** Távoli apps.json lekérése; az érvényes letöltést a cache-be is
         *  visszaírja egy átmeneti `.tmp` fájlon keresztül. */
        fun fetch(ctx: Context, url: String): AppsConfig {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.apply {
                    // Connecting and reading each give up after 10 seconds by throwing to the
                    // caller.
                    connectTimeout = 10_000; readTimeout = 10_000
                    setRequestProperty("User-Agent", "BelvatorApp/1.2.0")
                    setRequestProperty("Cache-Control", "no-cache")
                }
                // Any status other than 200 throws before the body is read.
                if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode}")
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                // Parsing before writing means a body that fails validation never overwrites the
                // existing cache.
                val cfg = parse(body)          // csak érvényes darab mehet a cache-be
                // Writing a separate file and renaming it over the cache keeps load from reading a
                // half-written file.
                val tmp = File(ctx.filesDir, "$CACHE.tmp")
                tmp.writeText(body)
                tmp.renameTo(File(ctx.filesDir, CACHE))
                return cfg
            } finally { conn.disconnect() }
        }
    }
}
