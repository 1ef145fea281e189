/*
 * Draws a wrapping, horizontally scrolling row of media cards on a canvas, with a row of dots
 * beneath. A single float, offset, sets every card's position, and a whole number puts one card in
 * the middle. Touch events change offset directly while dragging. Releases, taps and the automatic
 * advance call animateTo, which eases offset to a whole number. onDraw reads offset on every frame
 * and places nearby cards through computeCardRect. While motionActive is set and animations are
 * enabled, onDraw schedules its own next frame every 33 ms, and that loop also triggers the 5.2 s
 * automatic advance.
 */
package app.core

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.text.TextPaint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import com.altalin.neonhub.ui.Theme
import kotlin.math.roundToInt

/**
 * دائريّ أفقيّ: بطاقة في المنتصف وبطاقات أصغر على الجانبين.
 * سحبٌ بالإصبع مع إفلاتٍ (fling)، وبعد 5.2 ثانية بلا لمس ينتقل وحده إلى البطاقة التالية.
 * النقر على الجانب يُحرّك الدائريّ، والنقر على البطاقة في المنتصف يفتحها.
 */
class CarouselView(context: Context) : View(context) {

    /**
     * Setting the list redraws the view. Card indices wrap modulo its size, so offset can grow
     * without limit. An empty list makes onDraw draw nothing and makes a tap open nothing.
     */
    var items: List<HubMedia> = listOf(
        HubMedia("art/hub/media-cyber-lounge.jpg", "صالة CYBER BALL"),
        HubMedia("art/hub/media-8ball-table.jpg", "عرض مميزات نسخة BALL8", "02:18", true),
        HubMedia("art/hub/media-8ball-lightning.jpg", "BALL8", overlay = "BALL8"),
        HubMedia("art/pool-scene.png", "أسرار الضربة المثالية", "01:05", true)
    )
        set(value) { field = value; invalidate() }
    /** الموضع الفعليّ: عدد صحيح = بطاقة في المنتصف */
    private var offset = 1f
    /**
     * Null means no animation is running. The end listener clears it, and ValueAnimator also
     * reports an end after cancel. The automatic advance only starts while this is null.
     */
    private var animator: ValueAnimator? = null
    /**
     * Time base for the zoom and pulse phases and for the 5.2 s advance slots.
     */
    private val startTime = SystemClock.uptimeMillis()
    /**
     * When false, onDraw stops scheduling frames and stops the automatic advance, and the play
     * ring's wave stays at 0.
     */
    var motionActive = true
    /**
     * Set on every touch event, so the automatic advance waits 5.2 s after the last touch of any
     * kind.
     */
    private var lastTouchTime = 0L
    /** نُفذّ تحريكٌ سكونيّ واحد لكل فهرسٍ لا لكل فريم (الرسم يتكرّر كل 33 مللي ثانية). */
    private var lastCycleIndex = 0L

    private val density get() = resources.displayMetrics.density
    private val scaledDensity get() = resources.displayMetrics.scaledDensity

    /**
     * At a width of 1000 px, side cards are 170 px wide and the centre card is 600 px wide.
     */
    private val sideW get() = width * 0.17f      // بطاقات المسافة الثانية "تطلّ" من الجانبين
    private val centerW get() = width * 0.60f
    private val gap get() = 10 * density
    /**
     * Cards use the height left above the dot strip at the bottom.
     */
    private val cardH get() = height - dotsH
    private val dotsH get() = 22 * density

    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Shared by the fallback fill, the gradient, the dimming and the dots. Its colour, alpha and
     * shader carry over between draws, so each use sets what it depends on.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Theme.typeface(context, 700); color = Color.WHITE; textSize = 13f * scaledDensity
    }
    private val subtitlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Theme.typeface(context, 600); color = Color.WHITE; textSize = 12.5f * scaledDensity
    }
    private val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Theme.typeface(context, 900); color = Color.WHITE; textAlign = Paint.Align.CENTER
    }
    private val clipPath = Path()
    private val cardRect = RectF()
    /**
     * A horizontal movement no larger than this counts as a tap, not a drag.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    /**
     * Called with the centred item when the centre card is tapped.
     */
    var onOpen: ((HubMedia) -> Unit)? = null

    init {
        // The glows use BlurMaskFilter, which hardware-accelerated drawing does not apply.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        contentDescription = LanguageManager.translate("عروض CYBER BALL")
    }

    private fun loadBitmap(image: String): Bitmap? = ArtResolver.loadArtwork(context, image)

    /** يُحرّك الدائريّ إلى هدفٍ صحيح بحركةٍ مرِنة (ease-out) */
    private fun animateTo(target: Float) {
        animator?.cancel()
        animator = ValueAnimator.ofFloat(offset, target).apply {
            // The animation starts from the current offset, so an interrupted movement carries on
            // without a jump. Duration grows with distance: one card takes 520 ms, two take 680
            // ms, and any distance of 2.125 or more is capped at 700 ms.
            duration = (360 + 160 * kotlin.math.abs(target - offset)).toLong().coerceAtMost(700)
            interpolator = DecelerateInterpolator(2.2f)
            addUpdateListener { offset = it.animatedValue as Float; invalidate() }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) { animator = null }
            })
            start()
        }
    }

    /** موقع مركز بطاقة المؤشّر [dist] عن المركز، وعرضها/ارتفاعها (مقياس compress) */
    private fun computeCardRect(dist: Float, out: RectF) {
        val cx0 = width / 2f
        val d = kotlin.math.abs(dist).coerceAtMost(2f)
        // Width interpolates from centerW at d=0 to sideW at d=1, then shrinks to 0 at d=2. With a
        // 1000 px view, d=0.5 gives 385 px.
        val w = if (d <= 1f) centerW + (sideW - centerW) * d else sideW * (2f - d)
        val center = centerW / 2 + gap + sideW / 2
        // center is the spacing between the middle card and its neighbour: 300+10+85=395 px at a
        // width of 1000 and density 1. At d=2 the card centre sits 575 px out.
        val travel = if (d <= 1f) center * d else center + (sideW + gap) * (d - 1f)
        val cx = cx0 + (if (dist < 0) -travel else travel)
        // Height shrinks by up to 4%, fully at one card away, and stays centred vertically in
        // cardH.
        val scale = 1f - (d.coerceAtMost(1f)) * 0.04f
        val h = cardH * scale
        out.set(cx - w / 2, (cardH - h) / 2f, cx + w / 2, (cardH + h) / 2f)
    }

    override fun onDraw(canvas: Canvas) {
        // Also guards the modulo by n below against a zero list size.
        if (items.isEmpty() || width == 0) return
        val n = items.size
        val time = (SystemClock.uptimeMillis() - startTime) / 1000f
        val snapped = kotlin.math.floor(offset).toInt()
        // With offset in [snapped, snapped+1), indices snapped-2 through snapped+3 cover every
        // card within 2.2 of the centre. Sorting farthest first paints the nearest card on top.
        val order = (-2..3).map { it + snapped }.sortedByDescending { kotlin.math.abs(it - offset) }
        for (idx in order) {
            val dist = idx - offset
            if (kotlin.math.abs(dist) > 2.2f) continue
            computeCardRect(dist, cardRect)
            // Cards at d≥2 get a width of 0 from computeCardRect and are skipped.
            if (cardRect.width() < 2f) continue
            // Wraps negative indices: idx=-1 with n=4 gives ((-1)+4)%4=3. When n is small, the
            // same item can fill several slots.
            val item = items[((idx % n) + n) % n]
            val proximity = (1f - kotlin.math.abs(dist)).coerceIn(0f, 1f)   // 1 في المنتصف → 0 على بُعد بطاقة واحدة فأكثر
            val radius = 14f * density
            clipPath.reset(); clipPath.addRoundRect(cardRect, radius, radius, Path.Direction.CW)

            // توهّج تحت البطاقة المفعّلة
            if (proximity > 0.05f) {
                // Drawn before clipping so the blur spreads outside the card. Only cards within
                // 0.95 of the centre get it, at an alpha of up to 150.
                strokePaint.maskFilter = BlurMaskFilter(14f * density, BlurMaskFilter.Blur.NORMAL)
                strokePaint.strokeWidth = 4 * density
                strokePaint.color = Palette.withAlpha(Palette.cyan, (150 * proximity).toInt())
                strokePaint.shader = null
                canvas.drawRoundRect(cardRect, radius, radius, strokePaint)
                strokePaint.maskFilter = null
            }

            canvas.save()
            canvas.clipPath(clipPath)
            val bitmap = loadBitmap(item.image)
            if (bitmap != null) {
                // A slow zoom of up to 4%, scaled by proximity, with a period of about 15.7 s.
                val zoom = 1f + 0.04f * proximity * kotlin.math.sin(0.4f * time)
                // Centre-crop: the larger ratio makes the bitmap cover the card. For a 1200×600
                // bitmap on a 600×400 card, scale is 0.667, so sw=900, sh=600 and 150 px is cut
                // from each side.
                val scale = maxOf(cardRect.width() / bitmap.width, cardRect.height() / bitmap.height) * zoom
                val sw = cardRect.width() / scale; val sh = cardRect.height() / scale
                val sx = (bitmap.width - sw) / 2; val sy = (bitmap.height - sh) / 2
                canvas.drawBitmap(bitmap,
                    Rect(sx.toInt(), sy.toInt(), (sx + sw).toInt(), (sy + sh).toInt()),
                    cardRect, bitmapPaint)
            } else {
                // Plain dark fill when no bitmap is returned.
                fillPaint.color = Color.rgb(8, 20, 34); canvas.drawRect(cardRect, fillPaint)
            }
            // تدرّجٌ داكن أسفل البطاقة، وتعتيمٌ للبطاقات البعيدة عن المركز
            // Opaque, so a translucent colour left by an earlier fill does not fade the gradient.
            fillPaint.alpha = 255
            // The top 45% of the card is left untouched, and the bottom darkens towards an alpha
            // of 215.
            fillPaint.shader = LinearGradient(0f, cardRect.top + cardRect.height() * 0.45f,
                0f, cardRect.bottom, Color.TRANSPARENT, Color.argb(215, 0, 6, 14),
                Shader.TileMode.CLAMP)
            canvas.drawRect(cardRect, fillPaint); fillPaint.shader = null
            if (proximity < 1f) {
                // Setting color also resets alpha. Cards one or more positions away get an alpha
                // of 120, and the centred card gets none.
                fillPaint.color = Color.argb((120 * (1 - proximity)).toInt(), 0, 6, 14)
                canvas.drawRect(cardRect, fillPaint)
            }
            item.overlay?.let { label ->
                labelPaint.textSize = minOf(cardRect.width() * 0.32f, 26f * scaledDensity).coerceAtLeast(10f)
                labelPaint.setShadowLayer(10 * density, 0f, 0f, Color.argb(200, 0, 190, 255))
                // Text size is 32% of the card width, capped at 26 sp and at least 10 px. Cards
                // with an overlay skip the title and duration below.
                canvas.drawText(label, cardRect.centerX(), cardRect.bottom - 14f * density, labelPaint)
            }
            // Only cards within 0.7 of the centre get the button.
            if (item.video && proximity > 0.3f) {  // زرّ تشغيل نابض على البطاقة المفعّلة
                // The radius runs from about 17.4 dp at proximity 0.3 to 22 dp at the centre.
                val pulse = 22 * density * (0.7f + 0.3f * proximity)
                // wave cycles through 0..1 about every 2.6 s.
                val wave = if (motionActive) kotlin.math.sin(2.4f * time) * 0.5f + 0.5f else 0f
                fillPaint.color = Color.argb((70 * proximity).toInt(), 0, 0, 0)
                canvas.drawCircle(cardRect.centerX(), cardRect.centerY() - 6 * density, pulse, fillPaint)
                strokePaint.strokeWidth = 2.2f * density
                strokePaint.color = Color.argb((255 * proximity).toInt(), 255, 255, 255)
                canvas.drawCircle(cardRect.centerX(), cardRect.centerY() - 6 * density, pulse, strokePaint)
                // The outer ring grows by up to 8 dp and fades as wave rises.
                strokePaint.color = Color.argb((120 * proximity * (1 - wave)).toInt(), 255, 255, 255)
                strokePaint.strokeWidth = 1.4f * density
                canvas.drawCircle(cardRect.centerX(), cardRect.centerY() - 6 * density, pulse + 8 * density * wave, strokePaint)
                val icon = IconDrawable("play", Color.WHITE)
                icon.alpha = (255 * proximity).toInt()
                val half = pulse * 0.95f / 2
                // The icon is drawn 2 dp right of the circle's centre.
                icon.setBounds((cardRect.centerX() - half + 2 * density).toInt(), (cardRect.centerY() - 6 * density - half).toInt(),
                    (cardRect.centerX() + half + 2 * density).toInt(), (cardRect.centerY() - 6 * density + half).toInt())
                icon.draw(canvas)
            }
            if (proximity > 0.55f && item.overlay == null) {   // النصّ يظهر عند المركز فقط
                // Fades in from proximity 0.55 (alpha 0) to 1 (alpha 255). For example, 0.775
                // gives 127.
                val textAlpha = (((proximity - 0.55f) / 0.45f) * 255).toInt().coerceIn(0, 255)
                titlePaint.alpha = textAlpha; subtitlePaint.alpha = textAlpha
                val textBottom = cardRect.bottom - 13 * density
                val inset = 12f
                var left = cardRect.left + inset * density
                val right = cardRect.right - inset * density
                item.duration?.let { dur ->
                    val playIcon = IconDrawable("video", Color.WHITE, strokeWidth = 1.6f).apply { alpha = textAlpha }
                    playIcon.setBounds(left.toInt(), (textBottom - 15 * density).toInt(), (left + 18 * density).toInt(), (textBottom + 3 * density).toInt())
                    playIcon.draw(canvas)
                    canvas.drawText(dur, left + 24 * density, textBottom, subtitlePaint)
                    // The title may only use space to the right of the icon, the duration text and
                    // a 10 dp gap.
                    left += 24 * density + subtitlePaint.measureText(dur) + 10 * density
                }
                
                val translatedTitle = LanguageManager.translate(item.title)
                // The title is ellipsized to the remaining width and right-aligned against the
                // inset edge.
                val titleText = TextUtils.ellipsize(translatedTitle, titlePaint, right - left, TextUtils.TruncateAt.END).toString()
                canvas.drawText(titleText, right - titlePaint.measureText(titleText), textBottom, titlePaint)
            }
            // Pops the rounded clip, so the border below is drawn at full width.
            canvas.restore()

            // إطارٌ سماويّ رفيعٌ، أبرز للمفعّلة
            strokePaint.maskFilter = null
            // The stroke runs from 1 dp on far cards to 1.6 dp on the centred card.
            strokePaint.strokeWidth = (1f + 0.6f * proximity) * density
            // Bright at the corners and dimmer in the middle. Alphas rise from 120/40 to 255/100
            // as the card nears the centre.
            strokePaint.shader = LinearGradient(cardRect.left, cardRect.top, cardRect.right, cardRect.bottom,
                intArrayOf(Palette.withAlpha(Palette.cyan, 120 + (135 * proximity).toInt()),
                    Palette.withAlpha(Palette.cyan, 40 + (60 * proximity).toInt()),
                    Palette.withAlpha(Palette.cyan, 120 + (135 * proximity).toInt())),
                null, Shader.TileMode.CLAMP
            )
            canvas.drawRoundRect(cardRect, radius, radius, strokePaint)
            strokePaint.shader = null
        }

        // نقاطٌ — واحدة لكل بطاقة، المفعّلة مضيئة
        val current = ((offset.roundToInt() % n) + n) % n
        // The highlighted dot follows the rounded offset, so it switches once a drag passes
        // halfway.
        val cy = height - dotsH / 2
        val spacing = 16 * density
        // Centres the row: for n=4 the first dot is 24 dp left of the middle.
        val startX = width / 2f - spacing * (n - 1) / 2
        for (i in 0 until n) {
            fillPaint.color = if (i == current) Palette.cyan else Color.argb(110, 160, 190, 215)
            if (i == current) {
                strokePaint.maskFilter = BlurMaskFilter(6 * density, BlurMaskFilter.Blur.NORMAL)
                strokePaint.color = Palette.cyan; strokePaint.strokeWidth = 3 * density
                canvas.drawCircle(startX + i * spacing, cy, 4 * density, strokePaint)
                strokePaint.maskFilter = null
            }
            canvas.drawCircle(startX + i * spacing, cy, if (i == current) 4.2f * density else 3.4f * density, fillPaint)
        }

        // دورانٌ تلقائيّ: بعد 5.2 ثانية بلا لمسٍ تنتقل البطاقة إلى التالية كل 5.2 ثانية
        if (motionActive && Theme.animationsEnabled(context)) {
            // Both 5.2 s conditions must hold, together with no running animation and no drag.
            if (animator == null && !dragging && SystemClock.uptimeMillis() - lastTouchTime > 5200
                && SystemClock.uptimeMillis() - startTime > 5200
            ) {
                // Counts 5.2 s slots since startTime, and the check stops a slot from firing on
                // every 33 ms frame. For example, if slot 2 fired and a touch came at 12 s, the
                // next advance happens at 17.2 s, where the slot is 3.
                val cycleIndex = (SystemClock.uptimeMillis() - startTime) / 5200L
                if (cycleIndex != lastCycleIndex) {
                    lastCycleIndex = cycleIndex
                    // Advances from the rounded offset, so the target is always a whole card.
                    animateTo(offset.roundToInt() + 1f)
                }
            }
            // If this is not rescheduled, the view only redraws when something invalidates it.
            postInvalidateDelayed(33)   // ~30fps
        }
    }

    // ---- لمس ----
    private var downX = 0f
    /**
     * The offset at ACTION_DOWN, which each move is measured from.
     */
    private var startOffset = 0f
    private var dragging = false
    private var velocityTracker: VelocityTracker? = null

    /**
     * Every event returns true, so this view receives the whole gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        lastTouchTime = SystemClock.uptimeMillis()
        // Equals the centre-to-neighbour spacing in computeCardRect, so dragging one stride moves
        // exactly one card.
        val stride = centerW / 2 + gap + sideW / 2
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Freezes any running animation at the current offset.
                animator?.cancel(); animator = null
                downX = event.x; startOffset = offset; dragging = false
                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain().also { it?.addMovement(event) }
                // Stops a scrolling parent from taking over the horizontal drag until ACTION_UP.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(event)
                if (!dragging && kotlin.math.abs(event.x - downX) > touchSlop) dragging = true
                // Moving the finger right lowers offset, which brings earlier cards into the
                // middle.
                if (dragging) { offset = startOffset - (event.x - downX) / stride; invalidate() }
            }
            MotionEvent.ACTION_UP -> {
                velocityTracker?.addMovement(event)
                // Velocity in px/s.
                velocityTracker?.computeCurrentVelocity(1000)
                val vx = velocityTracker?.xVelocity ?: 0f
                if (dragging) {
                    // A fling faster than 900 px/s picks the next whole card in the fling
                    // direction. From 2.3, a left fling goes to 3 and a right fling to 2. From
                    // exactly 2.0, a right fling stays at 2. Slower releases round to the nearest
                    // card.
                    val target = if (kotlin.math.abs(vx) > 900)
                        (if (vx < 0) kotlin.math.floor(offset) + 1 else kotlin.math.floor(offset + 1) - 1)
                    else offset.roundToInt().toFloat()
                    animateTo(target)
                } else {
                    val centerX = width / 2f
                    when {
                        // Taps beside the centre card step one card. A tap on the centre card
                        // opens the item whose index is the rounded offset.
                        event.x < centerX - centerW / 2 -> animateTo(offset.roundToInt() - 1f)
                        event.x > centerX + centerW / 2 -> animateTo(offset.roundToInt() + 1f)
                        else -> { // نقرة على البطاقة المركزيّة تفتحها
                            val n = items.size
                            if (n > 0) onOpen?.invoke(items[((offset.roundToInt() % n) + n) % n])
                        }
                    }
                }
                dragging = false
                velocityTracker?.recycle(); velocityTracker = null
                parent?.requestDisallowInterceptTouchEvent(false)
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture snaps to the nearest whole card.
                dragging = false; animateTo(offset.roundToInt().toFloat())
                velocityTracker?.recycle(); velocityTracker = null
            }
        }
        return true
    }
}
