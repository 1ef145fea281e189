/*
 * Shows a full-screen dimmed overlay holding a bottom sheet that lists every stored notice with
 * its read state, and lets the user mark one or all of them read. show() adds at most one instance
 * per root and animates it in. init builds the header and a scrollable list, then populate() fills
 * the list from NoticeStore.loadEntries(). Each action that changes read state writes to
 * NoticeStore, then either rebuilds the list or dismisses the sheet, and calls notifyChanged().
 * populate() always discards the current rows and rebuilds them from the store. onRead fires for
 * action-button taps and for the first tap on an unread card.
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
import android.widget.ScrollView
import android.widget.TextView
import app.core.BannerDrawable
import app.core.IconDrawable
import app.core.LanguageManager
import app.core.Notice
import app.core.NoticeHelper
import app.core.NoticeStore
import app.core.Palette

/**
 * صندوق التنبيهات — شاشة منبثقة تعرض كل رسائل CYBER BALL (الرسالة، التاريخ،
 * الصورة) مع حالة مقروء/غير مقروء وإمكانية تحديد الكل كمقروء.
 * تُعرض فوق المحتوى عبر طبقة شبه شفافة تغطي الواجهة.
 */
class NoticesSheet private constructor(
    context: Context,
    private val onRead: (Notice) -> Unit,
) : FrameLayout(context) {

    /**
     * This must come before init, which uses dp through this density; declaration order keeps it
     * initialised first.
     */
    private val density = resources.displayMetrics.density
    private val sheet = LinearLayout(context)
    /**
     * Holds the notice rows; populate() empties and refills it, so stale rows never pile up.
     */
    private val list = LinearLayout(context)

    init {
        tag = TAG
        setBackgroundColor(Color.argb(170, 0, 4, 10)) // ستار داكن شبه شفاف
        isClickable = true
        setOnClickListener { dismiss() } // الضغط خارج اللوحة يغلقها

        sheet.orientation = LinearLayout.VERTICAL
        sheet.layoutDirection = LanguageManager.layoutDirection
        sheet.background = BannerDrawable(density, 24f, Palette.gold, 190, 8f)
        // Forces software rendering for the sheet and its BannerDrawable background.
        sheet.setLayerType(LAYER_TYPE_SOFTWARE, null)
        sheet.setPadding(18.dp, 20.dp, 18.dp, 16.dp)
        sheet.isClickable = true // يمنع إسقاط اللمس إلى الستار

        // الرأس: عنوان + تحديد الكل + إغلاق
        val head = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            layoutDirection = LanguageManager.layoutDirection
        }
        head.addView(
            ImageView(context).apply {
                setImageDrawable(IconDrawable("bell", Color.WHITE, true, 1.9f))
            },
            LinearLayout.LayoutParams(24.dp, 24.dp),
        )
        head.addView(
            TextView(context).apply {
                text = LanguageManager.translate("التنبيهات")
                textSize = 19f
                setTextColor(Color.WHITE)
                typeface = Theme.typeface(context, 800)
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = 10.dp },
        )
        head.addView(
            TextView(context).apply {
                text = LanguageManager.translate("تحديد الكل كمقروء")
                textSize = 12f
                setTextColor(Palette.goldPale)
                typeface = Theme.typeface(context, 700)
                setPadding(8.dp, 6.dp, 8.dp, 6.dp)
                isClickable = true
                setOnClickListener {
                    // Passes a null id instead of a notice id, then rebuilds the list from the
                    // store before notifying listeners, so the rows show whatever read state
                    // markRead(null) stored.
                    NoticeStore.markRead(context, null)
                    populate()
                    NoticeStore.notifyChanged()
                }
            },
        )
        head.addView(
            ImageView(context).apply {
                setImageDrawable(IconDrawable("close", Color.WHITE, strokeWidth = 1.8f))
                setPadding(6.dp, 6.dp, 6.dp, 6.dp)
                isClickable = true
                contentDescription = LanguageManager.translate("إغلاق")
                setOnClickListener { dismiss() }
            },
            LinearLayout.LayoutParams(34.dp, 34.dp),
        )
        sheet.addView(head, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        list.orientation = LinearLayout.VERTICAL
        val scroll = ScrollView(context).apply { isVerticalScrollBarEnabled = false }
        scroll.addView(list, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // A height of 0 with weight 1 gives the scroll view whatever height is left below the
        // header inside the fixed-height sheet, so long lists scroll instead of stretching the
        // sheet.
        sheet.addView(
            scroll,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = 12.dp },
        )

        // اللوحة في أسفل الشاشة بعرض كامل وارتفاع ~78%
        val sheetHeight = (resources.displayMetrics.heightPixels * 0.78f).toInt()
        // The sheet's height is 78% of the display height in pixels, truncated: for example,
        // 2400px gives 1872px.
        addView(
            sheet,
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sheetHeight, Gravity.BOTTOM).apply {
                leftMargin = 8.dp
                rightMargin = 8.dp
                bottomMargin = 10.dp
            },
        )
        // The list is filled at construction, so the sheet already has content when animateIn()
        // runs.
        populate()
    }

    private fun populate() {
        list.removeAllViews()
        val entries = NoticeStore.loadEntries(context)
        // With no entries, a single centred placeholder message fills the list and the method
        // returns early.
        if (entries.isEmpty()) {
            list.addView(
                TextView(context).apply {
                    text = LanguageManager.translate("لا توجد تنبيهات بعد. ستظهر هنا رسائل CYBER BALL والتحديثات.")
                    textSize = 14f
                    gravity = Gravity.CENTER
                    setTextColor(Color.argb(200, 200, 215, 235))
                    typeface = Theme.typeface(context, 600)
                    setPadding(10.dp, 40.dp, 10.dp, 40.dp)
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
            return
        }
        // Rows follow the order that loadEntries() returns, each with a 10dp gap below it.
        entries.forEach { entry ->
            list.addView(
                buildItem(entry.notice, entry.read),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 10.dp },
            )
        }
    }

    /**
     * Builds one row card: the kind icon on the start side, then a column with the title, an
     * unread dot, the body, an optional image, and a footer holding the issue time and an optional
     * action button. isRead is captured when the card is built and changes only when populate()
     * builds a new card.
     */
    private fun buildItem(notice: Notice, isRead: Boolean): View {
        val accent = NoticeHelper.kindColor(notice.kind)
        val card = LinearLayout(context).apply {
            layoutDirection = LanguageManager.layoutDirection
            orientation = LinearLayout.HORIZONTAL
            background = GradientDrawable().apply {
                cornerRadius = 16.dp.toFloat()
                // الرسائل العاجلة غير المقروءة تُميَّز بخلفية داكنة مائلة للبني
                setColor(if (notice.isUrgent && !isRead) Color.argb(255, 32, 24, 8) else Color.rgb(14, 19, 28))
                // Unread cards get an outline in the kind's accent hue at alpha 150; read cards
                // share one fixed outline colour whatever their kind.
                setStroke(1.dp, if (isRead) Color.rgb(28, 37, 51) else Color.argb(150, Color.red(accent), Color.green(accent), Color.blue(accent)))
            }
            setPadding(12.dp, 12.dp, 12.dp, 12.dp)
        }

        // نقطة/أيقونة النوع
        card.addView(
            TextView(context).apply {
                text = NoticeHelper.kindIcon(notice.kind)
                textSize = 16f
                gravity = Gravity.CENTER
                setTextColor(accent)
                background = GradientDrawable().apply {
                    cornerRadius = 11.dp.toFloat()
                    // The icon's backdrop is the accent hue at alpha 38, a faint tint behind the
                    // accent-coloured icon.
                    setColor(Color.argb(38, Color.red(accent), Color.green(accent), Color.blue(accent)))
                }
            },
            LinearLayout.LayoutParams(38.dp, 38.dp),
        )

        val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

        // صف العنوان + نقطة "غير مقروء"
        val titleRow = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        titleRow.addView(
            TextView(context).apply {
                text = notice.title
                textSize = 14.5f
                setTextColor(Color.WHITE)
                typeface = Theme.typeface(context, 800)
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                textDirection = View.TEXT_DIRECTION_FIRST_STRONG
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        // The 8dp gold dot is the title row's only sign of an unread notice; read cards leave the
        // view out entirely.
        if (!isRead) {
            titleRow.addView(
                View(context).apply {
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Palette.gold) }
                },
                LinearLayout.LayoutParams(8.dp, 8.dp).apply { marginStart = 6.dp },
            )
        }
        body.addView(titleRow)

        body.addView(
            TextView(context).apply {
                text = notice.body
                textSize = 13f
                setTextColor(Color.argb(215, 210, 220, 232))
                typeface = Theme.typeface(context, 500)
                textDirection = View.TEXT_DIRECTION_FIRST_STRONG
                // Unlike the banner's body text, no maxLines is set here, so the whole body is
                // shown.
                setLineSpacing(0f, 1.1f)
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 3.dp },
        )

        if (notice.image.isNotEmpty()) {
            body.addView(
                NoticeHelper.newRoundedImage(context, notice.image, 12.dp.toFloat()),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 108.dp).apply { topMargin = 8.dp },
            )
        }

        // تذييل: تاريخ + زر إجراء إن وجد
        val foot = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        foot.addView(
            TextView(context).apply {
                // The footer label is NoticeHelper.timeLabel applied to the notice's issued value.
                text = NoticeHelper.timeLabel(notice.issued)
                textSize = 11f
                setTextColor(Color.argb(150, 160, 175, 195))
                typeface = Theme.typeface(context, 500)
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        if (notice.hasButton) {
            foot.addView(buildActionButton(notice.button) {
                // Marks the notice read and notifies, then dismisses the whole sheet before
                // passing the unmodified notice to onRead; the list is not rebuilt because the
                // sheet is closing.
                NoticeStore.markRead(context, notice.id)
                NoticeStore.notifyChanged()
                dismiss()
                onRead(notice)
            })
        }
        body.addView(foot, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 8.dp })

        card.addView(body, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = 12.dp })

        // ضغط البطاقة يعلّمها مقروءة
        card.isClickable = true
        card.setOnClickListener {
            // Taps on cards that are already read do nothing. For an unread card, the store is
            // updated and the list rebuilt, which replaces this card with a read-styled one.
            // Listeners are then notified, and onRead receives a copy whose action is "read"
            // instead of the notice's own action. The sheet stays open.
            if (!isRead) {
                NoticeStore.markRead(context, notice.id)
                populate()
                NoticeStore.notifyChanged()
                onRead(notice.copy(action = "read"))
            }
        }
        return card
    }

    /**
     * Gold pill label that hands all of its click handling to onClick.
     */
    private fun buildActionButton(label: String, onClick: () -> Unit): TextView = TextView(context).apply {
        text = label
        textSize = 12.5f
        setTextColor(Color.rgb(35, 23, 0))
        typeface = Theme.typeface(context, 800)
        gravity = Gravity.CENTER
        background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Palette.goldPale, Palette.gold),
        ).apply { cornerRadius = 20.dp.toFloat() }
        setPadding(16.dp, 6.dp, 16.dp, 6.dp)
        isClickable = true
        setOnClickListener { onClick() }
    }

    private fun animateIn() {
        // The overlay fades in over 200ms while the sheet slides up from 420dp below its resting
        // place over 380ms.
        alpha = 0f
        animate().alpha(1f).setDuration(200).start()
        sheet.translationY = 420.dp.toFloat()
        sheet.animate().translationY(0f).setDuration(380).setInterpolator(DecelerateInterpolator(2.2f)).start()
    }

    fun dismiss() {
        // Both animations run for 220ms, and removal is tied to the overlay's fade, so the tag
        // blocks show() until the view is detached.
        sheet.animate().translationY(420.dp.toFloat()).setDuration(220).start()
        animate().alpha(0f).setDuration(220).withEndAction { removeFromParent(this) }.start()
    }

    /**
     * Same rounding conversion as the banner's: at density 3, 7.dp = 21.5, truncated to 21px.
     */
    private val Int.dp: Int get() = (this * density + 0.5f).toInt()

    companion object {
        private const val TAG = "notices-sheet"

        fun show(root: ViewGroup, press: (Notice) -> Unit) {
            // Any view tagged TAG under root, even one still fading out, stops a second sheet from
            // being added.
            if (root.findViewWithTag<View>(TAG) != null) return
            val context = root.context
            val sheet = NoticesSheet(context, press)
            // The overlay fills root, so the dimmed background catches taps anywhere outside the
            // sheet.
            root.addView(sheet, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            sheet.animateIn()
        }

        /** يُغلق النافذة إن كانت مفتوحة، ويعيد true عند إغلاقها. */
        fun dismiss(root: ViewGroup): Boolean {
            // Returns false when no sheet is under root; otherwise it starts the exit animation
            // and returns true at once, before the view is actually removed.
            val sheet = root.findViewWithTag<View>(TAG) as? NoticesSheet ?: return false
            sheet.dismiss()
            return true
        }

        private fun removeFromParent(sheet: NoticesSheet) {
            (sheet.parent as? ViewGroup)?.removeView(sheet)
        }
    }
}
