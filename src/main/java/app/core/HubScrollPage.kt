/*
 * Builds the shared base for scrolling hub pages: a ScrollView whose only child is the vertical
 * `column`, and subclasses fill it by calling the add* helpers. Each helper appends to the end of
 * `column`, so the order of calls is the order on screen. Every dp size goes through toPx, which
 * uses the density `d`. Every translated string goes through createText, which runs it through
 * LanguageManager and picks text direction from LanguageManager.isArabic. animateEntrance only
 * touches children that already exist when it runs, so pages call it after adding all their rows.
 */
package app.core

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import com.altalin.neonhub.ui.Theme

abstract class HubScrollPage(context: Context) : ScrollView(context) {
    /**
     * Holds all page content; it is the only child added to the ScrollView.
     */
    val column = LinearLayout(context)
    /**
     * Screen density, in pixels per dp, read once when the page is built.
     */
    val d = resources.displayMetrics.density

    init {
        // Lets the column stretch to fill the viewport when the content is shorter than the
        // screen.
        isFillViewport = true
        isVerticalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        clipToPadding = false
        column.orientation = LinearLayout.VERTICAL
        // With RTL direction, marginStart and Gravity.START in the child layouts flip to the right
        // edge.
        column.layoutDirection = LanguageManager.layoutDirection
        // The 128dp bottom padding leaves empty space after the last row, so the last row can
        // scroll up past the bottom edge.
        column.setPadding(toPx(16), toPx(10), toPx(16), toPx(128))
        addView(column, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Adds 0.5 before truncating, so non-negative values round to the nearest pixel; e.g. 16dp at
     * density 2.625 gives 42.0 + 0.5 = 42.5, which becomes 42.
     */
    fun toPx(value: Int): Int = (value * d + 0.5f).toInt()

    /**
     * Each call returns a new BannerDrawable, so no two views share one background instance. The
     * tint is cyan and the glow 0 unless the caller passes other values.
     */
    fun glass(color: Int = Palette.cyan, glowRadius: Float = 0f) =
        BannerDrawable(d, 18f, color, 150, glowRadius)

    /**
     * Appends three children to column: an icon-and-title row, the subtitle, and a 120x2dp
     * gradient bar. animateEntrance therefore staggers them as three separate items.
     */
    fun addHeader(icon: String, title: String, subtitle: String) {
        val top = LinearLayout(context)
        top.gravity = Gravity.CENTER_VERTICAL
        top.layoutDirection = LanguageManager.layoutDirection
        top.addView(
            ImageView(context).apply {
                setImageDrawable(IconDrawable(icon, Color.WHITE, stroke = false, width = 1.7f))
            },
            LinearLayout.LayoutParams(toPx(30), toPx(30))
        )
        val titleView = createText(title, 25f, 800, Color.WHITE)
        // The shadow radius is 10dp converted through d, with no offset, so it draws as a cyan
        // glow at alpha 120 of 255.
        titleView.setShadowLayer(10f * d, 0f, 0f, Palette.withAlpha(Palette.cyan, 120))
        top.addView(titleView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = toPx(10) })
        column.addView(top, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = toPx(18)
        })

        column.addView(createText(subtitle, 13f, 600, Color.argb(190, 200, 218, 236)), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = toPx(6)
        })
        column.addView(View(context).apply {
            // The gradient runs from gold through cyan to transparent. LEFT_RIGHT does not mirror
            // in RTL, but gravity START still places the bar at the start edge.
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(Palette.gold, Palette.withAlpha(Palette.cyan, 200), Color.TRANSPARENT))
        }, LinearLayout.LayoutParams(toPx(120), toPx(2)).apply {
            topMargin = toPx(12); bottomMargin = toPx(8); gravity = Gravity.START
        })
    }

    fun openTelegram(url: String) {
        if (url.isEmpty()) return
        val username = Uri.parse(url).lastPathSegment.orEmpty()
        val deepLink = Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=$username")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(deepLink) }.onFailure {
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
    }

    /**
     * Scales the view to 97% on press and springs it back with an overshoot on release or cancel.
     * The listener returns false, so the view still gets the event and its click listener still
     * fires. Returns the same view so it can be chained.
     */
    fun attachPressFeedback(view: View): View {
        view.setSoundEffectsEnabled(false)
        view.setOnTouchListener { targetView, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> targetView.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90).start()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> targetView.animate().scaleX(1f).scaleY(1f).setDuration(200).setInterpolator(OvershootInterpolator(2f)).start()
            }
            false
        }
        return view
    }

    /**
     * Does nothing when Theme reports animations off. Otherwise each child starts transparent and
     * 16dp lower, then fades and slides into place with a delay of 40ms + 45ms × index; child 0
     * starts at 40ms and child 3 at 175ms.
     */
    fun animateEntrance() {
        if (!Theme.animationsEnabled(context)) return
        for (index in 0 until column.childCount) {
            val child = column.getChildAt(index)
            child.alpha = 0f
            child.translationY = toPx(16).toFloat()
            child.animate().alpha(1f).translationY(0f).setStartDelay(40L + index * 45L).setDuration(420).setInterpolator(DecelerateInterpolator(2f)).start()
        }
    }

    /**
     * Adds a small cyan title with 18dp of space above and 8dp below.
     */
    fun addSectionTitle(title: String) {
        column.addView(
            createText(title, 13.5f, 800, Palette.withAlpha(Palette.cyan, 230)),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = toPx(18); bottomMargin = toPx(8)
            }
        )
    }

    /**
     * Adds two equal-width 110dp tiles with a 10dp gap between them; width 0 with weight 1 splits
     * the row evenly. Names are read from SignatureDecoder when the row is built, while URLs are
     * read on each click. topMarginPx is already in pixels.
     */
    fun addChannelSection(topMarginPx: Int) {
        val mainChannel = SignatureDecoder.channelName
        val devChannel = SignatureDecoder.developerName
        val row = LinearLayout(context)
        row.layoutDirection = LanguageManager.layoutDirection
        row.addView(
            createActionTile(
                label = "القناة الرسمية",
                value = if (mainChannel.isEmpty()) "—" else "@${mainChannel.removePrefix("@")}",
                gold = false,
                action = { openTelegram(SignatureDecoder.channelUrl) }
            ),
            LinearLayout.LayoutParams(0, toPx(110), 1f)
        )
        row.addView(Space(context), LinearLayout.LayoutParams(toPx(10), 1))
        row.addView(
            createActionTile(
                label = "المطور والشراء",
                value = if (devChannel.isEmpty()) "—" else devChannel,
                gold = true,
                action = { openTelegram(SignatureDecoder.developerUrl) }
            ),
            LinearLayout.LayoutParams(0, toPx(110), 1f)
        )
        column.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = topMarginPx
        })
    }

    /**
     * Stacks a 34dp badge, the translated label and the value, all centred. The value is shown
     * untranslated on one line and cut with an ellipsis when too long. contentDescription joins
     * the translated label and the raw value for accessibility, and press feedback is attached
     * last.
     */
    private fun createActionTile(label: String, value: String, gold: Boolean, action: () -> Unit): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = glass(if (gold) Palette.gold else Palette.cyan)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            setPadding(toPx(8), toPx(10), toPx(8), toPx(10))
            addView(CheckBadgeView(context), LinearLayout.LayoutParams(toPx(34), toPx(34)))
            addView(createText(label, 13.5f, 800, Color.WHITE, Gravity.CENTER).apply {
                maxLines = 1
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = toPx(7)
            })
            addView(TextView(context).apply {
                text = value
                textSize = 12f
                setTextColor(if (gold) Palette.gold else Palette.withAlpha(Palette.cyan, 235))
                typeface = Theme.typeface(context, 600)
                includeFontPadding = false
                // Forced LTR so an @handle keeps its left-to-right order inside an RTL tile.
                textDirection = View.TEXT_DIRECTION_LTR
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = toPx(4)
            })
            contentDescription = "${LanguageManager.translate(label)} $value"
            isClickable = true
            setOnClickListener { action() }
            attachPressFeedback(this)
        }
    }

    /**
     * Translates value before showing it, so callers pass untranslated text. Size is in sp.
     * Gravity defaults to START, which follows the layout direction. includeFontPadding is off, so
     * the margins set by callers decide the spacing.
     */
    fun createText(value: String, size: Float, weight: Int, color: Int, gravity: Int = Gravity.START): TextView {
        return TextView(context).apply {
            text = LanguageManager.translate(value)
            textSize = size
            setTextColor(color)
            typeface = Theme.typeface(context, weight)
            includeFontPadding = false
            this.gravity = gravity
            textDirection = if (LanguageManager.isArabic) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
        }
    }
}
