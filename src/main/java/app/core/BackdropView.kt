package app.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.View
import com.altalin.neonhub.ui.Theme
import kotlin.math.sin

/** Full-screen background of the login and hub scenes: a dark navy fill with one drifting cyan glow. */
class BackdropView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(40, 0, 200, 255) }
    private val startTime = SystemClock.uptimeMillis()

    /** While true and animations are on, the glow drifts and the view redraws every 50 ms. */
    var motionActive = true
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Theme.background)
        val elapsed = if (motionActive) (SystemClock.uptimeMillis() - startTime) / 1_000f else 0f
        canvas.drawCircle(width * (0.5f + 0.2f * sin(elapsed * 0.3f)), height * 0.3f, minOf(width, height) * 0.45f, paint)
        if (motionActive && Theme.animationsEnabled(context)) postInvalidateDelayed(50)
    }
}
