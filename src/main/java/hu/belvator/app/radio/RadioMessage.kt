package hu.belvator.app.radio

/** Egy bejegyzés a rádiószerver előzmény-válaszából. */
data class RadioMessage(
    val id: String,
    val kind: String,
    val channel: String,
    val user: String,
    val atMs: Long,
    val text: String? = null,
    val clipUrl: String? = null,
    val durationMs: Long? = null,
)
