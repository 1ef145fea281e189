/*
 * Draws a round badge: a vertical blue gradient disc sized to the smaller side, centred in the
 * view, with a white closed shape on top built from a 24-unit grid.
 */
package app.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.view.View

class CheckBadgeView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    override fun onDraw(canvas: Canvas) {
        val s = minOf(width, height).toFloat(); val cx = width / 2f; val cy = height / 2f
        // The gradient runs from y=0 to s in view coordinates. In a view taller than wide the disc
        // sits lower, so part of it takes the clamped end colour.
        paint.shader = LinearGradient(
            0f, 0f, 0f, s,
            Color.rgb(55, 174, 226), Color.rgb(30, 150, 200),
            Shader.TileMode.CLAMP
        )
        canvas.drawCircle(cx, cy, s / 2, paint); paint.shader = null; paint.color = Color.WHITE
        // For a 48 px badge, k=2, so the point (6.4, -4.9) lands 12.8 px right of and 9.8 px above
        // the centre.
        val k = s / 24f   // شكل طائرة ورقيّة على شبكة 24×24
        path.reset()
        path.moveTo(cx - 6.2f * k, cy + 0.2f * k); path.lineTo(cx + 6.4f * k, cy - 4.9f * k)
        path.lineTo(cx + 4.2f * k, cy + 6.1f * k); path.lineTo(cx + 0.6f * k, cy + 3.2f * k)
        path.lineTo(cx - 1.6f * k, cy + 5.2f * k); path.lineTo(cx - 1.4f * k, cy + 1.9f * k)
        path.close(); canvas.drawPath(path, paint)
    }
}
