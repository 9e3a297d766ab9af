/*
 * Connection states; RadioState starts at OFF, and reset sets any given one.
 */
package hu.belvator.app.radio

enum class RadioStatus { OFF, CONNECTING, CONNECTED, ERROR }
