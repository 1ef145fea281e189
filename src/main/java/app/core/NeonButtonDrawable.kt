package app.core

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import com.altalin.neonhub.ui.Theme

/**
 * Frame of a login field row. The frame is cyan while the field is focused, lighter while pressed
 * and dim otherwise; [enabled] turns it into the error frame.
 */
class NeonButtonDrawable(density: Float) : GradientDrawable(), Toggle {
    private val frameWidth = (1.5f * density + 0.5f).toInt()
    private val states = arrayOf(
        intArrayOf(android.R.attr.state_pressed),
        intArrayOf(android.R.attr.state_focused),
        intArrayOf(),
    )
    private val frameColors = ColorStateList(states, intArrayOf(Color.rgb(126, 232, 255), Palette.cyan, Color.argb(90, 255, 255, 255)))

    /** True while the field shows an error. setStroke invalidates the drawable. */
    override var enabled = false
        set(value) {
            field = value
            if (value) setStroke(frameWidth, Theme.errorColor) else setStroke(frameWidth, frameColors)
        }

    init {
        cornerRadius = 18f * density
        setColor(ColorStateList(states, intArrayOf(Color.argb(70, 0, 60, 90), Color.argb(55, 0, 60, 90), Color.argb(40, 0, 30, 50))))
        setStroke(frameWidth, frameColors)
    }
}
