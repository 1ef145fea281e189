/*
 * Builds a full-screen dimmed overlay holding a bottom card that lists sellers, filtered by
 * country and payment method, each with contact buttons. The companion's show adds an instance to
 * a root view group unless one is already there, and dismiss fades it out and removes it. The
 * constructor builds the fixed chrome, then populate fills the country and method rows from cached
 * storefront data, and runs again when an async load returns different data. Chip and card clicks
 * set selectedCountry or selectedMethod and call updateSelection, which restyles the views kept in
 * countryViews and methodViews and rebuilds the seller list. AutoScrollRow hosts both rows and
 * drifts them back and forth until the user touches them.
 */
package com.altalin.neonhub.ui

import android.animation.LayoutTransition
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.core.IconDrawable
import app.core.LanguageManager
import app.core.Palette
import app.core.SignatureDecoder
import app.core.Storefront
import com.altalin.orbit.R

/**
 * The constructor is private, so instances come only from show, which adds each sheet as a direct
 * child of the root it is given.
 */
class PaymentSheetView private constructor(context: Context) : FrameLayout(context) {

    companion object {
        /** Finds an open payment sheet in [root], if any. */
        fun findSheet(root: ViewGroup): PaymentSheetView? =
            (0 until root.childCount).map(root::getChildAt).filterIsInstance<PaymentSheetView>().firstOrNull()

        /** Closes an open sheet. Returns true if there was one to close. */
        fun dismissExisting(root: ViewGroup): Boolean =
            findSheet(root)?.let { it.dismiss(); true } ?: false

        /** Shows a fresh sheet over [root] unless one is already open. */
        fun show(root: ViewGroup) {
            // Only direct children of root are checked. The sheet added below is itself a direct
            // child, so calling show again on the same root does nothing while a sheet is open.
            if (findSheet(root) == null) {
                val sheet = PaymentSheetView(root.context)
                // The sheet matches its parent so the dimmed backdrop covers the whole root and
                // catches taps outside the card.
                root.addView(sheet, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                // With animations off, the sheet appears at full opacity with the card already in
                // its resting place.
                if (Theme.animationsEnabled(root.context)) {
                    sheet.alpha = 0f
                    // The card starts 80dp below its resting spot (at density 3 that is 240px) and
                    // slides to 0 over 280ms, while the backdrop fades in over 180ms.
                    sheet.sheetLayout.translationY = 80 * sheet.density
                    sheet.animate().alpha(1f).setDuration(180L).start()
                    sheet.sheetLayout.animate().translationY(0f).setDuration(280L)
                        .setInterpolator(DecelerateInterpolator(1.8f)).start()
                }
            }
        }

        /** Opens the official Telegram link, falling back to the built-in support links. */
        fun openSupport(context: Context) {
            // The cached storefront can be null before the first load, so every part of the chain
            // below may be skipped.
            val data = Storefront.getStorefront()
            // Fallback order: the storefront's telegram link, then fifthKey but only if it starts
            // with the t.me prefix, then secondKey with no check.
            val url = data?.official?.telegram
                ?: SignatureDecoder.fifthKey.takeIf { it.startsWith("https://t.me/") }
                ?: SignatureDecoder.secondKey
            // Any exception from starting the activity, such as no app handling the link, is
            // swallowed.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
    }

    /**
     * Display density that toPx and every dp-based size in this class multiply by.
     */
    private val density = resources.displayMetrics.density
    /**
     * sheetLayout is the visible card. contentLayout is cleared and refilled by populate, and
     * sellerList is cleared and refilled by updateSelection.
     */
    private val sheetLayout = LinearLayout(context)
    private val contentLayout = LinearLayout(context)
    private val sellerCountLabel = TextView(context)
    private val sellerList = LinearLayout(context)
    /**
     * Keys are country codes, with null for the whole-world chip, and iteration follows insertion
     * order. populate clears and refills both maps, and updateSelection reads them to restyle
     * views.
     */
    private val countryViews = LinkedHashMap<String?, View>()
    private val methodViews = LinkedHashMap<String?, View>()
    /**
     * Null until storefront data is available; while it is null, populate shows only the loading
     * label.
     */
    private var paymentData: Storefront.StorefrontData? = null
    /**
     * A null selection means no filter on that field ("all").
     */
    private var selectedCountry: String? = null
    private var selectedMethod: String? = null

    init {
        setBackgroundColor(Color.argb(190, 0, 8, 16))
        // The backdrop is clickable, so a tap anywhere outside the card dismisses the sheet.
        isClickable = true
        setOnClickListener { dismiss() }

        sheetLayout.orientation = LinearLayout.VERTICAL
        sheetLayout.layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL
        // Making the card clickable consumes taps on it, so they never reach the backdrop's
        // dismiss listener.
        sheetLayout.isClickable = true
        sheetLayout.setPadding(toPx(16), toPx(16), toPx(16), toPx(12))
        sheetLayout.background = CardDrawable(density, CardDrawable.ShapeStyle.CARD)

        val headerLayout = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL }
        val shopIcon = ImageView(context).apply { setImageDrawable(IconDrawable("bag", Palette.cyan)) }
        headerLayout.addView(shopIcon, LinearLayout.LayoutParams(toPx(24), toPx(24)))
        
        val titleText = createTextView(LanguageManager.translate("اشترِ CYBER BALL"), 19f, 800, Color.WHITE)
        // A weight of 1 with zero width lets the title take all the leftover space, which pushes
        // the close button to the far end of the header.
        headerLayout.addView(titleText, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = toPx(10) })
        
        val closeButton = createTextView("✕", 19f, 700, Theme.textColor)
        closeButton.setPadding(toPx(10), toPx(4), toPx(4), toPx(4))
        closeButton.setOnClickListener { dismiss() }
        headerLayout.addView(closeButton)
        sheetLayout.addView(headerLayout)

        contentLayout.orientation = LinearLayout.VERTICAL
        sheetLayout.addView(contentLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = toPx(10) })

        sellerCountLabel.textSize = 12.5f
        sellerCountLabel.typeface = Theme.typeface(context, 700)
        sellerCountLabel.setTextColor(Theme.mutedColor)
        sellerCountLabel.includeFontPadding = false
        sheetLayout.addView(sellerCountLabel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = toPx(12) })

        sellerList.orientation = LinearLayout.VERTICAL
        // Animate seller cards as they are added and removed.
        sellerList.layoutTransition = LayoutTransition().apply { setDuration(220L) }
        val scroll = ScrollView(context).apply { isVerticalScrollBarEnabled = false; addView(sellerList) }
        // Cap the scrollable list to a fraction of the screen height.
        val maxListHeight = (resources.displayMetrics.heightPixels * 0.46f).toInt()
        // AT_MOST lets a short list wrap its content while capping a long one. For example, a
        // 2000px-tall screen caps the wrapper at 920px, and anything taller scrolls inside the
        // ScrollView.
        val listWrapper = object : FrameLayout(context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxListHeight, MeasureSpec.AT_MOST))
        }
        listWrapper.addView(scroll)
        sheetLayout.addView(listWrapper, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = toPx(6) })

        val footer = createTextView(LanguageManager.translate("ادفع فقط لمن يظهر هنا. CYBER BALL ما يطلب كلمة سرك أبدًا."), 11f, 600, Color.argb(140, 205, 222, 240))
        footer.gravity = Gravity.CENTER
        footer.setPadding(0, toPx(10), 0, 0)
        sheetLayout.addView(footer)

        // Bottom gravity anchors the card to the bottom edge, with 10dp side margins and a 12dp
        // bottom margin.
        addView(sheetLayout, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply { leftMargin = toPx(10); rightMargin = toPx(10); bottomMargin = toPx(12) })
        // Cached data is shown at once, so the sheet has content or a loading label before the
        // async refresh finishes.
        paymentData = Storefront.getStorefront()
        populate()
        // A null result is ignored and leaves whatever is already shown.
        Storefront.loadStorefrontAsync { data ->
            if (data != null) {
                // post runs the update on the UI thread. The attached check keeps a dismissed
                // sheet from being rebuilt, and an equal result skips populate, which would
                // otherwise recreate every row.
                post {
                    if (isAttachedToWindow && data != paymentData) {
                        paymentData = data
                        populate()
                    }
                }
            }
        }
    }

    /**
     * Background colour of a payment tile. Unknown ids, and null for the "all" card, fall back to
     * a cyan-blue.
     */
    private fun getBrandColor(id: String?): Int = when (id) {
        "superkey" -> Color.WHITE
        "instapay" -> Color.WHITE
        "visa" -> Color.WHITE
        "itunes" -> Color.rgb(28, 28, 30)
        "paypal" -> Color.rgb(0, 48, 135)
        "vodafone" -> Color.rgb(230, 0, 0)
        "binance" -> Color.rgb(240, 185, 11)
        "usdt" -> Color.rgb(38, 161, 123)
        else -> Color.rgb(0, 150, 200)
    }


    /**
     * A nonzero result means the icon fills its tile with rounded corners. It is checked before
     * getIconResource, which draws a small centered icon.
     */
    private fun getEmbeddedIconResource(id: String?): Int = when (id) {
        "instapay" -> R.drawable.instapay
        "superkey" -> R.drawable.android
        else -> 0
    }

    /**
     * A result of 0 means there is no bundled icon, so callers fall back to the payment's text
     * glyph.
     */
    private fun getIconResource(id: String?): Int = when (id) {
        "visa" -> R.drawable.visa
        "itunes" -> R.drawable.applepay
        "paypal" -> R.drawable.paypal
        "binance" -> R.drawable.binance
        "usdt" -> R.drawable.usdt
        "vodafone" -> R.drawable.vodafone
        else -> 0
    }

    /** Center-cropped image of a bundled payment icon, clipped to rounded corners. */
    private fun createRoundedIcon(resId: Int, radius: Float): ImageView = ImageView(context).apply {
        setImageResource(resId)
        scaleType = ImageView.ScaleType.CENTER_CROP
        // The outline is computed from the view's size each time it is requested, so the rounding
        // follows whatever size layout gives the icon.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
        clipToOutline = true
    }

    /**
     * data is needed to turn the seller's payment ids into Payment entries for the icon tiles.
     */
    private fun createSellerCard(seller: Storefront.Contact, data: Storefront.StorefrontData): LinearLayout = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL
        setPadding(toPx(10), toPx(10), toPx(10), toPx(10))
        
        val cardDrawable = GradientDrawable()
        cardDrawable.cornerRadius = 18f * density
        cardDrawable.setColor(Color.argb(215, 6, 24, 38))
        cardDrawable.setStroke(toPx(1), Color.argb(70, 0, 225, 255))
        background = cardDrawable

        val avatarView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setOval(0, 0, view.width, view.height)
                }
            }
            clipToOutline = true
            val circleDrawable = GradientDrawable()
            circleDrawable.shape = GradientDrawable.OVAL
            circleDrawable.setColor(Color.argb(110, 0, 160, 210))
            background = circleDrawable
            // Until a photo loads, the avatar shows a padded user glyph on a translucent circle.
            setImageDrawable(IconDrawable("user", Color.WHITE))
            setPadding(toPx(11), toPx(11), toPx(11), toPx(11))
        }
        // When a photo URL exists and a bitmap arrives, the glyph's 11dp padding is removed so the
        // photo fills the oval clip. The change is posted so it runs on the UI thread.
        seller.photo?.let { url -> Storefront.loadBitmapAsync(url) { bitmap -> if (bitmap != null) { avatarView.post { avatarView.setPadding(0, 0, 0, 0); avatarView.setImageBitmap(bitmap) } } } }
        addView(avatarView, LinearLayout.LayoutParams(toPx(50), toPx(50)))

        val infoLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val nameText = createTextView(seller.name, 15.5f, 800, Color.WHITE)
        nameText.maxLines = 1; nameText.ellipsize = TextUtils.TruncateAt.END
        infoLayout.addView(nameText)

        val infoRowLayout = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL }
        if (seller.countries.isNotEmpty()) {
            // At most four flags are shown: a seller listing six countries shows only the first
            // four.
            val countryFlags = seller.countries.take(4).joinToString(" ") { Storefront.flagEmoji(it) }
            val flagsText = createTextView(countryFlags, 14f, 600, Color.WHITE)
            infoRowLayout.addView(flagsText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = toPx(6) })
        }
        // Ids that are not in data.payments are dropped, the order follows the seller's own list,
        // and only the first five remaining get tiles.
        val sellerPayments = seller.payments.mapNotNull { id -> data.payments.find { it.id == id } }
        sellerPayments.take(5).forEach { payment ->
            val iconFrame = FrameLayout(infoLayout.context).apply {
                val frameDrawable = GradientDrawable()
                frameDrawable.cornerRadius = 5f * density
                frameDrawable.setColor(getBrandColor(payment.id))
                background = frameDrawable
            }
            val iconResId = getIconResource(payment.id)
            val embeddedResId = getEmbeddedIconResource(payment.id)
            
            // Precedence for a tile: the "other" gradient with a plus sign, then an embedded
            // full-tile icon, then a small centred icon, then the payment's text glyph.
            if (payment.id == "other") {
                val miniGrad = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(Color.rgb(168, 85, 247), Color.rgb(0, 200, 255)))
                miniGrad.cornerRadius = 5f * density
                iconFrame.background = miniGrad
                val plusText = createTextView("+", 13f, 900, Color.WHITE)
                plusText.gravity = Gravity.CENTER
                iconFrame.addView(plusText, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            } else if (embeddedResId != 0) {
                iconFrame.addView(createRoundedIcon(embeddedResId, 5f * density), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            } else if (iconResId != 0) {
                // The visa icon is drawn at 18dp and other centred icons at 12dp, inside a 20dp
                // tile.
                val iconSize = if (payment.id == "visa") toPx(18) else toPx(12)
                iconFrame.addView(ImageView(iconFrame.context).apply { setImageResource(iconResId) }, FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER))
            } else {
                // This branch uses payment.icon as an 8sp text glyph when no drawable exists for
                // the id.
                val fallbackText = createTextView(payment.icon, 8f, 900, Color.WHITE)
                fallbackText.gravity = Gravity.CENTER
                iconFrame.addView(fallbackText, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            infoRowLayout.addView(iconFrame, LinearLayout.LayoutParams(toPx(20), toPx(20)).apply { marginEnd = toPx(4) })
        }
        infoLayout.addView(infoRowLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = toPx(5) })
        addView(infoLayout, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = toPx(10) })

        // Contact buttons are added only for links the seller has. Each opens its URL through
        // openUrl.
        seller.telegram?.let { url ->
            val telegramButton = createCircleButton(R.drawable.telegram, Color.WHITE, 0f, LanguageManager.translate("تيليجرام")) { openUrl(url) }
            addView(telegramButton, LinearLayout.LayoutParams(toPx(44), toPx(44)).apply { marginStart = toPx(6) })
        }
        seller.whatsapp?.let { url ->
            val whatsappButton = createCircleButton(R.drawable.whatsapp, Color.rgb(37, 211, 102), 0.2f, LanguageManager.translate("واتساب")) { openUrl(url) }
            addView(whatsappButton, LinearLayout.LayoutParams(toPx(44), toPx(44)).apply { marginStart = toPx(6) })
        }
    }

    private fun createCircleButton(resId: Int, bgColor: Int, padFraction: Float, desc: String, onClick: () -> Unit): FrameLayout = FrameLayout(context).apply {
        // Icon inset is padFraction times half the 44dp button. For example, 0.2 at density 2 gives
        // 44*2*0.2/2 = 8.8, so 8px. With 0 the icon has no padding and the background circle is
        // inset 3dp instead.
        val actualPadding = (44 * density * padFraction / 2).toInt()
        // The oval is a separate view under the icon, so it can be inset on its own without moving
        // the icon.
        val bgView = View(context).apply {
            val ovalDrawable = GradientDrawable()
            ovalDrawable.shape = GradientDrawable.OVAL
            ovalDrawable.setColor(bgColor)
            background = ovalDrawable
        }
        addView(bgView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            // Only buttons with padFraction 0 get the 3dp inset; padded icons keep a full-size
            // circle.
            if (padFraction == 0f) setMargins(toPx(3), toPx(3), toPx(3), toPx(3))
        })
        addView(ImageView(context).apply {
            setImageResource(resId)
            setPadding(actualPadding, actualPadding, actualPadding, actualPadding)
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        contentDescription = desc
        isClickable = true
        setOnClickListener { onClick() }
    }

    /**
     * Swaps in a pill background: a cyan-to-blue gradient with a light stroke when selected,
     * otherwise a faint translucent fill. A radius of 999 rounds the ends fully at these heights.
     */
    private fun applySelectionBackground(view: View, selected: Boolean) {
        val drawable: GradientDrawable
        if (selected) {
            drawable = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(Color.rgb(0, 200, 255), Color.rgb(10, 132, 255)))
            drawable.cornerRadius = 999f
            drawable.setStroke(toPx(1), Color.rgb(126, 232, 255))
        } else {
            drawable = GradientDrawable()
            drawable.cornerRadius = 999f
            drawable.setColor(Color.argb(24, 255, 255, 255))
            drawable.setStroke(toPx(1), Color.argb(45, 255, 255, 255))
        }
        view.background = drawable
    }

    /**
     * Shared text factory. It turns off font padding so the text's box fits the glyphs tightly and
     * sits centred in chips and tiles.
     */
    private fun createTextView(text: String, sizeSp: Float, weight: Int, color: Int): TextView = TextView(context).apply {
        this.text = text; textSize = sizeSp; typeface = Theme.typeface(context, weight); setTextColor(color); includeFontPadding = false
    }

    /**
     * A null payment builds the "all methods" card, whose click clears the method filter.
     */
    private fun createMethodCard(payment: Storefront.Payment?, label: String): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        
        val cardLayout = FrameLayout(context).apply {
            val cardDrawable = GradientDrawable()
            cardDrawable.cornerRadius = 14f * density
            cardDrawable.setColor(getBrandColor(payment?.id))
            cardDrawable.setStroke(toPx(1), Color.argb(60, 255, 255, 255))
            background = cardDrawable
        }
        val iconResId = getIconResource(payment?.id)
        val embeddedResId = getEmbeddedIconResource(payment?.id)
        
        // This uses the same precedence as the seller tiles, at card scale with a 14dp radius.
        if (payment?.id == "other") {
            val gradDrawable = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(Color.rgb(168, 85, 247), Color.rgb(0, 200, 255)))
            gradDrawable.cornerRadius = 14f * density
            gradDrawable.setStroke(toPx(1), Color.argb(150, 255, 255, 255))
            cardLayout.background = gradDrawable
            val plusText = createTextView("+", 30f, 900, Color.WHITE).apply { gravity = Gravity.CENTER }
            cardLayout.addView(plusText, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        } else if (embeddedResId != 0) {
            // Embedded brand icon (InstaPay / Superkey), rounded to the card.
            cardLayout.addView(createRoundedIcon(embeddedResId, 14f * density), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        } else if (iconResId != 0) {
            // The visa icon is drawn at 40dp and other centred icons at 26dp, inside a 50dp card.
            val iconSize = if (payment?.id == "visa") toPx(40) else toPx(26)
            cardLayout.addView(ImageView(cardLayout.context).apply { setImageResource(iconResId) }, FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER))
        } else {
            // "الكل" (payment == null) shows the check glyph.
            val iconText = payment?.icon ?: "✓"
            val iconTextView = createTextView(iconText, 17f, 900, Color.WHITE).apply { gravity = Gravity.CENTER }
            cardLayout.addView(iconTextView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        addView(cardLayout, LinearLayout.LayoutParams(toPx(50), toPx(50)))
        
        // The "other" method gets a yellow label and an extra subtitle line. All labels are
        // single-line, ellipsized, and 74dp wide.
        val labelText = createTextView(label, 10.5f, 700, if (payment?.id == "other") Color.rgb(253, 224, 71) else Color.WHITE).apply {
            gravity = Gravity.CENTER; isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
        }
        addView(labelText, LinearLayout.LayoutParams(toPx(74), ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = toPx(5) })
        
        if (payment?.id == "other") {
            val subText = createTextView(LanguageManager.translate("جميع الطرق"), 9.5f, 600, Color.argb(190, 205, 222, 240)).apply { gravity = Gravity.CENTER; isSingleLine = true }
            addView(subText, LinearLayout.LayoutParams(toPx(74), ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = toPx(2) })
        }
        
        isClickable = true
        // The click stores the id (null for the "all" card), then restyles the rows and rebuilds
        // the seller list.
        setOnClickListener { selectedMethod = payment?.id; updateSelection() }
    }

    /**
     * code is null for the whole-world chip, so clicking that chip clears the country filter.
     */
    private fun createCountryChip(flag: String, name: String, code: String?): TextView = TextView(context).apply {
        text = "$flag  $name"; textSize = 13.5f; typeface = Theme.typeface(context, 700); setTextColor(Color.WHITE); gravity = Gravity.CENTER; includeFontPadding = false; setPadding(toPx(14), 0, toPx(14), 0); isSingleLine = true; isClickable = true
        setOnClickListener { selectedCountry = code; updateSelection() }
    }

    /**
     * With hint false, this returns a plain title. With hint true, it returns a row whose title
     * takes the free width, plus a pill showing that the row swipes.
     */
    private fun createSectionHeader(title: String, hint: Boolean): View = if (!hint) {
        createTextView(title, 13.5f, 800, Theme.textColor)
    } else {
        // A row with the label and a small “swipe ›” hint showing that the row scrolls.
        LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL; layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL
            addView(createTextView(title, 13.5f, 800, Theme.textColor), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // The hint text is chosen directly from isArabic rather than passed through translate.
            val swipeHint = createTextView(if (LanguageManager.isArabic) "‹ اسحب للمزيد ›" else "‹ swipe for more ›", 11f, 700, Color.argb(200, 126, 232, 255))
            swipeHint.setPadding(toPx(10), toPx(3), toPx(10), toPx(3))
            swipeHint.background = GradientDrawable().apply { cornerRadius = 999f; setColor(Color.argb(30, 0, 200, 255)); setStroke(toPx(1), Color.argb(70, 0, 200, 255)) }
            addView(swipeHint)
        }
    }

    /**
     * Rebuilds both selector rows from paymentData, then hands off to updateSelection to style
     * them and fill the seller list.
     */
    private fun populate() {
        // The maps are cleared along with the views, so updateSelection never restyles views from
        // an earlier build.
        contentLayout.removeAllViews(); countryViews.clear(); methodViews.clear()
        // With no data, the rows stay empty, the label shows loading text, and any old seller
        // cards are removed.
        val data = paymentData ?: run {
            sellerCountLabel.text = LanguageManager.translate("جارٍ التحميل…")
            sellerList.removeAllViews()
            return
        }
        // Selections missing from new data are reset to null, so a stale filter cannot hide every
        // seller. For example, a selected country code absent from data.countries reverts to the
        // whole world.
        if (selectedCountry != null && !data.countries.contains(selectedCountry)) selectedCountry = null
        if (selectedMethod != null && !data.payments.any { it.id == selectedMethod }) selectedMethod = null
        
        // Countries: auto-scrolling row, RTL
        if (data.countries.isNotEmpty()) {
            contentLayout.addView(createSectionHeader(LanguageManager.translate("دولتك"), true))
            val chips = mutableListOf<View>()
            // The whole-world chip always comes first, stored under the null key that matches a
            // null selectedCountry.
            val allChip = createCountryChip("🌍", LanguageManager.translate("كل العالم"), null)
            countryViews[null] = allChip
            chips.add(allChip)
            data.countries.forEach { code ->
                val chip = createCountryChip(Storefront.flagEmoji(code), Storefront.countryName(code, LanguageManager.isArabic), code)
                countryViews[code] = chip
                chips.add(chip)
            }
            // Chips are 40dp tall inside a 44dp row.
            val scrollChips = AutoScrollRow(context, chips, toPx(40))
            contentLayout.addView(scrollChips, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPx(44)).apply { topMargin = toPx(6) })
        }
        
        // Payments: auto-scrolling row, RTL
        if (data.payments.isNotEmpty()) {
            contentLayout.addView(createSectionHeader(LanguageManager.translate("طريقة الدفع"), true), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = toPx(12) })
            val cards = mutableListOf<View>()
            val allCard = createMethodCard(null, LanguageManager.translate("الكل"))
            methodViews[null] = allCard
            cards.add(allCard)
            data.payments.forEach { payment ->
                val card = createMethodCard(payment, LanguageManager.translate(payment.label))
                methodViews[payment.id] = card
                cards.add(card)
            }
            val scrollCards = AutoScrollRow(context, cards, toPx(78))
            contentLayout.addView(scrollCards, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPx(82)).apply { topMargin = toPx(6) })
        }
        // This styles the fresh views to the kept selections and rebuilds the seller list.
        updateSelection()
    }

    private fun updateSelection() {
        // With no data, the views and the seller list are left untouched.
        val data = paymentData ?: return
        countryViews.forEach { (key, view) -> applySelectionBackground(view, key == selectedCountry) }
        // For example, with selectedMethod "paypal", the paypal card stays at alpha 1 and every
        // other card, including "all", dims to 0.45. With null selected, every card is at 1.
        methodViews.forEach { (key, view) -> view.alpha = if (selectedMethod != null && key != selectedMethod) 0.45f else 1f; view.isSelected = key == selectedMethod }
        
        // Both filters must pass, and a null selection passes everyone. For example, a seller with
        // countries [eg, sa] and payments [visa] is kept for country sa with no method, but is
        // dropped once paypal is selected.
        val filteredSellers = data.sellers.filter { seller ->
            (selectedCountry == null || seller.countries.contains(selectedCountry)) && (selectedMethod == null || seller.payments.contains(selectedMethod))
        }
        val sizeText = if (LanguageManager.isArabic) " موزع متاح" else " sellers available"
        // The label reads, for example, "3 sellers available". The suffix is picked by isArabic,
        // not by translate.
        sellerCountLabel.text = "${filteredSellers.size}$sizeText"
        
        // The list is rebuilt in full on every selection change, and the layoutTransition animates
        // the removals and additions.
        sellerList.removeAllViews()
        if (filteredSellers.isEmpty()) {
            val emptyText = createTextView(LanguageManager.translate("ما فيه موزع لهذا الاختيار — جرّب «كل العالم» أو طريقة ثانية"), 13f, 600, Theme.mutedColor).apply {
                gravity = Gravity.CENTER; setPadding(toPx(10), toPx(18), toPx(10), toPx(18))
                // The empty-state box gets a dashed 1dp stroke with 6dp dashes and 4dp gaps.
                background = GradientDrawable().apply { cornerRadius = 14f * density; setStroke(toPx(1), Color.argb(45, 255, 255, 255), toPx(6).toFloat(), toPx(4).toFloat()) }
            }
            sellerList.addView(emptyText)
            return
        }
        filteredSellers.forEach { seller ->
            val card = createSellerCard(seller, data)
            sellerList.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = toPx(8) })
        }
    }

    /**
     * Opens the URL with a view intent, and any exception from startActivity is swallowed.
     */
    private fun openUrl(url: String) { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }

    /**
     * The result is truncated, not rounded: 7dp at density 1.5 gives 10.5, so 10px.
     */
    private fun toPx(dp: Int): Int = (dp * density).toInt()

    /**
     * With animations off, the sheet is removed at once. Otherwise it fades over 160ms and then
     * removes itself. The safe cast skips removal when the sheet has no ViewGroup parent.
     */
    fun dismiss() { if (!Theme.animationsEnabled(context)) { (parent as? ViewGroup)?.removeView(this); return }; animate().alpha(0f).setDuration(160L).withEndAction { (parent as? ViewGroup)?.removeView(this) }.start() }

    /** A horizontal row that auto-scrolls marquee-style when content overflows, and stops on touch. */
    class AutoScrollRow(context: Context, items: List<View>, itemHeightPx: Int) : HorizontalScrollView(context) {
        private val content = LinearLayout(context)
        /**
         * At density 2 this is 0.9px per frame, so whole pixels accumulate through acc.
         */
        private val step = (0.45f * resources.displayMetrics.density) // pixels per animation frame
        private var paused = false
        private var resumeAt = 0L
        /**
         * 1 moves scrollX toward maxScroll and -1 moves it toward 0. The value flips at each end.
         */
        private var dir = 1

        init {
            isHorizontalScrollBarEnabled = false
            overScrollMode = OVER_SCROLL_NEVER
            layoutDirection = LAYOUT_DIRECTION_RTL
            // Soft fading edges on both sides of the row.
            isHorizontalFadingEdgeEnabled = true
            setFadingEdgeLength((36f * resources.displayMetrics.density).toInt())
            content.gravity = Gravity.CENTER_VERTICAL
            content.layoutDirection = LAYOUT_DIRECTION_RTL
            // Each item gets the row's fixed height and an 8dp end margin, laid out right to left.
            items.forEach { child ->
                content.addView(child, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, itemHeightPx).apply { marginEnd = (8f * resources.displayMetrics.density).toInt() })
            }
            addView(content)
        }

        /**
         * Carries the fractional pixels left over between frames.
         */
        private var acc = 0f

        /**
         * Each attach waits 900ms before the first scroll step, then starts the per-frame runner.
         */
        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            resumeAt = SystemClock.uptimeMillis() + 900
            postOnAnimation(runner)
        }

        /**
         * Runs once per animation frame and reposts itself while attached and not paused.
         */
        private val runner = object : Runnable {
            override fun run() {
                // Detaching ends the loop, and the next onAttachedToWindow starts it again.
                if (!isAttachedToWindow) return
                if (!paused) {
                    // When the content fits (maxScroll ≤ 0), no scroll happens, but the loop still
                    // reposts each frame in case the sizes change.
                    val maxScroll = content.width - width
                    val now = SystemClock.uptimeMillis()
                    // Only scroll when content actually overflows and animations are enabled.
                    if (maxScroll > 0 && now >= resumeAt && Theme.animationsEnabled(context)) {
                        // At step 0.9 going forward: acc becomes 0.9 (no move), then 1.8, which
                        // moves 1px and leaves 0.8. Going back, toInt truncates toward zero in the
                        // same way: -1.8 gives -1 and leaves -0.8.
                        acc += step * dir
                        val whole = acc.toInt()
                        acc -= whole
                        var target = scrollX + whole
                        // Reaching the end it heads for flips the direction, clamps the position
                        // into range and pauses scrolling for 1.4s; a frame under one pixel that
                        // leaves the row at the other end does not flip it back.
                        if ((dir < 0 && target <= 0) || (dir > 0 && target >= maxScroll)) { dir = -dir; target = target.coerceIn(0, maxScroll); resumeAt = now + 1400 }
                        scrollTo(target, 0)
                    }
                    // The repost happens only while not paused, so the loop stops on the first
                    // frame after a touch.
                    postOnAnimation(this)
                }
            }
        }

        /**
         * Any touch sets paused, including one that only passes through interception. Nothing in
         * this class clears it, so the row stays where the user left it until the row is rebuilt.
         */
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean { paused = true; return super.onInterceptTouchEvent(ev) }
        override fun onTouchEvent(ev: MotionEvent): Boolean { paused = true; return super.onTouchEvent(ev) }
    }
}
