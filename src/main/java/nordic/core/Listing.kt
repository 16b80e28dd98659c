package nordic.core

/** Install source metadata. */
data class Listing(
    val app: App,
    val versionCode: Int,
    val sha256: String,
    val size: Long,
    val artSha256: String,
    val minSdk: Int,
)
