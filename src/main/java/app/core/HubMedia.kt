package app.core

/** One hub carousel card: asset image, title, optional duration label, video flag and overlay text. */
data class HubMedia(
    val image: String,
    val title: String,
    val duration: String? = null,
    val video: Boolean = false,
    val overlay: String? = null
)
