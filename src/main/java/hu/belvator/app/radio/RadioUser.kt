/*
 * Holds one server participant, keyed by session and placed by channel id.
 */
package hu.belvator.app.radio

/** Szerveren lévő résztvevő. */
data class RadioUser(
    val session: Long,
    val name: String,
    val channelId: Long,
    val talking: Boolean = false,   // éppen beszél-e
    val selfMute: Boolean = false,
) {
    /**
     * Decided only by name prefix; membersOf leaves these users out.
     */
    val isRecorder: Boolean get() = name.startsWith("Rögzítő")
}
