/*
 * Draws a pill-shaped gold button with a pulsing blurred outline, a vertical gradient fill, a top
 * gloss, a periodic sheen and a trailing icon. Every frame works out its state from the seconds
 * elapsed since construction. Nothing is advanced step by step between frames. Setting busy swaps
 * the gently moving chevron for an orbiting-dot spinner and suppresses the sheen. The icon sits at
 * the right end, or at the left when LanguageManager.isArabic is true, and the view keeps
 * requesting frames while Theme reports animations enabled.
 */
package app.core

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.widget.Button
import com.altalin.neonhub.ui.Theme
import kotlin.math.cos
import kotlin.math.sin

class AnimatedButton(context: Context) : Button(context) {
    /**
     * Every size below is given in dp and multiplied by this factor to get pixels.
     */
    private val density = resources.displayMetrics.density
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val bounds = RectF()
    /**
     * The animation phase in onDraw is measured from this moment, so the animation starts at phase
     * zero for each new button.
     */
    private val startTime = SystemClock.uptimeMillis()
    /**
     * The setter invalidates so the spinner or chevron swap shows on the next draw.
     */
    var busy: Boolean = false
        set(value) { field = value; invalidate() }

    init {
        // Removes the stock background, press-elevation animation, outline shadow and minimum
        // heights, so only the custom drawing shows and the layout alone decides the height.
        setBackgroundColor(Color.TRANSPARENT)
        stateListAnimator = null
        isAllCaps = false
        outlineProvider = null
        elevation = 0f
        setTextColor(Color.rgb(26, 18, 4))
        textSize = 19f
        typeface = Theme.typeface(context, 800)
        minHeight = 0
        minimumHeight = 0
    }

    override fun onDraw(canvas: Canvas) {
        val time = (SystemClock.uptimeMillis() - startTime) / 1000f
        // The 6dp inset on every side leaves room for the blurred outline, which spreads outside
        // the bounds.
        bounds.set(6f * density, 6f * density, width - 6f * density, height - 6f * density)
        // A radius of half the height makes both ends fully round.
        val radius = bounds.height() / 2f
        strokePaint.maskFilter = BlurMaskFilter(10f * density, BlurMaskFilter.Blur.NORMAL)
        strokePaint.strokeWidth = 5f * density
        // Outline alpha swings between 60 and 180 with a period of pi seconds; for example, at
        // 0.785 s sin(1.57) is 1, giving 180.
        val pulse = (120f + 60f * sin(time * 2f)).toInt().coerceIn(40, 255)
        strokePaint.color = Palette.withAlpha(Palette.gold, pulse)
        canvas.drawRoundRect(bounds, radius, radius, strokePaint)
        fillPaint.shader = LinearGradient(0f, bounds.top, 0f, bounds.bottom, intArrayOf(Palette.goldPale, Palette.gold, Palette.bronze), floatArrayOf(0f, .5f, 1f), Shader.TileMode.CLAMP)
        // A pressed button dims only its base fill.
        fillPaint.alpha = if (isPressed) 220 else 255
        canvas.drawRoundRect(bounds, radius, radius, fillPaint)
        // Alpha is reset before the gloss so the press dimming does not carry over to it.
        fillPaint.alpha = 255
        // White at alpha 130 fades to transparent across the top half, giving a glossy highlight.
        fillPaint.shader = LinearGradient(0f, bounds.top, 0f, bounds.centerY(), Color.argb(130, 255, 255, 255), Color.TRANSPARENT, Shader.TileMode.CLAMP)
        canvas.save()
        // Clipping to the rounded shape keeps the rectangle from spilling past the curved ends.
        canvas.clipPath(Path().apply { addRoundRect(bounds, radius, radius, Path.Direction.CW) })
        canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.centerY(), fillPaint)
        canvas.restore()
        // A light sheen sweeps across the button during the first second of every three.
        val t = time % 3f
        if (t < 1f && !busy) {
            // The band centre moves from 60dp left of the bounds to 60dp right of them as t goes
            // from 0 to 1; at t = 0.5 it sits at bounds.left + width/2, the middle.
            val x = bounds.left - 60f * density + (bounds.width() + 120f * density) * t
            canvas.save()
            canvas.clipPath(Path().apply { addRoundRect(bounds, radius, radius, Path.Direction.CW) })
            // A 60dp-wide band, clear at both edges and half-opaque white in the middle.
            fillPaint.shader = LinearGradient(x - 30f * density, 0f, x + 30f * density, 0f, intArrayOf(Color.TRANSPARENT, Color.argb(150, 255, 255, 255), Color.TRANSPARENT), null, Shader.TileMode.CLAMP)
            canvas.drawRect(x - 30f * density, bounds.top, x + 30f * density, bounds.bottom, fillPaint)
            canvas.restore()
        }
        // The shader is cleared so later fills, such as the spinner dots, use a plain colour.
        fillPaint.shader = null
        // The label text is drawn here, on top of the background layers.
        super.onDraw(canvas)
        val rtl = LanguageManager.isArabic
        // The icon centre sits radius + 6dp in from the end, inside the rounded cap.
        val iconX = if (rtl) bounds.left + radius + 6f * density else bounds.right - radius - 6f * density
        val iconY = bounds.centerY()
        if (busy) {
            strokePaint.maskFilter = null
            strokePaint.strokeWidth = 2f * density
            strokePaint.color = Color.rgb(26, 18, 4)
            canvas.save()
            // The 26x10dp ellipse is tilted by -24 degrees, and the dot circles it at 5 rad/s.
            // Because the dot is drawn inside the rotated frame, it follows the tilt, while the
            // centre dot is drawn after restore.
            canvas.rotate(-24f, iconX, iconY)
            canvas.drawOval(RectF(iconX - 13f * density, iconY - 5f * density, iconX + 13f * density, iconY + 5f * density), strokePaint)
            fillPaint.color = Color.rgb(26, 18, 4)
            canvas.drawCircle(iconX + 13f * density * cos(time * 5f), iconY + 5f * density * sin(time * 5f), 2.6f * density, fillPaint)
            canvas.restore()
            canvas.drawCircle(iconX, iconY, 5f * density, fillPaint)
        } else {
            val chevron = IconDrawable(if (rtl) "chevron-left" else "chevron", Color.rgb(26, 18, 4), strokeWidth = 2.8f)
            val size = 20f * density
            // The chevron drifts up to 2dp either way horizontally at 3 rad/s.
            val shift = sin(time * 3f) * 2f * density
            chevron.setBounds((iconX - size / 2 + shift).toInt(), (iconY - size / 2).toInt(), (iconX + size / 2 + shift).toInt(), (iconY + size / 2).toInt())
            chevron.draw(canvas)
        }
        // The next frame is requested only while animations are enabled; otherwise the button
        // redraws only when invalidated.
        if (Theme.animationsEnabled(context)) postInvalidateOnAnimation()
    }
}
