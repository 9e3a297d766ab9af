package hu.belvator.app.radio

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Globális rádió-állapot (singleton). A módosítások szinkronizáltan történnek,
 * az értesítéseket egyetlen fő szálas hívásba vonjuk össze.
 */
object RadioState {

    @Volatile var status: RadioStatus = RadioStatus.OFF
    @Volatile var statusText: String = ""

    /**
     * Both maps are plain LinkedHashMaps, so read and write them only inside
     * synchronized(RadioState), as the queries here do.
     */
    val channels = LinkedHashMap<Long, RadioChannel>()
    val users = LinkedHashMap<Long, RadioUser>()

    /** Saját session id, -1 ha még nincs. */
    @Volatile var mySession: Long = -1

    /** Folyik-e éppen adás. */
    @Volatile var transmitting: Boolean = false

    /** Az üzenetek időrendben (legfrissebb utoljára). */
    val messages = ArrayList<RadioMessage>()

    // ---- Értesítések --------------------------------------------------------
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())
    private var pending = false
    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    /** Összevont értesítés a fő szálon — minden módosítás után hívandó. */
    fun changed() {
        // Only the first change since the last delivery posts; later calls just return until that
        // post runs.
        synchronized(this) {
            if (pending) return
            pending = true
        }
        main.post {
            // This is cleared before the listeners run, so a change made during a callback
            // schedules one more delivery.
            synchronized(this) { pending = false }
            for (l in listeners) l()
        }
    }

    // ---- Lekérdezések UI-hoz ------------------------------------------------
    val myChannelId: Long get() = synchronized(this) { users[mySession]?.channelId ?: -1 }

    fun channelName(id: Long): String = synchronized(this) { channels[id]?.name ?: "" }

    /** Csatornák pozíció, majd név szerint rendezve; a 0 id-jű csatorna kimarad. */
    fun sortedChannels(): List<RadioChannel> = synchronized(this) {
        channels.values.filter { it.id != 0L }.sortedWith(compareBy({ it.position }, { it.name }))
    }

    /** Egy csatorna tagjai — a rögzítő nélkül, név szerint rendezve. */
    fun membersOf(channelId: Long): List<RadioUser> = synchronized(this) {
        users.values
            .filter { it.channelId == channelId && !it.isRecorder }
            .sortedBy { it.name.lowercase() }
    }

    /** Éppen beszélő felhasználók (saját nélkül). */
    fun talkers(): List<RadioUser> = synchronized(this) {
        users.values.filter { it.talking && it.session != mySession }
    }

    // ---- Üzenet hozzáadása --------------------------------------------------
    fun addMessage(m: RadioMessage) {
        // Returning early inside the lock skips changed(), so an ignored duplicate notifies
        // nobody.
        synchronized(this) {
            // Idempotens: id szerint
            if (messages.any { it.id == m.id }) return
            // „h:" prefixű szöveges üzenetet kihagyjuk, ha már van egy nem „h:" prefixű
            // szöveges üzenet ugyanattól a felhasználótól, ugyanazzal a szöveggel, 30 mp-en belül.
            if (m.id.startsWith("h:") && m.kind == "text") {
                // The window is under 30,000 ms in either direction: 29,999 ms apart counts as a
                // duplicate, 30,000 does not.
                val dup = messages.any {
                    !it.id.startsWith("h:") && it.kind == "text" &&
                            it.user == m.user && it.text == m.text &&
                            kotlin.math.abs(it.atMs - m.atMs) < 30_000
                }
                if (dup) return
            }
            messages.add(m)
            // The stable sort keeps arrival order for equal timestamps, and the trim below then
            // drops the oldest.
            if (messages.size > 1) messages.sortBy { it.atMs }
            // Csak az utolsó 300 üzenetet tartjuk
            while (messages.size > 300) messages.removeAt(0)
        }
        changed()
    }

    /** Alaphelyzetbe állítja a kapcsolat állapotát a megadott státusszal és szöveggel. */
    fun reset(status: RadioStatus, text: String) {
        synchronized(this) {
            this.status = status
            this.statusText = text
            // The messages list is not cleared, so message history survives a reset.
            channels.clear(); users.clear(); mySession = -1; transmitting = false
        }
        changed()
    }
}
