package app.core

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * A named glyph drawn in its bounds on a 24-unit grid, as strokes ([stroke] = true) or filled.
 * [width] is the stroke width in grid units. An unknown name draws nothing.
 */
class IconDrawable(val kind: String, val color: Int, val stroke: Boolean = true, val width: Float = 1.8f) : Drawable() {
    constructor(kind: String, color: Int, strokeWidth: Float) : this(kind, color, true, strokeWidth)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = if (stroke) Paint.Style.STROKE else Paint.Style.FILL_AND_STROKE
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val glyph = Path().apply { fillType = Path.FillType.EVEN_ODD }
    private val scaled = Path()
    private val matrix = Matrix()

    init {
        fun line(vararg p: Float) { glyph.moveTo(p[0], p[1]); for (i in 2 until p.size step 2) glyph.lineTo(p[i], p[i + 1]) }
        fun shape(vararg p: Float) { line(*p); glyph.close() }
        fun circle(cx: Float, cy: Float, r: Float) = glyph.addCircle(cx, cy, r, Path.Direction.CW)
        when (kind) {
            "play" -> shape(8f, 5f, 19f, 12f, 8f, 19f)
            "video" -> shape(3f, 6f, 15f, 6f, 15f, 10f, 21f, 6f, 21f, 18f, 15f, 14f, 15f, 18f, 3f, 18f)
            "send" -> shape(3f, 11f, 21f, 3f, 14f, 21f, 11f, 13f)
            "eye" -> { shape(2f, 12f, 7f, 6f, 17f, 6f, 22f, 12f, 17f, 18f, 7f, 18f); circle(12f, 12f, 3f) }
            "bag" -> { shape(5f, 8f, 19f, 8f, 20f, 21f, 4f, 21f); line(9f, 8f, 9f, 4f, 15f, 4f, 15f, 8f) }
            "chevrons" -> { line(6f, 6f, 12f, 12f, 6f, 18f); line(12f, 6f, 18f, 12f, 12f, 18f) }
            "user" -> { circle(12f, 8f, 4f); shape(4f, 21f, 6f, 15f, 18f, 15f, 20f, 21f) }
            "lock" -> { shape(5f, 11f, 19f, 11f, 19f, 21f, 5f, 21f); line(8f, 11f, 8f, 6f, 16f, 6f, 16f, 11f) }
            "bell" -> shape(6f, 17f, 6f, 10f, 9f, 5f, 15f, 5f, 18f, 10f, 18f, 17f, 20f, 19f, 4f, 19f)
            "close" -> { line(6f, 6f, 18f, 18f); line(18f, 6f, 6f, 18f) }
            "rocket" -> shape(12f, 2f, 16f, 8f, 16f, 17f, 8f, 17f, 8f, 8f)
            "chevron" -> line(9f, 5f, 16f, 12f, 9f, 19f)
            "chevron-left" -> line(15f, 5f, 8f, 12f, 15f, 19f)
            "layers" -> { shape(12f, 3f, 21f, 8f, 12f, 13f, 3f, 8f); line(3f, 13f, 12f, 18f, 21f, 13f) }
            "menu" -> { line(4f, 6f, 20f, 6f); line(4f, 12f, 20f, 12f); line(4f, 18f, 20f, 18f) }
            "crown" -> shape(3f, 18f, 4f, 7f, 9f, 12f, 12f, 5f, 15f, 12f, 20f, 7f, 21f, 18f)
            "logout" -> { line(10f, 4f, 4f, 4f, 4f, 20f, 10f, 20f); line(10f, 12f, 21f, 12f); line(17f, 8f, 21f, 12f, 17f, 16f) }
            "gamepad" -> shape(6f, 8f, 18f, 8f, 22f, 17f, 17f, 17f, 15f, 14f, 9f, 14f, 7f, 17f, 2f, 17f)
            "refresh" -> { glyph.addArc(RectF(4f, 4f, 20f, 20f), -60f, 300f); line(15f, 3f, 16f, 5.1f, 13.6f, 6.6f) }
            "download" -> { line(12f, 3f, 12f, 15f); line(7f, 10f, 12f, 15f, 17f, 10f); line(4f, 20f, 20f, 20f) }
            "grid" -> for (x in listOf(4f, 14f)) for (y in listOf(4f, 14f)) shape(x, y, x + 6f, y, x + 6f, y + 6f, x, y + 6f)
            "gear" -> { circle(12f, 12f, 8f); circle(12f, 12f, 3f) }
            "home" -> shape(3f, 11f, 12f, 3f, 21f, 11f, 19f, 11f, 19f, 21f, 5f, 21f, 5f, 11f)
            "target" -> { circle(12f, 12f, 9f); circle(12f, 12f, 5f); circle(12f, 12f, 1.5f) }
        }
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val k = minOf(b.width(), b.height()) / 24f
        matrix.setScale(k, k)
        matrix.postTranslate(b.exactCenterX() - 12f * k, b.exactCenterY() - 12f * k)
        glyph.transform(matrix, scaled)
        paint.strokeWidth = width * k
        canvas.drawPath(scaled, paint)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    override fun getAlpha(): Int = paint.alpha
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
