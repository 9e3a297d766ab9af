package hu.belvator.app.radio

private const val TAG = "BelvatorRadio"

// 48 kHz Opus; 960 minta = 20 ms.
private const val RATE = 48_000
private const val FRAME = 960
private const val OPUS = "audio/opus"
