/*
 * Builds a dimmed full-screen overlay that shows one Task as a card in one of three layouts, each
 * with a link button and a hidden claim button. show() removes any earlier overlay, then attaches
 * this one. openTaskLink() launches the task URL and arms focus tracking. onWindowFocusChanged()
 * then times how long the window stayed unfocused and reveals the claim button through
 * showClaimedState(). The linkOpened, leftAt and claimed fields carry this progress between those
 * callbacks. Tapping the dim background, or the claim button once it is granted, removes the
 * overlay through dismiss().
 */
package com.altalin.neonhub.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.core.LanguageManager
import app.core.Storefront.Task

/**
 * رسالة مهمة عائمة تُنشأ كـ View خالص فوق جذر مُعطى.
 *
 * خطوة أولى تفتح رابط المهمة، وزر الاستلام يبقى مخفياً حتى تُثبَت العودة
 * للتطبيق (onWindowFocusChanged + 5 ثوانٍ على الأقل صرفها المستخدم خارج التطبيق).
 */
class RewardOverlay private constructor(
    context: Context,
    private val task: Task,
    /** يُستدعى عند الضغط على زر الاستلام بعد تفعيله. */
    private val onClaim: () -> Unit
) : FrameLayout(context) {

    /**
     * Display scale factor used by dp() and by every corner radius below.
     */
    private val density = resources.displayMetrics.density
    private val container = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // A clickable card consumes taps on itself, so they never reach the overlay's own
        // listener, which would dismiss it.
        isClickable = true
        layoutDirection = View.LAYOUT_DIRECTION_RTL
    }

    // حالة التقدّم في المهمة (دورة حياة واحدة لهذا العرض)
    private var linkOpened = false
    /**
     * Once true, focus tracking stops and the claim button's handler becomes live. The claim
     * clears it, and linkOpened with it, so a second tap during the fade-out claims nothing.
     */
    private var claimed = false   // مرة واحدة لكل عرض
    /**
     * Zero is the sentinel for no recorded departure.
     */
    private var leftAt = 0L       // وقت آخر خروج للتطبيق (elapsedRealtime)

    // زر الاستلام والتلميح، يُنشآن في buildActions
    private lateinit var done: TextView
    /**
     * All three layout builders call buildActions during init, so both fields are set before any
     * click or focus callback can read them.
     */
    private lateinit var hint: TextView

    init {
        setBackgroundColor(Color.argb(195, 0, 8, 16)) // طبقة شفافة تمتص اللمس
        isClickable = true
        // A tap anywhere outside the card closes the overlay without calling onClaim.
        setOnClickListener { dismiss() }
        // Any other style value, including an empty one, falls back to the gift layout.
        when (task.style) {
            "banner"  -> buildBannerLayout()
            "minimal" -> buildMinimalLayout()
            else      -> buildGiftLayout()
        }
        // الأسلوب المختصر يلتصق بالأسفل، والباقي في الوسط
        val minimal = task.style == "minimal"
        // The container is attached only after a builder has filled it. Minimal docks at the
        // bottom with 10dp sides and a 12dp bottom gap; the others are centred with 24dp sides.
        addView(container, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            if (minimal) Gravity.BOTTOM else Gravity.CENTER
        ).apply {
            leftMargin = dp(if (minimal) 10 else 24)
            // Copies the pixel value already computed for leftMargin so both sides match.
            rightMargin = leftMargin
            bottomMargin = dp(if (minimal) 12 else 0)
        })
    }

    // ===== الأساليب (Layouts) =====

    private fun buildBannerLayout() {
        container.background = GradientDrawable().apply {
            cornerRadius = 24f * density
            setColor(Color.rgb(7, 22, 36))
            setStroke(dp(1), Color.argb(130, 168, 85, 247))
        }
        // Clips the hero's gradient to the card's rounded outline so it does not poke past the
        // corners.
        container.clipToOutline = true

        // منطقة علوية بتدرّج لوني + أيقونة + عنوان
        val hero = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(16), dp(20), dp(16), dp(18))
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(Color.rgb(124, 58, 237), Color.rgb(14, 165, 233))
            ).apply {
                // The pairs run top-left, top-right, bottom-right, bottom-left. Only the top
                // corners are rounded, to match the card, while the bottom meets the body square.
                cornerRadii = floatArrayOf(
                    24f * density, 24f * density, 24f * density, 24f * density,
                    0f, 0f, 0f, 0f
                )
            }
        }
        hero.addView(createLabel("🎁", 30f, 400, Color.WHITE).apply {
            gravity = Gravity.CENTER
        })
        hero.addView(createLabel(task.title, 19f, 800, Color.WHITE).apply {
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(6)
        })
        container.addView(hero, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(4), dp(16), dp(16))
        }
        container.addView(body, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Banner passes its padded body section as the parent, so text and actions sit below the
        // hero rather than directly in the container.
        addBodyText(body)
        buildActions(primary = true, parent = body)
    }

    private fun buildGiftLayout() {
        container.gravity = Gravity.CENTER_HORIZONTAL
        container.setPadding(dp(20), dp(22), dp(20), dp(18))
        container.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.rgb(11, 34, 51), Color.rgb(7, 22, 36))
        ).apply {
            cornerRadius = 24f * density
            setStroke(dp(1), Color.argb(130, 0, 225, 255))
        }
        // The icon is drawn inside a fixed 70x70dp oval badge, which the container's horizontal
        // centring keeps in the middle.
        container.addView(createLabel("🎁", 32f, 400, Color.WHITE).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.argb(40, 0, 200, 255))
                setStroke(dp(1), Color.argb(130, 0, 200, 255))
            }
        }, LinearLayout.LayoutParams(dp(70), dp(70)))
        container.addView(createLabel(task.title, 19f, 800, Color.WHITE).apply {
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(12)
        })
        addBodyText()
        buildActions(primary = true)
    }

    private fun buildMinimalLayout() {
        container.setPadding(dp(16), dp(16), dp(16), dp(14))
        container.background = GradientDrawable().apply {
            cornerRadius = 20f * density
            setColor(Color.rgb(10, 26, 41))
            setStroke(dp(1), Color.argb(100, 0, 225, 255))
        }
        // Minimal has no separate icon row; the emoji is prefixed to the title instead.
        container.addView(createLabel("🎁  ${task.title}", 17f, 800, Color.WHITE))
        addBodyText()
        buildActions(primary = false)
    }

    private fun addBodyText(parent: LinearLayout = container) {
        // With an empty body nothing is added, and the actions follow the title directly.
        if (task.body.isEmpty()) return
        val body = createLabel(task.body, 14f, 600, Color.argb(220, 205, 222, 240)).apply {
            // Minimal keeps its text start-aligned under its inline title, while the other styles
            // centre it.
            gravity = if (task.style == "minimal") Gravity.START else Gravity.CENTER
            setLineSpacing(0f, 1.3f)
        }
        parent.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(10)
        })
    }

    /** الأزرار: الرابط + زر الاستلام الخامل + تلميح الخطوة الحالية. */
    private fun buildActions(primary: Boolean, parent: LinearLayout = container) {
        // زر الإجراء الخارجي (يفتح رابط المهمة)
        val actionBtn = createButton(
            "🔗  ${task.button}",
            Color.rgb(34, 158, 217),
            Color.WHITE
        ) { openTaskLink() }

        // زر الاستلام — خلفية شبه شفافة ونص خافت، ولا يعمل قبل الاستلام
        done = createButton(
            task.done.ifEmpty { LanguageManager.translate("تم ✓ أعطني الهدية") },
            Color.argb(30, 255, 255, 255), Color.argb(110, 255, 255, 255)
        ) { if (claimed) { claimed = false; linkOpened = false; dismiss(); onClaim() } }

        hint = createLabel(LanguageManager.translate("اضغط الزر فوق، وبعدها يتفعّل زر الاستلام"), 11.5f, 600, Color.argb(160, 205, 222, 240)).apply {
            gravity = Gravity.CENTER
        }

        // Primary stacks two full-width 50dp buttons. Otherwise the buttons share one 48dp row,
        // each with weight 1f, so each takes half the width minus the 8dp gap.
        if (primary) {
            parent.addView(actionBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)).apply {
                topMargin = dp(16)
            })
            parent.addView(done, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)).apply {
                topMargin = dp(8)
            })
        } else {
            // With RTL direction the link button, added first, sits on the right.
            val row = LinearLayout(context).apply { layoutDirection = View.LAYOUT_DIRECTION_RTL }
            row.addView(actionBtn, LinearLayout.LayoutParams(0, dp(48), 1f))
            row.addView(done, LinearLayout.LayoutParams(0, dp(48), 1f).apply {
                marginStart = dp(8)
            })
            parent.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(14)
            })
        }
        parent.addView(hint, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(8)
        })
        // Hiding done after adding it keeps its slot, so it appears in place later. Its click
        // handler also checks claimed, so even a visible button does nothing before the grant.
        done.visibility = View.GONE  // يظهر فقط بعد إثبات العودة
    }

    /**
     * Buttons are single-line with an end ellipsis, so long labels in the half-width minimal row
     * are cut off instead of wrapping.
     */
    private fun createButton(text: String, bg: Int, fg: Int, onClick: () -> Unit): TextView =
        TextView(context).apply {
            this.text = text
            textSize = 15f
            typeface = Theme.typeface(context, 800)
            gravity = Gravity.CENTER
            setTextColor(fg)
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(8), 0, dp(8), 0)
            background = GradientDrawable().apply {
                cornerRadius = 14f * density
                setColor(bg)
            }
            isClickable = true
            setOnClickListener { onClick() }
        }

    private fun createLabel(text: String, sizeSp: Float, weight: Int, color: Int): TextView =
        TextView(context).apply {
            this.text = text
            textSize = sizeSp
            typeface = Theme.typeface(context, weight)
            setTextColor(color)
            // Dropping font padding makes the callers' margins alone control the spacing between
            // labels.
            includeFontPadding = false
        }

    // ===== السلوك: فتح الرابط ثم إثبات العودة =====

    private fun openTaskLink() {
        // runCatching turns any exception from startActivity, such as no app able to handle the
        // URL, into false. A failed launch therefore never arms focus tracking.
        linkOpened = runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(task.url)))
            true
        }.getOrDefault(false)
        // Each press restarts timing, discarding any departure recorded before it.
        leftAt = 0L
        hint.text = LanguageManager.translate(if (linkOpened) "نفّذ المهمة هناك، وارجع هنا بعدها" else "تعذّر فتح الرابط. حاول مرة ثانية.")
    }

    /**
     * Example: the link opens and focus is lost at elapsedRealtime 100000, so leftAt becomes
     * 100000. Regaining focus at 106200 gives awayMs 6200, which reaches 5000 and grants the
     * claim. Regaining at 103000 gives 3000, so the grant is refused.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Before a successful launch, or after the claim is granted, focus changes are ignored
        // entirely.
        if (!linkOpened || claimed) return
        // elapsedRealtime is monotonic and keeps counting during sleep, so clock changes do not
        // distort the measured absence.
        val now = SystemClock.elapsedRealtime()
        if (!hasWindowFocus) {
            // Only the first loss is stored, so repeated losses while away cannot push the start
            // time later.
            if (leftAt == 0L) leftAt = now
        } else if (leftAt != 0L) {
            val awayMs = now - leftAt
            // The threshold is inclusive: exactly 5000 ms counts.
            if (awayMs >= 5_000) {
                claimed = true
                showClaimedState()
            } else {
                // linkOpened stays true, so the next departure is timed afresh even without
                // another press.
                leftAt = 0L
                hint.text = LanguageManager.translate("ما كمّلت المهمة 🙂 اضغط الزر فوق ونفّذها، وبعدها يظهر زر الاستلام")
            }
        }
    }

    /**
     * This runs at most once, because claimed is set just before the call and blocks every later
     * focus event, as the cleared linkOpened does after the claim.
     */
    private fun showClaimedState() {
        done.visibility = View.VISIBLE
        // With animations disabled, the button simply appears at full size and opacity.
        if (Theme.animationsEnabled(context)) {
            done.alpha = 0f
            done.scaleX = 0.85f
            done.scaleY = 0.85f
            done.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(320).setInterpolator(OvershootInterpolator(1.6f)).start()
        }
        // A gold gradient with dark text replaces the faint styling given in buildActions.
        done.background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(Color.rgb(255, 214, 110), Color.rgb(255, 160, 40))
        ).apply { cornerRadius = 14f * density }
        done.setTextColor(Color.rgb(28, 16, 0))
        hint.text = LanguageManager.translate("تمام! اضغط الزر عشان تاخد هديتك")
    }

    // ===== دورة الحياة =====

    fun dismiss() {
        // بدون حركة: إزالة فورية
        if (!Theme.animationsEnabled(context)) {
            (parent as? ViewGroup)?.removeView(this)
            // Without animations the overlay is detached at once. The parent cast yields null if
            // it is already detached, so nothing is removed twice.
            return
        }
        // The view stays attached through the 150ms fade and is detached only in the end action.
        animate().alpha(0f).setDuration(150).withEndAction {
            (parent as? ViewGroup)?.removeView(this)
        }.start()
    }

    /**
     * Truncates toward zero. At density 2.75, dp(24) is 66 pixels; at 1.5, dp(1) is 1.
     */
    private fun dp(v: Int): Int = (v * density).toInt()

    /**
     * The constructor is private, so show and dismissExisting are the only ways to create or close
     * an overlay from outside.
     */
    companion object {
        /** يُنشئ العرض ويلصقه في جذر مُعطى. */
        fun show(root: ViewGroup, task: Task, claim: () -> Unit) {
            // عرض واحد في كل مرة — لا نكدّس رسائل فوق بعض
            (0 until root.childCount).map { root.getChildAt(it) }
                .filterIsInstance<RewardOverlay>().forEach { root.removeView(it) }
            // Earlier overlays have just been removed without animation. Only direct children of
            // root are checked, so one nested deeper would survive.
            val overlay = RewardOverlay(root.context, task, claim)
            root.addView(overlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // The overlay fades in over 160ms while the card scales from 0.92 to 1 over 320ms with
            // an overshoot.
            if (Theme.animationsEnabled(root.context)) {
                overlay.alpha = 0f
                overlay.container.scaleX = 0.92f
                overlay.container.scaleY = 0.92f
                overlay.animate().alpha(1f).setDuration(160).start()
                overlay.container.animate().scaleX(1f).scaleY(1f).setDuration(320)
                    .setInterpolator(OvershootInterpolator(1.3f)).start()
            }
        }

        /** يُغلق أول عرض موجود في الجذر، ويرجع false إذا لم يوجد. */
        fun dismissExisting(root: ViewGroup): Boolean {
            // Searches only direct children of root.
            val existing = (0 until root.childCount).map { root.getChildAt(it) }
                .filterIsInstance<RewardOverlay>().firstOrNull() ?: return false
            // Returns true as soon as dismissal starts; an animated removal finishes about 150ms
            // later.
            existing.dismiss()
            return true
        }
    }
}
