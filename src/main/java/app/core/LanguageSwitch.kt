/*
 * Draws a two-position English and Arabic pill toggle and reports the choice through onChange.
 * State starts from LanguageManager.isArabic: checked holds the logical choice and pos the thumb
 * position, 0 for English on the left and 1 for Arabic on the right. Releasing a touch on the
 * other half flips checked at once, animates pos, and calls onChange only when the animation ends.
 */
package app.core

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View
import android.view.animation.OvershootInterpolator
import com.altalin.neonhub.ui.Theme

class LanguageSwitch(context: Context, private val onChange: (Boolean) -> Unit) : View(context) {
    private val d = resources.displayMetrics.density
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val lab = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 15f * resources.displayMetrics.scaledDensity
    }
    private var checked = LanguageManager.isArabic
    private var pos = if (LanguageManager.isArabic) 1f else 0f
    private var animator: ValueAnimator? = null

    init { setLayerType(LAYER_TYPE_SOFTWARE, null); isClickable = true
        contentDescription = "Language / اللغة" }

    override fun onDraw(c: Canvas) {
        // The same 4 dp serves as the track inset, the thumb's inset inside the track and the glow
        // stroke width.
        val inset = 4f
        val r = RectF(inset * d, inset * d, width - inset * d, height - inset * d)
        val rr = r.height() / 2
        fillPaint.shader = LinearGradient(0f, r.top, 0f, r.bottom,
            intArrayOf(Color.rgb(14, 30, 46), Color.rgb(4, 11, 20)), null, Shader.TileMode.CLAMP)
        c.drawRoundRect(r, rr, rr, fillPaint); fillPaint.shader = null
        strokePaint.strokeWidth = 1.2f * d
        strokePaint.color = Palette.withAlpha(Palette.cyan, 140)
        c.drawRoundRect(r, rr, rr, strokePaint)

        val half = r.width() / 2
        // زر الانزلاق الذهبي
        val thumb = RectF(r.left + inset * d + pos * half,
            r.top + inset * d, r.left + half - inset * d + pos * half,
            r.bottom - inset * d)
        strokePaint.maskFilter = BlurMaskFilter(8 * d, BlurMaskFilter.Blur.NORMAL)
        strokePaint.strokeWidth = inset * d
        strokePaint.color = Palette.withAlpha(Palette.gold, 150)
        c.drawRoundRect(thumb, thumb.height() / 2, thumb.height() / 2, strokePaint)
        strokePaint.maskFilter = null
        fillPaint.shader = LinearGradient(0f, thumb.top, 0f, thumb.bottom,
            intArrayOf(Palette.goldPale, Palette.gold, Palette.bronze), null, Shader.TileMode.CLAMP)
        c.drawRoundRect(thumb, thumb.height() / 2, thumb.height() / 2, fillPaint)
        fillPaint.shader = null

        // التسميتان
        val by = r.centerY() - (lab.ascent() + lab.descent()) / 2
        lab.typeface = Theme.typeface(context, 800)
        // The label under the thumb is drawn dark for contrast, switching sides as pos crosses
        // 0.5.
        lab.color = if (pos < 0.5f) Color.rgb(26, 18, 4) else Color.argb(220, 225, 236, 248)
        c.drawText("English", r.left + half / 2, by, lab)
        lab.color = if (pos >= 0.5f) Color.rgb(26, 18, 4) else Color.argb(220, 225, 236, 248)
        c.drawText("العربية", r.left + half * 1.5f, by, lab)
    }

    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_UP) {
            // Only the release point counts, wherever the touch began; a release on the current
            // half does nothing.
            val ar = e.x > width / 2f
            if (ar != checked) {
                checked = ar
                // A tap back during the slide cancels it, so one animator moves the thumb.
                animator?.cancel()
                animator = ValueAnimator.ofFloat(pos, if (ar) 1f else 0f).apply {
                    duration = 320
                    interpolator = OvershootInterpolator(1.2f)
                    addUpdateListener { pos = it.animatedValue as Float; invalidate() }
                    addListener(object : AnimatorListenerAdapter() {
                        // ar is captured per animation, so onChange gets the value this tap chose
                        // once the thumb settles; a cancelled slide's stale choice is not sent.
                        override fun onAnimationEnd(a: Animator) { if (ar == checked) onChange(ar) }
                    })
                    start()
                }
            }
        }
        // Returning true keeps ACTION_UP arriving after ACTION_DOWN.
        return true
    }
}
