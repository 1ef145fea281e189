package app.core

/** One release of the signed installed-game catalog; [fingerprint] is its APK set's identity. */
data class CatalogEntry(
    val id: String,
    val versionName: String,
    val versionCode: Long,
    val fingerprint: String,
    val moduleAbi: String,
)
