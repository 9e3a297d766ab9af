/*
 * Error carrying the HTTP status alongside the user-facing message.
 */
package hu.belvator.app.radio

class RadioApiException(message: String, val status: Int) : Exception(message)
