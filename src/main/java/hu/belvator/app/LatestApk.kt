package hu.belvator.app

/** Az apps.json "latest" csomópontja: a legfrissebb APK adatai. */
data class LatestApk(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val sha256: String,
    val notes: String
)
