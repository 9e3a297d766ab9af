/*
 * Fetches push-to-talk settings and message history from the server over HTTP and sends the
 * WebView cookie for each URL. open builds a connection against base. getJson turns a 200 reply
 * into a JSONObject and any other status into a RadioApiException. config and history then map
 * that JSON onto PttConfig and RadioMessage. Clip paths are made absolute with the same base, so
 * clipHeaders can later supply the matching cookie.
 */
package hu.belvator.app.radio

import android.webkit.CookieManager
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant

/** A Belvator rádió szerveroldali végpontjainak kliense. */
class RadioApi(private val base: String) {

    /**
     * The path is appended to base unchanged, so it must start with a slash and carry any query
     * already encoded.
     */
    private fun open(path: String): HttpURLConnection {
        val url = base + path
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 15_000
        c.setRequestProperty("User-Agent", "BelvatorApp/1.2.0")
        // a bejelentkezett felhasználó sütijét küldi tovább, ha van
        CookieManager.getInstance().getCookie(url)?.let { c.setRequestProperty("Cookie", it) }
        return c
    }

    private fun getJson(path: String): JSONObject {
        val c = open(path)
        try {
            // Reading responseCode sends the request, and the finally block releases the
            // connection whether parsing succeeds or an exception is thrown.
            return when (val code = c.responseCode) {
                200 -> c.inputStream.bufferedReader().use { JSONObject(it.readText()) }
                // 401 and 403 share one message asking the user to sign in, while the real status
                // stays on the exception.
                401, 403 -> throw RadioApiException("Előbb lépj be a Belvator-fiókkal (Térkép menüpont)", code)
                404 -> throw RadioApiException("A rádió nincs beállítva a szerveren", code)
                else -> throw RadioApiException("Szerverhiba (HTTP $code)", code)
            }
        } finally {
            c.disconnect()
        }
    }

    fun config(): PttConfig {
        val j = getJson("/api/ptt/config")
        // A missing channels array gives an empty list rather than an error; port defaults to
        // 64738 and a blank username is replaced.
        val chans = j.optJSONArray("channels")
        return PttConfig(
            host = j.getString("host"),
            port = j.optInt("port", 64738),
            password = j.getString("password"),
            certSha256 = j.getString("certSha256"),
            username = j.getString("username").ifBlank { "Belvator felhasználó" },
            channels = if (chans == null) {
                emptyList()
            } else {
                List(chans.length()) { chans.getString(it) }
            },
        )
    }

    fun history(channel: String, limit: Int = 50): List<RadioMessage> {
        val j = getJson(
            "/api/ptt/history?channel=" + URLEncoder.encode(channel, "UTF-8") + "&limit=" + limit,
        )
        // With no items array the history is empty. Text equal to the literal "null" counts as
        // absent, clipUrl is kept only under /api/ptt/clip/ and is prefixed with base, and a JSON
        // null durationMs stays null.
        val arr = j.optJSONArray("items") ?: return emptyList()
        return List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            RadioMessage(
                id = o.getString(""),
                kind = o.getString("kind"),
                channel = o.optString("channel"),
                user = o.optString("user"),
                atMs = runCatching { Instant.parse(o.getString("")).toEpochMilli() }
                    .getOrDefault(0L),
                text = o.optString("text").takeIf { it.isNotEmpty() && it != "null" },
                clipUrl = o.optString("clipUrl").takeIf { it.startsWith("/api/ptt/clip/") }
                    ?.let { base + it },
                durationMs = if (o.isNull("durationMs")) null else o.optLong("durationMs"),
            )
        }
    }

    /** A klip lekéréséhez szükséges fejlécek: a süti, ha van. */
    fun clipHeaders(url: String): Map<String, String> =
        CookieManager.getInstance().getCookie(url)
            ?.let { mapOf("Cookie" to it) }
            ?: emptyMap()
}
