package app.core

import android.content.Context
import android.graphics.Bitmap

/** AssetBitmapLoader for the views: a missing or unreadable asset gives null instead of an exception. */
object ArtResolver {
    fun loadArtwork(context: Context, name: String): Bitmap? =
        runCatching { AssetBitmapLoader.loadArtwork(context, name) }.getOrNull()
}
