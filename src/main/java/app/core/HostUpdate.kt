package app.core

/** Version, size and SHA-256 of an available update. */
data class HostUpdate(
    val versionCode: Long,
    val versionName: String,
    val bytes: Long,
    val sha256: String,
)
