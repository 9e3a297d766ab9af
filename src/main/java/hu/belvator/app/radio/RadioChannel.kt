package hu.belvator.app.radio

/** Szoba a rádióban. */
data class RadioChannel(
    val id: Long,
    val name: String,
    val parent: Long,
    val position: Int,
)
