package app.core

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * خلفية الشريط — لوحة زجاجية بإطار متدرج ولمعة علوية خافتة، مع توهّج أقوى عند الإبراز.
 *
 * @param scale عامل القياس الذي تُضرب فيه كل الأبعاد
 * @param cornerRadius نصف قطر الزوايا (يُضرب في scale)
 * @param borderColor لون الإطار والتوهّج
 * @param borderAlpha شفافية الإطار
 * @param glowRadius نصف قطر التوهّج الخارجي، و0 لإلغائه
 * @param accentColor لون شريط الحدّة السفلي، أو null لعدم رسمه
 * @param darkMode true لتعبئة داكنة ثابتة بدل ألوان اللوحة
 */
class BannerDrawable(
    private val scale: Float,
    private val cornerRadius: Float,
    private val borderColor: Int,
    private val borderAlpha: Int = 200,
    private val glowRadius: Float = 10f,
    private val accentColor: Int? = null,
    private val darkMode: Boolean = false,
) : Drawable() {
    /**
     * Read only in draw. Setting it does not invalidate, so callers must trigger the redraw.
     */
    var highlighted: Boolean = false

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    override fun draw(canvas: Canvas) {
        rect.set(bounds)
        // Inset by one scaled unit plus half the scaled glow to leave room for the blur, e.g.
        // scale 2 and glow 10 give 12 px per side.
        rect.inset(scale + glowRadius * scale * 0.5f, scale + glowRadius * scale * 0.5f)
        val r = cornerRadius * scale

        // 1) توهّج خارجي (blur مرتفع لمظهر ضبابي ناعم)
        if (glowRadius > 0f) {
            // Only reached with a positive glow radius, since BlurMaskFilter rejects a radius of
            // zero.
            glowPaint.strokeWidth = 2.2f * scale
            glowPaint.color = Palette.withAlpha(borderColor, if (highlighted) 160 else 110)
            glowPaint.maskFilter = BlurMaskFilter(glowRadius * scale, BlurMaskFilter.Blur.NORMAL)
            canvas.drawRoundRect(rect, r, r, glowPaint)
        }

        // 2) تعبئة متدرجة عمودية — لوحة زجاجية مضيئة من الأعلى وعتمة من الأسفل
        //    (في الوضع الداكن: درجتان ثابتتان من الأزرق الداكن)
        fillPaint.shader = if (darkMode) {
            // Shaders are rebuilt on every draw because they are tied to the current rect.
            LinearGradient(0f, rect.top, 0f, rect.bottom, Color.rgb(14, 30, 46), Color.rgb(4, 11, 20), Shader.TileMode.CLAMP)
        } else {
            LinearGradient(0f, rect.top, 0f, rect.bottom, Palette.panel, Palette.shadow, Shader.TileMode.CLAMP)
        }
        canvas.drawRoundRect(rect, r, r, fillPaint)

        // 2.5) لمعة زجاجية داخلية من الأعلى
        val shineBottom = rect.top + rect.height() * 0.5f
        val shineAlpha = if (highlighted) 60 else 34
        // The end color is fully transparent, so the shine fades out by mid-height.
        highlightPaint.shader = LinearGradient(
            0f, rect.top, 0f, shineBottom,
            Color.argb(shineAlpha, 255, 255, 255), Color.TRANSPARENT,
            Shader.TileMode.CLAMP,
        )
        canvas.drawRoundRect(rect, r, r, highlightPaint)

        // 3) إطار متدرج ناعم — بدل حد قاسٍ منفرد
        borderPaint.strokeWidth = 1.3f * scale
        // Full alpha at both diagonal corners and a third in the middle, so borderAlpha 200 gives
        // 66.
        borderPaint.shader = LinearGradient(
            rect.left, rect.top, rect.right, rect.bottom,
            intArrayOf(
                Palette.withAlpha(borderColor, borderAlpha),
                Palette.withAlpha(borderColor, borderAlpha / 3),
                Palette.withAlpha(borderColor, borderAlpha),
            ),
            null, Shader.TileMode.CLAMP,
        )
        canvas.drawRoundRect(rect, r, r, borderPaint)

        // 4) شريط حدّة أسفل الشريط
        if (accentColor != null) {
            val y = rect.bottom - 0.6f * scale
            val accentColors = intArrayOf(
                Color.TRANSPARENT,
                Palette.withAlpha(accentColor, 255),
                Color.TRANSPARENT
            )
            // The accent line spans the middle 76% of the width, and its glow the middle 50%.
            val startX = rect.left + rect.width() * 0.12f
            val endX = rect.right - rect.width() * 0.12f
            // Reuses borderPaint. Step 3 resets its shader and width at the start of each draw.
            borderPaint.shader = LinearGradient(
                startX, 0f, endX, 0f,
                accentColors,
                null, Shader.TileMode.CLAMP
            )
            borderPaint.strokeWidth = 2f * scale
            canvas.drawLine(startX, y, endX, y, borderPaint)

            // توهج حول شريط الحدة
            glowPaint.color = Palette.withAlpha(accentColor, 150)
            glowPaint.strokeWidth = 3f * scale
            glowPaint.maskFilter = BlurMaskFilter(7f * scale, BlurMaskFilter.Blur.NORMAL)
            val hStart = rect.left + rect.width() * 0.25f
            val hEnd = rect.right - rect.width() * 0.25f
            canvas.drawLine(hStart, y, hEnd, y, glowPaint)
        }
    }

    /**
     * Alpha and color filters are ignored.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Deprecated in Java", ReplaceWith("PixelFormat.TRANSLUCENT"))
    override fun getOpacity(): Int {
        @Suppress("DEPRECATION")
        return PixelFormat.TRANSLUCENT
    }
}
