/*
 * Draws a three-tab navigation bar on a software layer and reports taps through onSelect.
 * selectTab sets selected at once and animates pos toward it. onDraw reads pos to slide the
 * capsule highlight and to pick which icon and label get the selected styling, so the highlight
 * glides between tabs while selected jumps. onTouchEvent maps touch x to a column using the box
 * set by the last onDraw. While motionActive and animations are on, onDraw reschedules itself to
 * keep the halo pulsing.
 */
package app.core

import android.animation.ValueAnimator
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
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.altalin.neonhub.ui.Theme
import kotlin.math.abs
import kotlin.math.sin

class NavTabBar(context: Context) : View(context) {
    private val d = resources.displayMetrics.density
    private val sp = resources.displayMetrics.scaledDensity
    /**
     * The list index is the tab index shared by selected, pos, pressed and onSelect; labels are
     * translated at draw time.
     */
    private val tabs = listOf(
        "gear" to "الإعدادات",
        "home" to "الرئيسية",
        "user" to "حسابي"
    )
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Theme.typeface(context, 700); textSize = 11.5f * sp; textAlign = Paint.Align.CENTER
    }
    private val box = RectF()
    private val bubble = Path()

    /**
     * selected starts at the middle tab; pos is its animated float position, e.g. 1.4 partway from
     * tab 1 to tab 2; pressed is -1 when no finger is down.
     */
    private var selected = 1
    private var pos = 1f
    private var pressed = -1
    var motionActive = true
    private val startTime = SystemClock.uptimeMillis()

    /**
     * Called with the tab index after a qualifying tap in onTouchEvent; selectTab alone does not
     * call it.
     */
    var onSelect: ((Int) -> Unit)? = null

    init {
        // التمويه والظلال تحتاج طبقة برمجية.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        contentDescription = LanguageManager.translate("التنقل")
    }

    /**
     * Animates from the current pos rather than the old index, so a new selection mid-slide
     * continues from where the capsule is; onTouchEvent clamps i before calling.
     */
    fun selectTab(i: Int) {
        selected = i
        ValueAnimator.ofFloat(pos, i.toFloat()).apply {
            duration = 320
            interpolator = DecelerateInterpolator(2f)
            addUpdateListener { pos = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun onDraw(c: Canvas) {
        val t = (SystemClock.uptimeMillis() - startTime) / 1000f
        val margin = 12f; val top = 30f
        // The 30 dp top gap leaves room for the capsule, which starts 6 dp from the top and rises
        // above the bar.
        box.set(margin * d, top * d, width - margin * d, height - 10 * d)
        val r = top * d

        // الهالة النابضة
        stroke.maskFilter = BlurMaskFilter(14 * d, BlurMaskFilter.Blur.NORMAL)
        stroke.strokeWidth = 4f * d
        // Alpha swings from 80 to 140 around 110 as sin runs from -1 to 1, one cycle about every
        // 4.2 seconds.
        stroke.color = Palette.withAlpha(Palette.gold, (110 + 30 * sin(t * 1.5f)).toInt())
        c.drawRoundRect(box, r, r, stroke)
        // stroke and fill are shared by every draw below, so each mask filter and shader is
        // cleared right after use.
        stroke.maskFilter = null

        // تعبئة الزجاج
        fill.shader = LinearGradient(
            0f, box.top, 0f, box.bottom,
            intArrayOf(Color.argb(235, 16, 26, 38), Color.argb(245, 4, 9, 16)),
            null, Shader.TileMode.CLAMP
        )
        c.drawRoundRect(box, r, r, fill)
        // A second pass adds a faint white sheen fading out by the vertical center.
        fill.shader = LinearGradient(
            0f, box.top, 0f, box.centerY(),
            intArrayOf(Color.argb(40, 255, 255, 255), Color.TRANSPARENT),
            null, Shader.TileMode.CLAMP
        )
        c.drawRoundRect(box, r, r, fill); fill.shader = null

        // الإطار المتدرج
        stroke.strokeWidth = 1.6f * d
        stroke.shader = LinearGradient(
            box.left, 0f, box.right, 0f,
            intArrayOf(Palette.bronze, Palette.goldPale, Palette.gold, Palette.goldPale, Palette.bronze),
            null, Shader.TileMode.CLAMP
        )
        c.drawRoundRect(box, r, r, stroke); stroke.shader = null

        val tabW = box.width() / tabs.size
        stroke.strokeWidth = 1f * d; stroke.color = Color.argb(60, 200, 220, 240)

        // الفقاعة الزجاجية المتحركة (كبسولة)
        val icx = box.left + (pos + 0.5f) * tabW
        val bt = 6f * d
        bubble.reset()
        bubble.addRoundRect(
            RectF(
                icx - tabW * 0.62f / 2f, bt, icx + tabW * 0.62f / 2f, box.bottom - 4f * d
            ), 26f * d, 26f * d, Path.Direction.CW
        )
        // The blurred glow is drawn before the fill so the fill hides its inner half.
        stroke.maskFilter = BlurMaskFilter(margin * d, BlurMaskFilter.Blur.NORMAL)
        stroke.strokeWidth = 5 * d
        stroke.color = Palette.withAlpha(Palette.gold, 170)
        c.drawPath(bubble, stroke); stroke.maskFilter = null
        fill.shader = LinearGradient(
            0f, bt, 0f, box.bottom,
            intArrayOf(Color.rgb(46, 38, 20), Color.rgb(20, 16, 10), Color.rgb(36, 26, 8)),
            null, Shader.TileMode.CLAMP
        )
        c.drawPath(bubble, fill); fill.shader = null
        stroke.strokeWidth = 1.8f * d
        stroke.shader = LinearGradient(
            0f, bt, 0f, box.bottom,
            intArrayOf(Palette.goldPale, Palette.gold, Palette.bronze), null, Shader.TileMode.CLAMP
        )
        c.drawPath(bubble, stroke); stroke.shader = null

        tabs.forEachIndexed { i, (icon, label) ->
            val cx = box.left + (i + 0.5f) * tabW
            // At exactly pos 1.5 neither neighbor is within 0.5, so neither gets selected styling
            // for that frame.
            val isSel = abs(pos - i) < 0.5f
            // الأيقونة تنط للأعلى عند التحديد
            val hop = if (i == selected) 6f * d * (1 - abs(pos - i).coerceAtMost(1f)) else 0f
            val s = (if (isSel) 29f else 26f) * d
            val iTop = box.top + margin * d - hop
            val drawable = IconDrawable(icon, Color.WHITE, !isSel, 1.7f)
            if (pressed == i) drawable.setAlpha(170)
            drawable.setBounds((cx - s / 2).toInt(), iTop.toInt(), (cx + s / 2).toInt(), (iTop + s).toInt())
            drawable.draw(c)
            labelPaint.color = if (isSel) Palette.gold else Color.argb(235, 230, 240, 250)
            // labelPaint is shared across tabs, so the shadow must be set or cleared for each one.
            if (isSel) labelPaint.setShadowLayer(6f * d, 0f, 0f, Palette.withAlpha(Palette.gold, 160))
            else labelPaint.clearShadowLayer()
            c.drawText(LanguageManager.translate(label), cx, iTop + s + 17 * d, labelPaint)
        }

        // Each frame requests the next 50 ms later; once either flag is off, drawing stops until
        // something else invalidates.
        if (motionActive && Theme.animationsEnabled(context)) postInvalidateDelayed(50)
    }

    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        val tabW = box.width() / tabs.size
        // Clamping maps margin touches to the first or last tab, e.g. (10 - 36) / 100 = -0.26
        // truncates to 0.
        val i = ((e.x - box.left) / tabW).toInt().coerceIn(0, tabs.size - 1)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { pressed = i; invalidate() }
            MotionEvent.ACTION_UP -> {
                pressed = -1
                // The tab under the release point is selected, not the one pressed; releases
                // within 20 dp of the top select nothing.
                if (e.y > 20 * d) { selectTab(i); onSelect?.invoke(i) }
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> { pressed = -1; invalidate() }
        }
        // Returning true keeps the view receiving the rest of the gesture after ACTION_DOWN.
        return true
    }
}
