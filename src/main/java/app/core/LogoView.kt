package app.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.text.TextPaint
import android.view.View
import com.altalin.neonhub.ui.Theme
import kotlin.math.sin

class LogoView(
  context: Context,
  private val showEmblem: Boolean = true,
) : View(context) {
  private val density = resources.displayMetrics.density
  /**
   * The second path is tried only if the first gives null. The emblem may still be null, and
   * drawing then skips it.
   */
  private val emblem = ArtResolver.loadArtwork(context, "art/hub/logo-orbit-8ball.png")
    ?: ArtResolver.loadArtwork(context, "art/cyber-emblem.png")
  private val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
    typeface = Theme.typeface(context, 900)
    textSize = 27f * resources.displayMetrics.scaledDensity
  }
  private val subtitlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
    typeface = Theme.typeface(context, 600)
    textSize = 10.5f * resources.displayMetrics.scaledDensity
    letterSpacing = 0.42f
    color = Color.argb(230, 220, 236, 250)
  }
  private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
  private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val startTime = SystemClock.uptimeMillis()

  init {
    setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    contentDescription = "CYBER BALL GAMING HUB"
  }

  override fun onDraw(canvas: Canvas) {
    val elapsed = (SystemClock.uptimeMillis() - startTime) / 1_000f
    // Space for the emblem depends only on showEmblem, so a missing bitmap still leaves its gap.
    val emblemSize = if (showEmblem) height * 0.86f else 0f
    var titleSize = 27f * resources.displayMetrics.scaledDensity
    titlePaint.textSize = titleSize
    // Shrinks the title 1px at a time until the title plus the emblem's 0.9 share fits the width,
    // stopping at 12px.
    while (titlePaint.measureText("CYBER BALL") + emblemSize * 0.9f > width && titleSize > 12f) {
      titleSize -= 1f
      titlePaint.textSize = titleSize
    }
    val titleWidth = titlePaint.measureText("CYBER BALL")
    val logoWidth = emblemSize * 0.9f + titleWidth
    var left = (width - logoWidth) / 2f
    val centerY = height * 0.44f
    if (showEmblem && emblem != null) {
      val floatOffset = sin(elapsed * 1.4f) * 1.2f * density
      // The bitmap is drawn from 0.08 to 0.92 of emblemSize, and the text starts at 0.88. The two
      // slightly overlap, and the emblem bobs ±1.2dp.
      val destination = RectF(
        left - emblemSize * 0.08f,
        centerY - emblemSize / 2f + floatOffset,
        left + emblemSize * 0.92f,
        centerY + emblemSize / 2f + floatOffset,
      )
      canvas.drawBitmap(emblem, Rect(0, 0, emblem.width, emblem.height), destination, bitmapPaint)
    }
    if (showEmblem) left += emblemSize * 0.88f
    val baseline = centerY + titlePaint.textSize * 0.36f
    // The shadow is set again every frame because the shimmer pass below clears it.
    titlePaint.setShadowLayer(8f * density, 0f, 0f, Color.argb(160, 0, 200, 255))
    titlePaint.shader = LinearGradient(
      0f, baseline - titlePaint.textSize, 0f, baseline,
      intArrayOf(Color.WHITE, Color.rgb(205, 222, 238), Color.rgb(150, 172, 196)), null, Shader.TileMode.CLAMP
    )
    canvas.drawText("CYBER ", left, baseline, titlePaint)
    val ballLeft = left + titlePaint.measureText("CYBER ")
    titlePaint.shader = LinearGradient(
      ballLeft, 0f, ballLeft + titlePaint.measureText("BALL"), 0f,
      intArrayOf(Color.rgb(120, 238, 255), Palette.cyan, Color.rgb(0, 150, 255)), null, Shader.TileMode.CLAMP
    )
    canvas.drawText("BALL", ballLeft, baseline, titlePaint)
    // Phase is below 1 only during the first 1.2 s of each 4.2 s cycle. In that window the
    // highlight sweeps from 40dp before the title to 40dp past it.
    val shimmerPhase = (elapsed % 4.2f) / 1.2f
    if (shimmerPhase < 1f && Theme.animationsEnabled(context)) {
      val shimmerStart = (titleWidth + 80f * density) * shimmerPhase + left - 40f * density
      titlePaint.setShader(LinearGradient(shimmerStart - 18f * density, 0f, shimmerStart + 18f * density, 0f,
        intArrayOf(Color.TRANSPARENT, Color.argb(200, 255, 255, 255), Color.TRANSPARENT), null, Shader.TileMode.CLAMP))
      titlePaint.clearShadowLayer()
      canvas.drawText("CYBER BALL", left, baseline, titlePaint)
    }

    val subtitleWidth = subtitlePaint.measureText("GAMING HUB")
    val subtitleBaseline = baseline + subtitlePaint.textSize + 9f * density
    // Uses left after the emblem shift, so the subtitle centres under the text only.
    val logoCenter = left + titleWidth / 2f
    subtitlePaint.setShadowLayer(5f * density, 0f, density, Color.argb(255, 0, 4, 10))
    // Shifts right by half a letter-spacing gap to balance the spacing added after the last
    // letter.
    canvas.drawText("GAMING HUB", logoCenter - subtitleWidth / 2f + subtitlePaint.letterSpacing * subtitlePaint.textSize / 2f, subtitleBaseline, subtitlePaint)

    linePaint.strokeWidth = 1.2f * density
    // Each side line is 32dp long and starts 8dp from the subtitle. It fades out toward its outer
    // end.
    linePaint.shader = LinearGradient(logoCenter - subtitleWidth / 2f - 40f * density, 0f, logoCenter - subtitleWidth / 2f - 8f * density, 0f, Color.TRANSPARENT, Color.argb(220, 210, 230, 250), Shader.TileMode.CLAMP)
    canvas.drawLine(logoCenter - subtitleWidth / 2f - 40f * density, subtitleBaseline - subtitlePaint.textSize * 0.35f, logoCenter - subtitleWidth / 2f - 8f * density, subtitleBaseline - subtitlePaint.textSize * 0.35f, linePaint)
    linePaint.shader = LinearGradient(logoCenter + subtitleWidth / 2f + 8f * density, 0f, logoCenter + subtitleWidth / 2f + 40f * density, 0f, Color.argb(220, 210, 230, 250), Color.TRANSPARENT, Shader.TileMode.CLAMP)
    canvas.drawLine(logoCenter + subtitleWidth / 2f + 8f * density, subtitleBaseline - subtitlePaint.textSize * 0.35f, logoCenter + subtitleWidth / 2f + 40f * density, subtitleBaseline - subtitlePaint.textSize * 0.35f, linePaint)

    // Schedules the next frame about 33 ms ahead, roughly 30 fps, only while animation is allowed.
    if (Theme.animationsEnabled(context)) postInvalidateDelayed(33)
  }
}
