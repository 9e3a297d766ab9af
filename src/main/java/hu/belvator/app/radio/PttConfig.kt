/*
 * Push-to-talk connection settings and channel names built by RadioApi.config.
 */
package hu.belvator.app.radio

data class PttConfig(
    val host: String,
    val port: Int,
    val password: String,
    val certSha256: String,
    val username: String,
    val channels: List<String>,
)
