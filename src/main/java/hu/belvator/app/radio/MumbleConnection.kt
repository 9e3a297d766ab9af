/*
 * Runs a Mumble client over TLS on its own daemon thread. run() connects, checks the server
 * certificate against a fingerprint, sends version and authentication, starts a ping thread, then
 * reads frames in a loop and dispatches each one by type to the Listener. Every outgoing call
 * (sendVoice, joinChannel, sendText, setSelfMute) goes through send(), which writes header and
 * body under a lock on the shared output stream. The volatile closed flag is the common stop
 * signal: close() sets it and closes the socket, the blocked read then fails, and run() reports
 * onClosed with no error. Before the handshake completes, out is null and these calls do nothing.
 */
package hu.belvator.app.radio

import android.os.Build
import android.util.Log
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/// A Mumble-kapcsolat.
///
/// TLS-en beszél a szerverrel; a szerver tanúsítványát csak a megadott
/// SHA-256-ujjlenyomat alapján fogadjuk el.
///
/// Csomagolási keret = 2 bájt típus (big-endian) + 4 bájt hossz (big-endian)
/// + törzs.
class MumbleConnection(
    private val host: String,
    private val port: Int,
    private val certSha256: String,
    private val username: String,
    private val password: String,
    private val appVersion: String,
    private val listener: Listener,
) {

    /**
     * These numbers go into the 2-byte frame header; dispatch acts on only some of them and drops
     * any other type.
     */
    companion object {
        const val TYPE_VERSION = 0
        const val TYPE_UDPTUNNEL = 1
        const val TYPE_AUTHENTICATE = 2
        const val TYPE_PING = 3
        const val TYPE_REJECT = 4
        const val TYPE_SERVERSYNC = 5
        const val TYPE_CHANNELREMOVE = 6
        const val TYPE_CHANNELSTATE = 7
        const val TYPE_USERREMOVE = 8
        const val TYPE_USERSTATE = 9
        const val TYPE_TEXTMESSAGE = 11
        const val TYPE_PERMISSIONDENIED = 12

        const val REJECT_WRONG_SERVER_PW = 4
        const val REJECT_USERNAME_IN_USE = 5
        const val REJECT_SERVER_FULL = 6

        /**
         * Codec number carried in the top three bits of the first voice byte.
         */
        const val VOICE_OPUS = 4

        private const val TAG = "BelvatorRadio"
    }

    /**
     * Every callback is invoked on the mumble-io reader thread, so implementations must move UI
     * work elsewhere themselves.
     */
    interface Listener {
        /// A szerver kiadta a munkamenet-azonosítóját.
        fun onServerSync(session: Long)
        fun onReject(type: Int, reason: String)

        /// A kapcsolat vége.
        fun onClosed(source: MumbleConnection, error: Throwable?)
        fun onChannelState(m: ProtoMessage)
        fun onChannelRemove(id: Long)
        fun onUserState(m: ProtoMessage)
        fun onUserRemove(session: Long)
        fun onTextMessage(actor: Long, channels: List<Long>, sessions: List<Long>, text: String)
        fun onPermissionDenied(reason: String)

        /// Érkező hang: a küldő munkamenet-azonosítója + Opus-csomagok, a
        /// terminator-jelzéssel (vége a beszédnek).
        fun onVoice(session: Long, opus: ByteArray, terminator: Boolean)
    }

    /// socket/out/closed: több szálból is elérjük.
    @Volatile private var socket: SSLSocket? = null
    /**
     * Set only after a successful handshake; while it is null, send() throws.
     */
    @Volatile private var out: OutputStream? = null
    /**
     * Never reset once true; both loops stop, and any exception raised after that is reported as a
     * normal close.
     */
    @Volatile private var closed = false

    /// Növekvő sorszám a hangcsomagokhoz.
    private var sequence = 0L

    /**
     * Returns immediately; results of the connection arrive only through the listener.
     */
    fun start() {
        Thread(::run, "mumble-io").apply { isDaemon = true }.start()
    }

    private fun run() {
        try {
            val tls = SSLContext.getInstance("TLS")
            // Only the pinning trust manager is installed, so the fingerprint check takes the
            // place of CA chain validation.
            tls.init(null, arrayOf<TrustManager>(PinningTrustManager(certSha256)), null)

            val sock = Socket()
            sock.tcpNoDelay = true
            sock.keepAlive = true
            // The TCP connect gives up after 10 seconds; TLS is then layered over this socket with
            // autoClose true, so closing the SSL socket also closes it.
            sock.connect(InetSocketAddress(host, port), 10_000)

            val ssl = tls.socketFactory.createSocket(sock, host, port, true) as SSLSocket
            ssl.soTimeout = 0              // végtelen olvasási várakozás
            // Certificate mismatches surface here as an exception, before the username and
            // password are written.
            ssl.startHandshake()
            // socket and out are published only after the handshake, so other threads can only
            // write to a connection whose certificate has passed the check.
            socket = ssl
            out = BufferedOutputStream(ssl.outputStream)

            // Verzió-üzenet.
            send(
                TYPE_VERSION,
                ProtoWriter()
                    .uint(1, ((1 shl 16) or (4 shl 8)).toLong())     // 1.4.0
                    .string(2, "Belvator app $appVersion")
                    .string(3, "Android")
                    .string(4, Build.VERSION.RELEASE ?: "")
                    .toByteArray()
            )

            // Hitelesítés.
            send(
                TYPE_AUTHENTICATE,
                ProtoWriter()
                    .string(1, username)
                    .string(2, password)
                    .bool(5, true)
                    .toByteArray()
            )

            // The ping thread starts only after out is set and the first two messages are sent.
            startPings()

            val input = DataInputStream(ssl.inputStream.buffered())
            while (!closed) {
                // Each frame is an unsigned 16-bit type followed by a signed 32-bit length,
                // matching the header built in send(); for example, 00 07 00 00 00 0A is a
                // ChannelState with a 10-byte body.
                val type = input.readUnsignedShort()
                val length = input.readInt()
                // Caps the allocation at 8 MiB; a negative or larger length ends the connection
                // with an error instead of allocating.
                if (length < 0 || length > 8 * 1024 * 1024) {
                    throw IllegalStateException("túl nagy üzenet ($length)")
                }
                val payload = ByteArray(length)
                // readFully blocks until the whole body has arrived and throws EOFException if the
                // stream ends mid-frame, which lands in the catch below.
                input.readFully(payload)
                dispatch(type, payload)
            }
        } catch (e: Throwable) {
            // Saját zárásnál nem hibaként jelentjük.
            val error = if (closed) null else e
            closed = true
            runCatching { socket?.close() }
            listener.onClosed(this, error)
            return
        }
        // Reached when close() set the flag while a frame was being handled; this is reported as a
        // clean end.
        closed = true
        runCatching { socket?.close() }
        listener.onClosed(this, null)
    }

    /// 15 másodpercenként pinget küld, amíg a kapcsolat nyitva van.
    private fun startPings() {
        // The loop checks closed only every 15 seconds, so after close it may try one more send,
        // and runCatching swallows that failure.
        Thread({
            while (!closed) {
                // An interrupt ends the ping thread immediately.
                try { Thread.sleep(15_000) } catch (e: InterruptedException) { return@Thread }
                runCatching {
                    send(
                        TYPE_PING,
                        ProtoWriter().uint(1, System.currentTimeMillis()).toByteArray()
                    )
                }
            }
        }, "mumble-ping").apply { isDaemon = true }.start()
    }

    /**
     * Each body is parsed only inside its own branch, and unknown types are skipped unparsed.
     * Missing fields fall back to -1, 0 or an empty string, except for the two removals, which are
     * skipped when the id is absent.
     */
    private fun dispatch(type: Int, payload: ByteArray) {
        when (type) {
            TYPE_UDPTUNNEL -> parseVoice(payload)
            TYPE_SERVERSYNC ->
                listener.onServerSync(ProtoMessage.parse(payload).long(1) ?: -1L)
            TYPE_REJECT -> {
                val m = ProtoMessage.parse(payload)
                listener.onReject(m.int(1)?.toInt() ?: 0, m.string(2) ?: "")
            }
            TYPE_CHANNELSTATE ->
                listener.onChannelState(ProtoMessage.parse(payload))
            TYPE_CHANNELREMOVE ->
                ProtoMessage.parse(payload).long(1)?.let { listener.onChannelRemove(it) }
            TYPE_USERSTATE ->
                listener.onUserState(ProtoMessage.parse(payload))
            TYPE_USERREMOVE ->
                ProtoMessage.parse(payload).long(1)?.let { listener.onUserRemove(it) }
            TYPE_TEXTMESSAGE -> {
                val m = ProtoMessage.parse(payload)
                // Field 3 holds channel ids and field 2 session ids, the same field numbers
                // sendText writes; that is why they are read in swapped order against the argument
                // list.
                listener.onTextMessage(
                    m.long(1) ?: -1L,
                    m.longs(3),
                    m.longs(2),
                    m.string(5) ?: ""
                )
            }
            TYPE_PERMISSIONDENIED ->
                listener.onPermissionDenied(
                    ProtoMessage.parse(payload).string(4) ?: "Nincs jogosultság"
                )
            else -> Unit   // egyéb üzenettípusokat figyelmen kívül hagyunk
        }
    }

    /// UDP-tunnel (típus 1), belül a natív hangkeret:
    /// `(típus << 5 | cél) | munkamenet | sorszám | méret|terminator | bájtok`.
    private fun parseVoice(p: ByteArray) {
        if (p.isEmpty()) return
        // The top three bits give the codec: a first byte of 0x80 gives 128 shr 5 = 4, which is
        // Opus; the low five target bits are ignored.
        val typ = (p[0].toInt() and 0xFF) shr 5
        if (typ != VOICE_OPUS) return   // csak az Opus-csomag érdekel
        try {
            var i = 1
            val (session, i1) = MumbleVarint.read(p, i); i = i1
            // The sequence number is read only to move past it.
            val (_, i2) = MumbleVarint.read(p, i); i = i2          // sorszám
            val (head, i3) = MumbleVarint.read(p, i); i = i3
            // The low 13 bits are the Opus length and bit 13 is the end-of-speech flag; a head of
            // 0x2028 gives size 40 with the terminator set.
            val size = (head and 0x1FFF).toInt()
            val terminator = (head and 0x2000) != 0L
            // A truncated packet is dropped silently instead of being read past the end of the
            // array.
            if (size < 0 || i + size > p.size) return
            listener.onVoice(session, p.copyOfRange(i, i + size), terminator)
        } catch (e: Exception) {
            Log.w(TAG, "hibás hangcsomag: ${e.message}")
        }
    }

    /// Egy Opus-csomagot küld el.
    fun sendVoice(opus: ByteArray, terminator: Boolean) {
        // Builds the voice frame in the layout parseVoice reads: header byte, sequence, size with
        // the terminator flag, then the Opus bytes.
        val frame = ByteArrayOutputStream(opus.size + 8)
        // Opus-típus << 5 | 0 cél
        frame.write((VOICE_OPUS shl 5) and 0xFF)
        MumbleVarint.write(frame, sequence)
        // a sorszám csomagonként kettővel nő
        sequence += 2
        // For example, a 60-byte final packet encodes as 60 or 0x2000 = 8252.
        val size = opus.size.toLong() or (if (terminator) 0x2000L else 0L)
        MumbleVarint.write(frame, size)
        frame.write(opus)
        // The frame is sent inside the TCP tunnel type, and any failure is swallowed like every
        // other outgoing call here.
        runCatching { send(TYPE_UDPTUNNEL, frame.toByteArray()) }
    }

    /// Másik csatornára lépteti a saját ügyfelet.
    fun joinChannel(session: Long, channelId: Long) {
        runCatching {
            // Field 1 holds the session id passed in and field 5 the target channel id.
            send(
                TYPE_USERSTATE,
                ProtoWriter().uint(1, session).uint(5, channelId).toByteArray()
            )
        }
    }

    /// Szöveges üzenet egy csatornára (channelId) vagy privátként (session).
    fun sendText(channelId: Long?, sessionId: Long?, text: String) {
        val w = ProtoWriter()
        // Either target may be null; with both set, the message carries session and channel
        // together, and with neither, only field 5 is sent.
        sessionId?.let { w.uint(2, it) }
        if (channelId != null) w.uint(3, channelId)
        w.string(5, text)
        runCatching { send(TYPE_TEXTMESSAGE, w.toByteArray()) }
    }

    /// Saját némítás be/ki.
    fun setSelfMute(session: Long, mute: Boolean) {
        runCatching {
            // Reuses the UserState message, with field 9 as the mute flag.
            send(
                TYPE_USERSTATE,
                ProtoWriter().uint(1, session).bool(9, mute).toByteArray()
            )
        }
    }

    /**
     * Locking on the stream serialises the reader, ping and caller threads, so the header and body
     * of one frame are never interleaved with another frame; a 300-byte body gives header bytes tt
     * tt 00 00 01 2C.
     */
    private fun send(type: Int, payload: ByteArray) {
        val stream = out ?: throw IllegalStateException("nincs kapcsolat")
        synchronized(stream) {
            val header = byteArrayOf(
                (type shr 8).toByte(), type.toByte(),
                (payload.size shr 24).toByte(), (payload.size shr 16).toByte(),
                (payload.size shr 8).toByte(), payload.size.toByte()
            )
            stream.write(header)
            stream.write(payload)
            stream.flush()
        }
    }

    fun close() {
        // closed is set first so that the read exception this causes in run() is reported as
        // onClosed with a null error.
        closed = true
        runCatching { socket?.close() }
    }

    /// Csak a megadott SHA-256-ujjlenyomatú szervertanúsítványt fogadja el.
    private class PinningTrustManager(expected: String) : X509TrustManager {
        /**
         * Keeps only lowercase hex digits, so "AB:CD" becomes "abcd", the same form that
         * checkServerTrusted produces.
         */
        private val pin = expected.lowercase().replace(Regex("[^0-9a-f]"), "")

        override fun checkClientTrusted(
            chain: Array<out X509Certificate>?, authType: String?
        ) = throw CertificateException("nem támogatott")

        override fun checkServerTrusted(
            chain: Array<out X509Certificate>?, authType: String?
        ) {
            // Only the first certificate in the chain is hashed; the rest of the chain is not
            // examined.
            val first = chain?.firstOrNull() ?: throw CertificateException("nincs tanúsítvány")
            val digest = MessageDigest.getInstance("SHA-256").digest(first.encoded)
            // "%02x" gives two lowercase hex digits per byte, the same form as pin.
            val hex = digest.joinToString("") { "%02x".format(it) }
            if (hex != pin) {
                throw CertificateException("a rádiószerver tanúsítványa nem egyezik")
            }
        }

        /**
         * No issuers are advertised, since acceptance rests only on the fingerprint.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
