/*
 * Builds the hub home screen. A backdrop sits behind a scrolling column of header (menu, logo,
 * bell with unread dot), carousel, launch panel and a row of two cards, with the bottom bar laid
 * over the bottom edge. Taps go out through HubActions. Bottom-bar selections go through
 * switchPage, which slides the scroll column (tab 1) against a settings or account page created on
 * demand. Once the view knows its height, applyHeightLayout turns that height into proportional top
 * margins for the four column blocks.
 */
package com.altalin.neonhub.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import app.core.AccountView
import app.core.AppPageActions
import app.core.BackdropView
import app.core.BannerDrawable
import app.core.CarouselView
import app.core.HubMedia
import app.core.IconDrawable
import app.core.LanguageManager
import app.core.LaunchPanel
import app.core.LogoView
import app.core.NavTabBar
import app.core.Palette
import app.core.SettingsPage

/**
 * pageActions is used only by the settings and account pages that switchPage creates.
 */
class HubView(context: Context, private val actions: HubActions, private val pageActions: AppPageActions) : FrameLayout(context) {
    /**
     * Callbacks for user taps: onOpen receives the media picked in the carousel, onFeatures and
     * onExtras come from the two cards, and onMenu and onBell come from the header buttons.
     */
    interface HubActions {
        fun onOpen(media: HubMedia)
        fun onFeatures()
        fun onMenu()
        fun onExtras()
        fun onBell()
    }

    /**
     * Used by dp() and passed to every BannerDrawable.
     */
    private val density = resources.displayMetrics.density
    val backdrop = BackdropView(context)
    private val scrollView = ScrollView(context)
    private val content = LinearLayout(context)
    val launch = LaunchPanel(context)
    val carousel = CarouselView(context)
    /**
     * Overlaid on the scroll view at a fixed 104dp; the content's 118dp bottom padding keeps the
     * last row from ending up under it.
     */
    private val bottomBar = NavTabBar(context)
    /**
     * Orange dot over the bell's corner; setUnread controls its visibility, and the entrance
     * animation keeps it pulsing.
     */
    private val unreadBadge = View(context)

    /**
     * The page shown for tab 0 or 2, and null while tab 1 (the scroll column) is on screen.
     */
    private var activePanel: View? = null
    /**
     * 0 is settings, 1 is the home scroll column, and any other value builds an account page. It
     * starts at 1 because the scroll column is what shows first.
     */
    private var selectedTab = 1

    /** True while the bell is shown as a prompt to enable notifications. */
    private var notificationsMuted = false
    /**
     * Set in buildContent and later restyled by setNotificationsAllowed, which does nothing while
     * this is null.
     */
    private var bellButton: ImageButton? = null
    /**
     * Assigned in buildContent; applyHeightLayout adjusts their margins, and onSizeChanged checks
     * header before using them.
     */
    private lateinit var header: View
    private lateinit var cards: View

    /**
     * The setter passes the flag on to the backdrop, carousel, launch panel and bottom bar; the
     * header and cards are not affected.
     */
    var motionActive = true
        set(value) { field = value
            backdrop.motionActive = value
            carousel.motionActive = value
            launch.setMotionActive(value)
            bottomBar.motionActive = value }

    /**
     * Child order sets the drawing order: backdrop at the bottom, scroll column over it, bottom
     * bar on top. buildContent runs last so the entrance animation sees every child.
     */
    init {
        clipChildren = false
        addView(backdrop, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Stretches the content to the scroll view's height when it is shorter, so the column
        // fills the screen.
        scrollView.isFillViewport = true
        scrollView.isVerticalScrollBarEnabled = false
        scrollView.overScrollMode = View.OVER_SCROLL_NEVER
        content.orientation = LinearLayout.VERTICAL
        content.gravity = Gravity.CENTER_HORIZONTAL
        content.clipChildren = false
        content.clipToPadding = false
        scrollView.addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(bottomBar, LayoutParams(LayoutParams.MATCH_PARENT, dp(104), Gravity.BOTTOM))
        // The tab index chosen in the bar goes straight to switchPage.
        bottomBar.onSelect = { switchPage(it) }
        buildContent()
    }

    /**
     * Switches the bell between the normal cyan style and a gold prompt style. notificationsMuted
     * starts false, so a first call with true returns at the guard and the bell keeps the style
     * that createIconButton gave it.
     */
    fun setNotificationsAllowed(allowed: Boolean) {
        val b = bellButton ?: return
        if (notificationsMuted == !allowed) return
        notificationsMuted = !allowed
        // Stops any wobble in progress and levels the bell, so a style change never leaves it
        // tilted.
        b.animate().cancel()
        b.rotation = 0f
        if (allowed) {
            b.background = BannerDrawable(density, 14f, Palette.cyan, 170, 7f)
            b.setImageDrawable(IconDrawable("bell", Color.WHITE, strokeWidth = 1.8f))
            b.contentDescription = LanguageManager.translate("الإشعارات")
        } else {
            b.background = GradientDrawable().apply {
                cornerRadius = dp(14).toFloat()
                setColor(Palette.gold); setStroke(dp(1), Palette.goldPale)
            }
            b.setImageDrawable(IconDrawable("bell", Color.rgb(35, 23, 0), strokeWidth = 2.1f))
            b.contentDescription = LanguageManager.translate("فعّل الإشعارات")
            // Repeating wobble while notifications stay muted and the bell is attached.
            if (Theme.animationsEnabled(context)) b.postDelayed(object : Runnable {
                override fun run() {
                    // The check runs on every tick, so allowing notifications or detaching the
                    // bell ends the loop at the next run.
                    if (!notificationsMuted || !b.isAttachedToWindow()) return
                    // Four chained rotations (-9°, 8°, -5°, back to 0°) take 420 ms in total.
                    b.animate().rotation(-9f).setDuration(90L)
                        .withEndAction { b.animate().rotation(8f).setDuration(110L)
                            .withEndAction { b.animate().rotation(-5f).setDuration(100L)
                                .withEndAction { b.animate().rotation(0f).setDuration(120L).start() }
                                .start() }.start() }.start()
                    // Runs again 3200 ms after this run started, so each 420 ms wobble is followed
                    // by a long pause; the first run comes 900 ms after muting.
                    b.postDelayed(this, 3200L)
                }
            }, 900L)
        }
    }

    /**
     * Only whether there is something unread is shown, not the number; zero or a negative count
     * hides the dot.
     */
    fun setUnread(count: Int) { unreadBadge.visibility = if (count > 0) VISIBLE else INVISIBLE }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Posted so the margin changes run after the current layout pass instead of during it.
        if (h > 0 && ::header.isInitialized) post { applyHeightLayout(h) }
    }

    /**
     * Adds header, carousel, launch panel and cards to content in that order. The order matters
     * because playEntranceAnimation staggers by child index and applyHeightLayout sets each block's
     * margin relative to the one above it.
     */
    private fun buildContent() {
        // Bottom padding keeps the last row clear of the bottom bar; applyHeightLayout() later
        // recomputes the vertical spacing once the real height is known.
        content.setPadding(dp(14), dp(10), dp(14), dp(118))

        val header = FrameLayout(context)
        header.clipChildren = false
        this.header = header
        // 92dp matches headerHeight in applyHeightLayout.
        content.addView(header, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(92)))

        val menu = createIconButton("menu", LanguageManager.translate("القائمة")) { actions.onMenu() }
        header.addView(menu, LayoutParams(dp(50), dp(50), Gravity.START or Gravity.CENTER_VERTICAL))

        val bell = createIconButton("bell", LanguageManager.translate("الإشعارات")) { actions.onBell() }
        // The reference is kept so setNotificationsAllowed can restyle the bell.
        bellButton = bell
        header.addView(bell, LayoutParams(dp(50), dp(50), Gravity.END or Gravity.CENTER_VERTICAL))
        unreadBadge.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.rgb(255, 160, 40)) }
        unreadBadge.elevation = 2f; unreadBadge.visibility = View.INVISIBLE
        // Added after the bell so it draws over the bell's top-end corner.
        header.addView(unreadBadge, LayoutParams(dp(8), dp(8), Gravity.END or Gravity.TOP).apply { topMargin = dp(18); rightMargin = dp(10) })

        val logo = LogoView(context)
        // 52dp side margins leave room for the two 50dp buttons.
        header.addView(logo, LayoutParams(LayoutParams.MATCH_PARENT, dp(82), Gravity.CENTER).apply { leftMargin = dp(52); rightMargin = dp(52) })

        carousel.onOpen = { actions.onOpen(it) }
        val carouselParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(196)).apply {
            // The negative side margins cancel content's 14dp padding, so the carousel runs edge
            // to edge.
            topMargin = dp(8); leftMargin = -dp(14); rightMargin = -dp(14)
        }
        content.addView(carousel, carouselParams)

        val launchParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(122)).apply {
            topMargin = dp(14); leftMargin = dp(10); rightMargin = dp(10)
        }
        content.addView(launch, launchParams)

        // The two cards share one row, each taking half the width; LTR keeps their order fixed.
        val cardsRow = LinearLayout(context).apply {
            clipChildren = false
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
        cards = cardsRow
        // Both cards have zero width and weight 1, so they split what remains after the 10dp
        // spacer equally.
        cardsRow.addView(createFeaturesRow(), LinearLayout.LayoutParams(0, dp(70), 1f))
        cardsRow.addView(Space(context), LinearLayout.LayoutParams(dp(10), 1))
        cardsRow.addView(createComingSoonCard(), LinearLayout.LayoutParams(0, dp(70), 1f))
        val cardsParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        cardsParams.topMargin = dp(18)
        content.addView(cardsRow, cardsParams)

        // Runs after all four children exist, so each one is set transparent before the first
        // frame.
        playEntranceAnimation()
    }

    /**
     * Rounds to the nearest pixel. For example, at density 2.75, dp(14) = 14 × 2.75 + 0.5 = 39.
     */
    private fun dp(value: Int) = (value * density + .5f).toInt()

    /**
     * Icon, one-line title and chevron in a cyan banner; a tap calls onFeatures.
     */
    private fun createFeaturesRow(): View {
        val row = LinearLayout(context).apply {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            gravity = Gravity.CENTER_VERTICAL
            background = BannerDrawable(density, 16f, Palette.cyan, 210, 9f, Palette.gold)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            setPadding(dp(14), 0, dp(12), 0)
        }
        val icon = ImageView(context).apply { setImageDrawable(IconDrawable("rocket", Color.WHITE, true, 1.6f)) }
        row.addView(icon, LinearLayout.LayoutParams(dp(30), dp(30)))
        val title = createLabel(LanguageManager.translate("مميزات BALL8"), 15f, 800, Color.WHITE).apply {
            maxLines = 1
            // The title shrinks in 1sp steps from 15sp down to 11sp to stay on one line inside its
            // fixed 30dp height.
            setAutoSizeTextTypeUniformWithConfiguration(11, 15, 1, TypedValue.COMPLEX_UNIT_SP)
        }
        row.addView(title, LinearLayout.LayoutParams(0, dp(30), 1f).apply {
            leftMargin = dp(8); rightMargin = dp(6)
        })
        val chevron = ImageView(context).apply {
            setImageDrawable(IconDrawable("chevron", Color.WHITE, strokeWidth = 2.2f))
        }
        row.addView(chevron, LinearLayout.LayoutParams(dp(18), dp(18)))
        // animatePress returns false, so the click listener still fires after the press animation.
        return row.apply { contentDescription = LanguageManager.translate("مميزات BALL8"); setOnClickListener { actions.onFeatures() } }.applyTouchFeedback()
    }

    /**
     * Returns a FrameLayout wrapping the card row so the "COMING SOON" badge can hang past the
     * card's top edge; the row itself still calls onExtras.
     */
    private fun createComingSoonCard(): View {
        val row = LinearLayout(context).apply {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            gravity = Gravity.CENTER_VERTICAL
            // Neutral tint with lower alpha than the features card.
            background = BannerDrawable(density, 16f, Color.rgb(170, 200, 225), 120, 0f, Palette.gold)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            setPadding(dp(16), 0, dp(12), 0)
        }
        // Leading glyph.
        val glyph = ImageView(context).apply {
            setImageDrawable(IconDrawable("layers", Color.argb(200, 220, 232, 245), strokeWidth = 1.6f))
        }
        row.addView(glyph, LinearLayout.LayoutParams(dp(30), dp(30)))
        // Title + subtitle stacked.
        val stack = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }
        stack.addView(createLabel(LanguageManager.translate("خيارات أخرى"), 15f, 800,
            Color.argb(225, 235, 242, 250)).apply { maxLines = 1 })
        stack.addView(createLabel(LanguageManager.translate("قريباً ..."), 12f, 600,
            Color.argb(170, 200, 214, 228)), LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT).apply { topMargin = dp(3) })
        row.addView(stack, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // Hairline divider.
        row.addView(View(context).apply { setBackgroundColor(Color.argb(70, 220, 232, 245)) },
            LinearLayout.LayoutParams(dp(1), dp(34)).apply { rightMargin = dp(10) })
        // Trailing lock — signals not-yet-available.
        val lock = ImageView(context).apply {
            setImageDrawable(IconDrawable("lock", Color.argb(200, 220, 232, 245), strokeWidth = 1.6f))
        }
        row.addView(lock, LinearLayout.LayoutParams(dp(20), dp(20)))

        row.contentDescription = LanguageManager.translate("خيارات أخرى، قريبًا")
        row.setOnClickListener { actions.onExtras() }
        // A "COMING SOON" badge on the card's top-end corner.
        val frame = FrameLayout(context).apply { clipChildren = false }
        // The frame, cardsRow and content all turn off child clipping, which lets the badge's -8dp
        // top margin draw above the card.
        frame.addView(row.applyTouchFeedback(), FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        frame.addView(TextView(context)
            .apply {
                text = "COMING SOON"
                textSize = 9.5f
                typeface = Theme.typeface(context, 800)
                letterSpacing = .06f
                setTextColor(Color.rgb(255, 214, 110))
                includeFontPadding = false
                gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    cornerRadius = dp(8).toFloat()
                    setColor(Color.rgb(20, 16, 6)); setStroke(dp(1), Palette.gold)
                }
                setPadding(dp(8), dp(3), dp(8), dp(3))
            },
            FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.END or Gravity.TOP).apply { topMargin = -dp(8); rightMargin = dp(10) })
        return frame
    }

    /**
     * Places each block at a fixed fraction of the height, pushing it down if it would overlap the
     * block above. Example at height 2000 px and density 2.5: header top 110, header bottom 340;
     * carousel top 410, carousel height 380 raised to the 440 minimum; launch top 900; cards top
     * 1330. That gives margins of 110, 70, 50 and 125.
     */
    private fun applyHeightLayout(height: Int) {
        val headerHeight = dp(92)
        val launchHeight = dp(122)
        val logoMinHeight = dp(70)
        val carouselMinHeight = dp(176)

        // 19% of the height, clamped to the 176–250dp range.
        val carouselHeight = (height * 0.19f).toInt()
            .coerceAtLeast(carouselMinHeight)
            .coerceAtMost(dp(250))

        val headerTopMargin = (height * 0.055f).toInt().coerceAtLeast(dp(6))
        val headerBottom = headerTopMargin + headerHeight

        // The tops here are absolute positions from the top of content; the margins below are the
        // differences between them.
        val carouselTopMargin = (height * 0.205f).toInt()
            .coerceAtLeast(dp(6) + headerBottom)
        val carouselBottom = carouselTopMargin + carouselHeight
        val launchTopMargin = (height * 0.45f).toInt()
            .coerceAtLeast(dp(8) + carouselBottom)
        val launchBottom = launchTopMargin + launchHeight
        val cardsTopMargin = (height * 0.665f).toInt()
            .coerceAtLeast(dp(12) + launchBottom)

        // Top padding drops to 0 because headerTopMargin now supplies the top offset.
        content.setPadding(
            content.paddingLeft,
            0,
            content.paddingRight,
            dp(118)
        )

        // The casts hold because all four blocks were added to content with
        // LinearLayout.LayoutParams.
        header.asLinearParams().topMargin = headerTopMargin
        carousel.asLinearParams().height = carouselHeight
        carousel.asLinearParams().topMargin = carouselTopMargin - headerBottom
        launch.asLinearParams().topMargin = launchTopMargin - carouselBottom
        cards.asLinearParams().topMargin = cardsTopMargin - launchBottom
        // The params were changed in place, so a new layout pass has to be requested.
        content.requestLayout()
    }

    private fun View.asLinearParams(): LinearLayout.LayoutParams {
        return layoutParams as LinearLayout.LayoutParams
    }

    /**
     * Turns off the click sound, adds the press-scale listener, and returns the receiver so it can
     * be chained.
     */
    private fun <T : View> T.applyTouchFeedback(): T = apply {
        isSoundEffectsEnabled = false
        setOnTouchListener { v, event -> animatePress(v, event) }
    }

    /**
     * Shrinks the view to 95% over 90 ms on down and springs it back with overshoot over 200 ms on
     * up or cancel. Returning false leaves the event unconsumed, so normal click handling still
     * runs.
     */
    private fun animatePress(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> v.animate()
                .scaleX(.95f).scaleY(.95f).setDuration(90).start()
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> v.animate()
                .scaleX(1f).scaleY(1f).setDuration(200)
                .setInterpolator(OvershootInterpolator(2f)).start()
        }
        return false
    }

    /**
     * Each column child fades in, rises 22dp and grows from 0.96 to full size over 620 ms. Start
     * delays are 90 + i × 90 ms: 90 for the header, 180 for the carousel, 270 for the launch panel
     * and 360 for the cards.
     */
    private fun playEntranceAnimation() {
        if (!Theme.animationsEnabled(context)) return
        for (i in 0 until content.childCount) {
            val child = content.getChildAt(i)
            child.alpha = 0f
            child.translationY = dp(22).toFloat()
            child.scaleX = .96f
            child.scaleY = .96f
            child.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
                .setStartDelay(90L + i * 90L).setDuration(620L)
                .setInterpolator(DecelerateInterpolator(2.0f))
                .start()
        }
        // The bottom bar glides up into place once the content has begun settling.
        bottomBar.translationY = dp(120).toFloat()
        // The bar starts 120dp down, past its own 104dp height, and begins rising at 380 ms.
        bottomBar.animate().translationY(0f).setStartDelay(380L).setDuration(700L)
            .setInterpolator(OvershootInterpolator(.9f)).start()
        // The pulse starts even while the dot is hidden. Each step picks the opposite of the
        // current scale (1 or 1.35) every 900 ms and stops once the view is detached.
        unreadBadge.animate().scaleX(1.35f).scaleY(1.35f).setDuration(700L)
            .withEndAction(object : Runnable {
                override fun run() {
                    if (!isAttachedToWindow) return
                    unreadBadge.animate().scaleX(if (unreadBadge.scaleX > 1.1f) 1f else 1.35f)
                        .scaleY(if (unreadBadge.scaleY > 1.1f) 1f else 1.35f)
                        .setDuration(900L).withEndAction(this).start()
                }
            }).start()
    }

    private fun switchPage(target: Int) {
        val previous = selectedTab
        // Selecting the current tab does nothing.
        if (target == previous) return
        val forward = target > previous
        // Moving to a higher index brings the new page in from +40dp while the old one leaves to
        // -40dp; a lower index reverses both.
        val travel = dp(40).toFloat() * (if (forward) 1 else -1)
        // Decided from the old selectedTab, before it is updated below.
        val outgoing: View? = if (selectedTab == 1) scrollView else activePanel
        // Tab 1 reuses the scroll column; other tabs get a new page every time, inserted at the
        // bottom bar's index so the bar stays on top.
        val panel: View = if (target == 1) scrollView else {
            when (target) {
                0 -> SettingsPage(context, pageActions)
                else -> AccountView(context, pageActions)
            }.also {
                addView(it, indexOfChild(bottomBar),
                    LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }
        }
        // Captured before activePanel is replaced so onSwapEnd can tell whether the old page is
        // still in use.
        val previousPanel = activePanel
        activePanel = if (target == 1) null else panel
        selectedTab = target
        bottomBar.selectTab(target)
        // Visibility is restored here because onSwapEnd leaves the scroll column INVISIBLE when it
        // slides out.
        panel.visibility = View.VISIBLE
        panel.alpha = 0f
        panel.translationX = travel
        panel.animate().alpha(1f).translationX(0f).setDuration(320)
            .setInterpolator(DecelerateInterpolator(2.0f)).start()
        outgoing?.animate()?.alpha(0f)?.translationX(-travel)?.setDuration(220)
            ?.withEndAction { onSwapEnd(outgoing, previousPanel) }?.start()
    }

    /**
     * The scroll column is only hidden so it can be reused. An old page is removed unless it has
     * become the active panel again. translationX is reset, and alpha stays 0 until the next entry
     * sets it.
     */
    private fun onSwapEnd(outgoing: View, previousPanel: View?) {
        if (outgoing === scrollView) outgoing.visibility = View.INVISIBLE
        if (outgoing === previousPanel && previousPanel !== activePanel) removeView(previousPanel)
        outgoing.translationX = 0f
    }

    private fun createIconButton(iconName: String, label: String, onClick: () -> Unit): ImageButton {
        return ImageButton(context).apply {
            background = BannerDrawable(density, 14f, Palette.cyan, 170, 7f)
            setImageDrawable(IconDrawable(iconName, Color.WHITE, strokeWidth = 1.8f))
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(dp(14), dp(14), dp(14), dp(14))
            contentDescription = label
            // With the default state animator removed, animatePress's scaling is the only press
            // effect.
            stateListAnimator = null
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            setOnClickListener { onClick() }
        }.applyTouchFeedback()
    }

    private fun createLabel(text: String, size: Float, weight: Int, color: Int): TextView {
        // Centered text without font padding, in the Theme typeface for the given weight.
        return TextView(context).apply { this.text = text; textSize = size; setTextColor(color); typeface = Theme.typeface(context, weight); includeFontPadding = false; gravity = Gravity.CENTER }
    }
}
