/*
 * Builds a single dismissible notice card near the top of a given root view and animates it in and
 * out. Because the constructor is private, the companion show() is the only way to create one: it
 * refuses to add a second banner while a view tagged TAG exists under the root, adds the new one
 * and starts animateIn(). The close icon and the optional action button both mark the notice read
 * in NoticeStore, call notifyChanged() and run dismiss(), whose exit animation removes the view.
 * The action button then also passes the notice to the press callback.
 */
package com.altalin.neonhub.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.core.IconDrawable
import app.core.LanguageManager
import app.core.Notice
import app.core.NoticeHelper
import app.core.NoticeStore
import app.core.Palette

/**
 * لافتة تنبيه منبثقة أعلى الشاشة: تنزلق إلى الداخل ثم تختفي بزر الإغلاق
 * أو بزر الإجراء.
 */
class NoticeBanner private constructor(
    context: Context,
    private val notice: Notice,
    press: (Notice) -> Unit,
) : FrameLayout(context) {

    /**
     * Declared before init so it is already set when init converts sizes through the dp extension;
     * if it were read before initialisation it would still be 0f and every dp size would collapse
     * to 0.
     */
    private val density = resources.displayMetrics.density
    private val container = LinearLayout(context)

    init {
        // show() and the companion dismiss() search for this tag, so it limits each root to one
        // banner.
        tag = TAG
        val accent = NoticeHelper.kindColor(notice.kind)

        container.orientation = LinearLayout.VERTICAL
        container.layoutDirection = LanguageManager.layoutDirection
        container.background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(Color.rgb(58, 38, 6), Color.rgb(20, 14, 6)),
        ).apply {
            cornerRadius = 18.dp.toFloat()
            // The border reuses the kind's accent colour with its alpha replaced by 170, so only
            // the hue follows the notice kind.
            setStroke(1.dp, Color.argb(170, Color.red(accent), Color.green(accent), Color.blue(accent)))
        }
        container.elevation = 10.dp.toFloat()
        container.setPadding(16.dp, 14.dp, 16.dp, 14.dp)
        // Clickable so that taps on the card body are consumed by the card instead of reaching
        // views behind the banner.
        container.isClickable = true

        // صف العنوان + عنصر الإغلاق
        val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        row.addView(
            TextView(context).apply {
                text = "${NoticeHelper.kindIcon(notice.kind)}  ${notice.title}"
                textSize = 15f
                setTextColor(Color.WHITE)
                typeface = Theme.typeface(context, 800)
                textDirection = View.TEXT_DIRECTION_FIRST_STRONG
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        row.addView(
            ImageView(context).apply {
                setImageDrawable(IconDrawable("close", Color.WHITE, strokeWidth = 1.7f))
                setPadding(5.dp, 5.dp, 5.dp, 5.dp)
                isClickable = true
                contentDescription = LanguageManager.translate("إغلاق")
                setOnClickListener {
                    // The notice is marked read before notifyChanged(), so listeners reload a
                    // store that already holds the new state.
                    NoticeStore.markRead(context, notice.id)
                    NoticeStore.notifyChanged()
                    dismiss()
                }
            },
            LinearLayout.LayoutParams(30.dp, 30.dp),
        )
        container.addView(row)

        // نص الرسالة
        container.addView(
            TextView(context).apply {
                text = notice.body
                textSize = 13f
                setTextColor(Color.argb(225, 215, 222, 232))
                typeface = Theme.typeface(context, 500)
                textDirection = View.TEXT_DIRECTION_FIRST_STRONG
                maxLines = 4
                ellipsize = TextUtils.TruncateAt.END
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 4.dp },
        )

        // صورة بالعرض الكامل
        if (notice.image.isNotEmpty()) {
            container.addView(
                NoticeHelper.newRoundedImage(context, notice.image, 12.dp.toFloat()),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 92.dp).apply { topMargin = 9.dp },
            )
        }
        if (notice.hasButton) {
            container.addView(
                TextView(context).apply {
                    text = notice.button
                    textSize = 13f
                    setTextColor(Color.rgb(35, 23, 0))
                    typeface = Theme.typeface(context, 800)
                    gravity = Gravity.CENTER
                    background = GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        intArrayOf(Palette.goldPale, Palette.gold),
                    ).apply { cornerRadius = 20.dp.toFloat() }
                    setPadding(18.dp, 7.dp, 18.dp, 7.dp)
                    isClickable = true
                    setOnClickListener {
                        // This is the same read, notify and dismiss sequence as the close icon,
                        // with press(notice) last, after the exit animation has started.
                        NoticeStore.markRead(context, notice.id)
                        NoticeStore.notifyChanged()
                        dismiss()
                        press(notice)
                    }
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = 10.dp
                    gravity = Gravity.START
                },
            )
        }

        addView(
            container,
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP).apply {
                leftMargin = 12.dp
                rightMargin = 12.dp
                // The 84dp top margin sets the card below the top of the root, while the outer
                // FrameLayout stays full width and wraps the card's height.
                topMargin = 84.dp
            },
        )
    }

    private fun animateIn() {
        container.alpha = 0f
        container.translationY = -60.dp.toFloat()
        // The card starts 60dp above its resting place and fully transparent, waits 500ms, then
        // slides down and fades in over 420ms with a decelerating curve.
        container.animate().alpha(1f).translationY(0f).setStartDelay(500).setDuration(420)
            .setInterpolator(DecelerateInterpolator(2f)).start()
    }

    fun dismiss() {
        // Reverses the entrance in 220ms and detaches the banner only when the animation ends, so
        // the tag keeps blocking show() until then.
        container.animate().alpha(0f).translationY(-60.dp.toFloat()).setDuration(220).withEndAction { removeFromParent(this) }.start()
    }

    /**
     * Converts dp to pixels rounded to the nearest pixel: at density 2.75, 12.dp is 12 × 2.75 +
     * 0.5 = 33.5, truncated to 33px.
     */
    private val Int.dp: Int get() = (this * density + 0.5f).toInt()

    companion object {
        private const val TAG = "notice-banner"

        /** يعرض بانرًا في الجذر المعطى — يتجاهل إن كان معروضًا مسبقًا. */
        fun show(root: ViewGroup, n: Notice, press: (Notice) -> Unit) {
            // findViewWithTag also matches descendants, so any banner under root, including one
            // still playing its exit animation, makes this call do nothing.
            if (root.findViewWithTag<View>(TAG) != null) return
            val context = root.context
            val banner = NoticeBanner(context, n, press)
            root.addView(banner, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            banner.animateIn()
        }

        fun dismiss(root: ViewGroup) {
            (root.findViewWithTag<View>(TAG) as? NoticeBanner)?.dismiss()
        }

        // Does nothing when the banner no longer has a ViewGroup parent.
        private fun removeFromParent(banner: NoticeBanner) {
            (banner.parent as? ViewGroup)?.removeView(banner)
        }
    }
}
