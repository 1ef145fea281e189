package app.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException

object AssetBitmapLoader {
  private val cache = hashMapOf<String, Bitmap?>()

  /**
   * Only successful decodes are cached, so a failed asset is retried on the next call. Both a
   * missing file and an undecodable one surface as SecurityException.
   */
  fun loadArtwork(context: Context, name: String): Bitmap {
    return cache[name] ?: run {
      val bitmap = try {
        context.assets.open(name).use { stream ->
          val options = BitmapFactory.Options().apply { inScaled = false }
          BitmapFactory.decodeStream(stream, null, options)
            ?: throw SecurityException("Unreadable decorative artwork: $name")
        }
      } catch (error: IOException) {
        throw SecurityException("Missing decorative artwork: $name", error)
      }
      bitmap.also { cache[name] = it }
    }
  }
}
