package app.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.text.TextPaint
import android.view.View
import com.altalin.neonhub.ui.Theme
import kotlin.math.sin

/**
 * Launch block of the hub: a gold-framed glass panel reading "ready to play" over a play button.
 * A tap anywhere on it calls [onAction]; while motion is active the button pulses softly.
 */
class LaunchPanel(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    private val sp = resources.displayMetrics.scaledDensity
    private val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Theme.typeface(context, 800); textSize = 17f * sp; color = Color.WHITE; textAlign = Paint.Align.CENTER
    }
    private val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Theme.typeface(context, 800); textSize = 15f * sp; color = Color.rgb(26, 18, 4); textAlign = Paint.Align.CENTER
    }
    private val buttonPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val button = RectF()
    private val startTime = SystemClock.uptimeMillis()
    private var motionActive = true

    var onAction: () -> Unit = {}

    init {
        background = BannerDrawable(density, 20f, Palette.gold, 190, 10f)
        // BannerDrawable's glow uses a blur mask, which needs a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        isClickable = true
        contentDescription = LanguageManager.translate("تشغيل اللعبة")
        setOnClickListener { onAction() }
    }

    fun setMotionActive(active: Boolean) {
        motionActive = active
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawText(LanguageManager.translate("جاهز للعب"), width / 2f, height * 0.36f, titlePaint)
        val pad = 24f * density
        button.set(pad, height * 0.5f, width - pad, height - 18f * density)
        val animate = motionActive && Theme.animationsEnabled(context)
        val pulse = if (animate) sin((SystemClock.uptimeMillis() - startTime) / 1_000f * 2f) * 0.5f + 0.5f else 1f
        buttonPaint.color = Palette.withAlpha(Palette.gold, (200 + 55 * pulse).toInt())
        canvas.drawRoundRect(button, button.height() / 2f, button.height() / 2f, buttonPaint)
        canvas.drawText(LanguageManager.translate("تشغيل اللعبة"), button.centerX(), button.centerY() + labelPaint.textSize * 0.35f, labelPaint)
        if (animate) postInvalidateDelayed(50)
    }
}
