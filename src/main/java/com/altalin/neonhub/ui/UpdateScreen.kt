/*
 * Builds a full-screen overlay that blocks the activity's interface while a mandatory update runs,
 * and keeps it in step with AppUpdater. addOverlay builds the view tree once per root. It
 * subscribes to updater state only while the overlay is attached to a window and unsubscribes on
 * detach. Each state change goes through render, which sets visibility, back blocking and TalkBack
 * hiding of sibling views together, then fills the texts and the action button. The button acts on
 * the updater's current state at click time.
 */
package com.altalin.neonhub.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.os.Build
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import app.core.AppUpdater
import app.core.LanguageManager
import app.core.UpdateState

/**
 * شاشة التحديث الإلزامي. تُضاف كطبقة تُغطي الواجهة كلها وتمنع
 * أي تفاعل من المستخدم، وتظهر أثناء تنزيل التحديث وتثبيته أو عند فشله.
 */
internal object UpdateScreen {

    fun addOverlay(activity: Activity, root: FrameLayout) {
        // The tag marks an overlay that already exists on this root. A repeated call returns here,
        // so each root gets one overlay and one subscription, and the bindActivity call below is
        // skipped.
        if (root.findViewWithTag<View>("cyber.ball.mandatory.update.screen") != null) return

        AppUpdater.bindActivity(activity)

        // الطبقة: تُغطي الشاشة وتبتلع اللمس حتى لا يصل للواجهة.
        val screen = FrameLayout(activity).apply {
            tag = "cyber.ball.mandatory.update.screen"
            setBackgroundColor(Theme.background)
            // Being clickable and focusable lets the overlay take touches and key events so they
            // never reach the views beneath it. It starts GONE until render decides the state
            // needs it shown.
            isClickable = true
            isFocusable = true
            isFocusableInTouchMode = true
            visibility = View.GONE
            accessibilityPaneTitle = "تحديث CYBER BALL"
        }
        // Returning true consumes the event. Back is consumed only while the overlay is visible,
        // so a hidden overlay never swallows it, and both the down and up events are consumed.
        screen.setOnKeyListener { _, keyCode, _ ->
            // نمنع زر الرجوع ما دام التحديث معروضًا.
            keyCode == KeyEvent.KEYCODE_BACK && screen.visibility == View.VISIBLE
        }

        val scroll = ScrollView(activity).apply {
            // Fill-viewport stretches short content to the screen height so CENTER gravity centres
            // it vertically. The scroll still lets tall content fit on small screens or with large
            // fonts.
            isFillViewport = true
            clipToPadding = false
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(activity, 24), dp(activity, 32), dp(activity, 24), dp(activity, 32))
        }

        val title = createTextView(activity, "CYBER BALL", 28f, Theme.textColor)
        title.typeface = Theme.typeface(activity, 800)
        content.addView(title, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        val header = createTextView(activity, "تحديث التطبيق", 24f, Theme.accentColor, 700)
        content.addView(header, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(activity, 28) })

        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(activity, 24), dp(activity, 24), dp(activity, 24), dp(activity, 24))
            background = CardDrawable(
                activity.resources.displayMetrics.density, CardDrawable.ShapeStyle.CARD
            )
        }
        content.addView(card, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(activity, 22) })

        // Status and hint start empty, and render fills them on the first state it receives.
        val status = createTextView(activity, "", 17f, Theme.textColor)
        card.addView(status, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            // A maximum of 1000 gives per-mille resolution. render scales the download fraction
            // onto it.
            max = 1000
            progressTintList = ColorStateList.valueOf(Theme.accentColor)
            indeterminateTintList = ColorStateList.valueOf(Theme.accentColor)
        }
        card.addView(bar, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 8)
        ).apply { topMargin = dp(activity, 24) })

        val hint = createTextView(activity, "", 15f, Theme.mutedColor)
        card.addView(hint, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(activity, 12) })

        val action = Button(activity).apply {
            isAllCaps = false
            textSize = 18f
            typeface = Theme.typeface(activity, 700)
            setTextColor(Theme.textColor)
            minHeight = dp(activity, 54)
            background = CardDrawable(
                activity.resources.displayMetrics.density, CardDrawable.ShapeStyle.BUTTON
            )
            // Reads AppUpdater.state when the button is clicked, not the state last rendered, so a
            // click just after a state change acts on the newest state. Every other state ignores
            // the click.
            setOnClickListener {
                when (AppUpdater.state) {
                    is UpdateState.Ready -> AppUpdater.startInstall(activity)
                    is UpdateState.Failed -> AppUpdater.retryIfFailed()
                    is UpdateState.Complete -> AppUpdater.launchPendingIntent(activity)
                    else -> Unit
                }
            }
        }
        card.addView(action, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(activity, 20) })

        scroll.addView(content, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        screen.addView(scroll, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        root.addView(screen, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        // These locals are captured by the nested functions and the attach listener below. They
        // hold per-overlay state that survives repeated attach and detach cycles.
        var removeListener: (() -> Unit)? = null
        // On Android 13 and later, back is routed through this dispatcher callback. Its empty body
        // makes back do nothing for as long as it is registered.
        val back = OnBackInvokedCallback {
            // لا شيء: زر الرجوع مُعطَّل أثناء التحديث.
        }
        var backRegistered = false
        // Records each hidden sibling's original importantForAccessibility value so it can be
        // restored exactly on hide.
        val othersImportance = LinkedHashMap<View, Int>()

        /** يُسجّل callback الرجوع فقط أثناء إظهار شاشة التحديث. */
        fun syncBackCallback(shown: Boolean) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
            // Skips the call when the registration already matches, so repeated renders with the
            // same visibility never register or unregister twice.
            if (backRegistered == shown) return
            if (shown) {
                activity.onBackInvokedDispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, back
                )
            } else {
                activity.onBackInvokedDispatcher.unregisterOnBackInvokedCallback(back)
            }
            backRegistered = shown
        }

        /** يُخفي باقي عناصر الجذر عن TalkBack طالما شاشة التحديث معروضة، ويعيدها عند إخفائها. */
        fun setOthersImportantForAccessibility(shown: Boolean) {
            if (shown) {
                val siblings = mutableListOf<View>()
                for (i in 0 until root.childCount) {
                    val child = root.getChildAt(i)
                    if (child !== screen) siblings += child
                }
                for (sibling in siblings) {
                    // Siblings already recorded are skipped, so a second render never overwrites a
                    // saved original value with the hiding value. Siblings added to root since the
                    // last render are still caught here.
                    if (sibling in othersImportance) continue
                    othersImportance[sibling] = sibling.importantForAccessibility
                    sibling.importantForAccessibility =
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                }
            } else {
                for ((sibling, value) in othersImportance) {
                    sibling.importantForAccessibility = value
                }
                // Clearing lets the next show record fresh values instead of reusing stale ones.
                othersImportance.clear()
            }
        }

        fun onOverlayAttached() {
            // Guards against subscribing twice if both the attach callback and the direct call at
            // the end of addOverlay reach this point.
            if (removeListener != null) return

            fun render(state: UpdateState) {
                // Checking and Idle hide the overlay. Every other state shows it.
                val shown = state !is UpdateState.Idle && state !is UpdateState.Checking
                val wasVisible = screen.visibility == View.VISIBLE
                screen.visibility = if (shown) View.VISIBLE else View.GONE
                syncBackCallback(shown)
                setOthersImportantForAccessibility(shown)
                if (!shown) return
                // نقدّم الطبقة فوق باقي العناصر بترتيب z.
                screen.bringToFront()
                // Focus is requested only when the overlay turns visible, so frequent progress
                // renders don't keep pulling focus.
                if (!wasVisible) {
                    // ننقل الفوكس إلى الطبقة عند ظهورها.
                    screen.requestFocus()
                }
                // Resets the defaults on every render, with the bar shown, the button hidden, and
                // the hint and header reset. The branch below then overrides them per state, so
                // text from an earlier state never lingers.
                bar.visibility = View.VISIBLE
                bar.isIndeterminate = state is UpdateState.Checking || state is UpdateState.Complete
                action.visibility = View.GONE
                hint.text = "يُرجى إكمال التحديث للمتابعة."
                header.text = "تحديث التطبيق"
                when (state) {
                    is UpdateState.Checking ->
                        status.text = "جارٍ التحقق من التحديث…"
                    is UpdateState.Downloading -> {
                        status.text = "جارٍ تنزيل التحديث…"
                        // The fraction is clamped, and a total of zero or less gives 0. For
                        // example, done=250 and total=1000 give 0.25, which becomes progress 250
                        // and a hint of "25٪".
                        val fraction = if (state.total > 0)
                            (state.done.toDouble() / state.total).coerceIn(0.0, 1.0)
                        else 0.0
                        bar.progress = (fraction * bar.max).toInt()
                        hint.text = "${(fraction * 100).toInt()}٪"
                    }
                    is UpdateState.Ready -> {
                        header.text = "التحديث جاهز"
                        bar.progress = bar.max
                        // Only the status and button labels change with this check. A click in
                        // Ready always calls startInstall.
                        if (AppUpdater.isUnknownSourcesBlocked) {
                            status.text = "اسمح للتطبيق بتثبيت التحديث ثم ارجع — سيكمل التثبيت تلقائيًا."
                            action.text = "السماح بالتثبيت"
                        } else {
                            status.text = "اكتمل التنزيل. جارٍ فتح التثبيت…"
                            action.text = "تثبيت"
                        }
                        action.visibility = View.VISIBLE
                    }
                    is UpdateState.Complete -> {
                        status.text = "جارٍ تثبيت التحديث…"
                        hint.text = "اضغط «تثبيت» في نافذة النظام."
                        action.text = "إظهار نافذة التثبيت"
                        action.visibility = View.VISIBLE
                    }
                    is UpdateState.Failed -> {
                        status.text = "تعذر تحديث التطبيق الآن."
                        hint.text = "تحقق من الاتصال ثم حاول مجددًا."
                        bar.visibility = View.GONE
                        action.text = "إعادة المحاولة"
                        action.visibility = View.VISIBLE
                    }
                    else -> Unit
                }
                // The branches assign untranslated text, so all four labels are translated here
                // after the state's texts are set.
                listOf(header, status, hint, action).forEach { label ->
                    label.text = LanguageManager.translate(label.text.toString())
                }
            }

            // addListener returns the function that ends the subscription. It is kept so a detach
            // can unsubscribe, and a non-null value marks the overlay as subscribed.
            removeListener = AppUpdater.addListener { state -> render(state) }
        }

        // الاشتراك في حالة المحدّث يتم فقط والطبقة مُلحقة بالنافذة.
        val attachListener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                onOverlayAttached()
            }

            // Detaching undoes everything tied to being shown: it ends the subscription,
            // unregisters back and restores sibling accessibility. The overlay stays in root, and
            // a later attach subscribes again.
            override fun onViewDetachedFromWindow(v: View) {
                removeListener?.invoke()
                removeListener = null
                syncBackCallback(false)
                setOthersImportantForAccessibility(false)
            }
        }

        screen.addOnAttachStateChangeListener(attachListener)
        // Adding the overlay to an already attached root dispatches the attach during addView,
        // before this listener existed. This direct call covers that case.
        if (screen.isAttachedToWindow) {
            onOverlayAttached()
        }
    }

    /** ينشئ نصًا مترجمًا إلى لغة الواجهة بخط التطبيق. */
    private fun createTextView(
        activity: Activity,
        text: String,
        size: Float,
        color: Int,
        weight: Int = 600
    ) = TextView(activity).apply {
        // Only the initial text is translated here. Later text set by render is translated at the
        // end of render.
        this.text = LanguageManager.translate(text)
        textSize = size
        setTextColor(color)
        gravity = Gravity.CENTER
        typeface = Theme.typeface(activity, weight)
    }

    /**
     * Delegates to Theme.dp so every size on the screen is converted from dp the same way.
     */
    private fun dp(activity: Activity, value: Int) = Theme.dp(activity, value)
}
