package app.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import com.altalin.neonhub.ui.Theme

/** The account's initial letter on a round cyan badge. */
class LetterBadgeView(context: Context, title: String) : View(context) {
    private val letter = title.trim().take(1).uppercase()
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Palette.cyan }
    private val letterPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Theme.typeface(context, 800)
    }

    override fun onDraw(canvas: Canvas) {
        val s = minOf(width, height).toFloat(); val cx = width / 2f; val cy = height / 2f
        canvas.drawCircle(cx, cy, s / 2, circlePaint)
        letterPaint.textSize = s * 0.45f
        canvas.drawText(letter, cx, cy - (letterPaint.descent() + letterPaint.ascent()) / 2, letterPaint)
    }
}
