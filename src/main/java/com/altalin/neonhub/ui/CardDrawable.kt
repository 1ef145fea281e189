package com.altalin.neonhub.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable

/** Rounded background of a toast banner, a card or a button; [density] scales radius and border. */
class CardDrawable(density: Float, style: ShapeStyle) : GradientDrawable() {
    enum class ShapeStyle { BANNER, CARD, BUTTON }

    init {
        when (style) {
            ShapeStyle.BANNER -> {
                cornerRadius = 18f * density
                setColor(Color.argb(235, 14, 30, 46))
                setStroke((density + 0.5f).toInt(), Color.argb(150, 0, 200, 255))
            }
            ShapeStyle.CARD -> {
                cornerRadius = 24f * density
                setColor(Color.rgb(10, 26, 41))
                setStroke((density + 0.5f).toInt(), Color.argb(100, 0, 225, 255))
            }
            ShapeStyle.BUTTON -> {
                cornerRadius = 14f * density
                setColor(Color.rgb(10, 110, 230))
            }
        }
    }
}
