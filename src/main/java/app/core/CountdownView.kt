/*
 * Draws a countdown panel: a glowing, gold-rimmed rounded shell, a caption row with a status label
 * and the formatted unlock moment, and four tiles for days, hours, minutes and seconds. Each
 * onDraw reads the remaining time from CooldownTimer and lays everything out from the view's
 * current size in density-scaled units. It mirrors the layout when LanguageManager reports Arabic.
 * The view keeps itself redrawing by posting a delayed invalidate at the end of every draw.
 * lastRemainingSeconds and lastTickTime carry the moment of the last seconds change from one draw
 * to the next, and that moment drives the flip of the seconds digit.
 */
package app.core

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import com.altalin.neonhub.ui.Theme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class CountdownView(context: Context) : View(context) {
    /**
     * density scales geometry to pixels, while scaledDensity is used only for text sizes so that
     * text follows the user's font scale.
     */
    private val density = resources.displayMetrics.density
    private val scaledDensity = resources.displayMetrics.scaledDensity
    /**
     * The paints are reused for every section and every draw, so each section must set its own
     * color, shader, mask filter, stroke width and alignment before drawing, or it inherits
     * whatever the previous section left.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val digitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = Color.WHITE
    }
    private val captionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(200, 205, 222, 240)
    }
    /**
     * Starts at -1, so the first draw that sees a count of zero or more treats it as a change and
     * sets lastTickTime.
     */
    private var lastRemainingSeconds = -1L
    /**
     * Uptime at which the displayed second count last changed; the flip animation and the faster
     * redraw rate are both measured from it.
     */
    private var lastTickTime = 0L

    init {
        /* Software layer so the blur mask filter is drawn. */
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    override fun onDraw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        val remainingMillis = CooldownTimer.remainingMillis()
        // The 5-unit inset on every side leaves room for the blurred glow stroke so it is not
        // clipped at the view's edge.
        val bounds = RectF(
            5f * density, 5f * density,
            width - 5f * density, height - 5f * density
        )
        val corner = 20f * density

        /* Shell: a single quiet field with a gold rim of light. */
        strokePaint.maskFilter = BlurMaskFilter(9f * density, BlurMaskFilter.Blur.NORMAL)
        strokePaint.strokeWidth = 3f * density
        strokePaint.color = Palette.withAlpha(Palette.gold, 90)
        canvas.drawRoundRect(bounds, corner, corner, strokePaint)
        // Clearing the blur here matters because the crisp rim and the tile borders later reuse
        // strokePaint.
        strokePaint.maskFilter = null

        // A vertical gradient running from the shell's top to its bottom; it is cleared right
        // after use because the tiles fill with fillPaint's plain color.
        fillPaint.shader = LinearGradient(
            0f, bounds.top, 0f, bounds.bottom,
            Color.rgb(16, 30, 44), Color.rgb(4, 10, 18), Shader.TileMode.CLAMP
        )
        canvas.drawRoundRect(bounds, corner, corner, fillPaint)
        fillPaint.shader = null
        strokePaint.strokeWidth = 1.2f * density
        strokePaint.color = Palette.withAlpha(Palette.gold, 170)
        // A thinner, more opaque stroke over the soft glow gives the rim a sharp edge.
        canvas.drawRoundRect(bounds, corner, corner, strokePaint)

        /* Caption row: calm status on one side, the exact unlock moment on the other. */
        captionPaint.textSize = 12.5f * scaledDensity
        captionPaint.typeface = Theme.typeface(context, 700)
        val captionY = bounds.top + 22f * density
        val caption = LanguageManager.translate("الوقت المتبقي")
        // The unlock moment is wall-clock now plus the remaining duration, so 90,000 ms remaining
        // at 10:00 shows 10:01. A null or non-positive remaining time shows no unlock text.
        val unlockText = if (remainingMillis != null && remainingMillis > 0) {
            val pattern = if (LanguageManager.isArabic) "d MMM yyyy • h:mm a" else "MMM d, yyyy • h:mm a"
            val locale = if (LanguageManager.isArabic) Locale("ar") else Locale.ENGLISH
            SimpleDateFormat(pattern, locale).format(
                Date(System.currentTimeMillis() + remainingMillis)
            )
        } else null

        captionPaint.color = Palette.withAlpha(Palette.cyan, 235)
        // The caption and the unlock time sit on opposite sides; for Arabic the sides swap so the
        // caption stays at the reading start.
        if (LanguageManager.isArabic) {
            captionPaint.textAlign = Paint.Align.RIGHT
            canvas.drawText(caption, bounds.right - 16f * density, captionY, captionPaint)
        } else {
            captionPaint.textAlign = Paint.Align.LEFT
            canvas.drawText(caption, bounds.left + 16f * density, captionY, captionPaint)
        }
        if (unlockText != null) {
            captionPaint.color = Palette.gold
            if (LanguageManager.isArabic) {
                captionPaint.textAlign = Paint.Align.LEFT
                canvas.drawText(unlockText, bounds.left + 16f * density, captionY, captionPaint)
            } else {
                captionPaint.textAlign = Paint.Align.RIGHT
                canvas.drawText(unlockText, bounds.right - 16f * density, captionY, captionPaint)
            }
        }

        /* Four units. The seconds unit flips with a short descent when it changes. */
        val remainingSeconds = (remainingMillis ?: 0L) / 1000
        val digits = if (remainingMillis != null && remainingMillis > 0) {
            // Days cap at "999" to fit the tile. For example, 100,000 seconds gives days "01",
            // hours 27 % 24 = "03", minutes 1666 % 60 = "46" and seconds "40".
            val days = (remainingSeconds / 86400).let { if (it > 999) "999" else it.toString().padStart(2, '0') }
            arrayOf(
                days,
                ((remainingSeconds / 3600) % 24).toString().padStart(2, '0'),
                ((remainingSeconds / 60) % 60).toString().padStart(2, '0'),
                (remainingSeconds % 60).toString().padStart(2, '0')
            )
        } else arrayOf("--", "--", "--", "--")
        // Any change in the whole-second count, including a drop to zero, restarts the flip timer.
        if (remainingSeconds != lastRemainingSeconds) {
            lastRemainingSeconds = remainingSeconds
            lastTickTime = now
        }
        // Labels are in the same slot order as digits, so index slot picks the matching pair.
        val labels = arrayOf("يوم", "ساعة", "دقيقة", "ثانية").map { LanguageManager.translate(it) }
        val gap = 8f * density
        val tileTop = captionY + 12f * density
        val tileBottom = bounds.bottom - 12f * density
        // The four tiles share equally the width left after a 16-unit margin on each side and
        // three gaps.
        val tileWidth = (bounds.width() - 32f * density - gap * 3) / 4
        for (slot in 0..3) {
            // For Arabic only the column is mirrored, so days sit rightmost; slot still indexes
            // the digits and labels.
            val column = if (LanguageManager.isArabic) 3 - slot else slot
            val left = bounds.left + 16f * density + column * (tileWidth + gap)
            val tile = RectF(left, tileTop, left + tileWidth, tileBottom)
            fillPaint.color = Color.argb(150, 2, 8, 14)
            canvas.drawRoundRect(tile, 12f * density, 12f * density, fillPaint)
            strokePaint.strokeWidth = 1f * density
            strokePaint.color = Palette.withAlpha(Palette.cyan, if (slot == 3) 200 else 90)
            canvas.drawRoundRect(tile, 12f * density, 12f * density, strokePaint)
            digitPaint.typeface = Theme.typeface(context, 800)
            digitPaint.textSize = 21f * scaledDensity
            // For 220 ms after a tick, the seconds digit starts 8 units high and descends linearly
            // to rest; 110 ms after the tick it is 4 units up.
            val flip = if (slot == 3 && now - lastTickTime < 220) {
                (1 - (now - lastTickTime) / 220f) * 8f * density
            } else 0f
            // Opacity rises as the digit descends, with a floor of 80; at 4 of 8 units up, alpha
            // is 127.
            digitPaint.alpha = if (flip > 0) (255 * (1 - flip / (8f * density))).toInt().coerceIn(80, 255) else 255
            canvas.drawText(digits[slot], tile.centerX(), tile.centerY() + 2f * density - flip, digitPaint)
            // These settings overwrite the caption row's alignment and size, which is why the
            // caption row sets them again at the start of each draw.
            captionPaint.textAlign = Paint.Align.CENTER
            captionPaint.textSize = 10.5f * scaledDensity
            captionPaint.color = Color.argb(185, 200, 218, 236)
            canvas.drawText(labels[slot], tile.centerX(), tile.bottom - 7f * density, captionPaint)
        }
        // 240 ms covers the 220 ms flip with a margin for smooth frames; otherwise polling every
        // 250 ms catches the next second change within a quarter second.
        postInvalidateDelayed(if (now - lastTickTime < 240) 16 else 250)
    }
}
