package app.core

import android.graphics.Color

/** The app's shared colours: cyan accent, the gold gradient (goldPale → gold → bronze) and the glass panel shades. */
object Palette {
    val cyan = Color.rgb(0, 200, 255)
    val gold = Color.rgb(255, 196, 64)
    val goldPale = Color.rgb(255, 232, 160)
    val bronze = Color.rgb(200, 130, 40)
    val panel = Color.argb(170, 20, 42, 64)
    val shadow = Color.argb(210, 4, 11, 20)

    /** The colour with its alpha channel replaced by [alpha] (0..255). */
    fun withAlpha(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or (alpha shl 24)
}
