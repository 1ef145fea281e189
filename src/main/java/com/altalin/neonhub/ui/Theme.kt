package com.altalin.neonhub.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.provider.Settings

/** Typefaces, colours and the animation switch shared by the login and hub scenes. */
object Theme {
    enum class Scene { LOGIN, HUB }

    /** The tree ships no font files: every face is the system family at the given weight. */
    fun typeface(context: Context, weight: Int): Typeface = Typeface.create(Typeface.DEFAULT, weight, false)

    /** False when the system animator duration scale is 0 (animations turned off). */
    fun animationsEnabled(context: Context): Boolean =
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f

    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    val accentColor = Color.rgb(255, 82, 120)
    fun activeColor() = Color.rgb(60, 220, 140)
    val textColor = Color.rgb(240, 246, 252)
    val mutedColor = Color.argb(205, 205, 222, 240)
    val errorColor = Color.rgb(255, 92, 92)
    val background = Color.rgb(4, 11, 20)
}
