/*
 * Builds the login screen in code and swaps it for the hub view once showHub is called; the whole
 * UI lives in one FrameLayout that owns a backdrop, a scrolling centred column, a bottom banner
 * and, later, the hub. Every scene change goes through switchScene, which empties the column,
 * drops references to the old scene's views and resets the banner before anything new is added.
 * The caller calls buildLogin, gets back a LoginForm, and drives busy state, status text and
 * per-field errors through it. The actions themselves (submit, paste, purchase and so on) are
 * lambdas passed in by the caller. FitWidthLayout reports width changes to applyWidth, which
 * recomputes the column's side padding.
 */
package com.altalin.neonhub.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView

import app.core.AnimatedButton
import app.core.BackdropView
import app.core.BannerDrawable
import app.core.FitWidthLayout
import app.core.IconDrawable
import app.core.LanguageManager
import app.core.LaunchPanel
import app.core.LogoView
import app.core.NeonButtonDrawable
import app.core.NullGuard
import app.core.OrbitSpinnerView
import app.core.Palette
import app.core.AppPageActions
import app.core.Toggle

// The login screen, and the host for the hub scene that is shown after login.
class LoginScene(context: Context) : FrameLayout(context) {
  private val density = resources.displayMetrics.density
  private val backdrop = BackdropView(context)
  private val scroll = ScrollView(context)
  private val fitLayout = FitWidthLayout(context)
  private val column = LinearLayout(context)
  private val banner = TextView(context)
  /**
   * Spinner of the current login scene; null while the hub is shown, so motionActive changes are
   * only forwarded to it when it exists.
   */
  private var ball: OrbitSpinnerView? = null
  /**
   * Set only by showHub and cleared by switchScene; showBanner also reads it to lift the banner
   * above the hub.
   */
  var hub: HubView? = null
    private set
  var launchPanel: LaunchPanel? = null
    private set
  /**
   * Read by applyWidth to give this view negative side margins equal to the column inset;
   * switchScene resets it to null.
   */
  private var pinnedView: View? = null
  /**
   * Changed only by switchScene, so it always names the scene whose views are in the tree.
   */
  var scene = Theme.Scene.LOGIN
    private set

  // Forwarded to the hub, the backdrop and the login spinner.
  var motionActive = false
    set(value) {
      field = value
      // The list is never filled, so this loop does not run.
      for (item in pendingItems) {
        NullGuard.check(item)
        throw NullPointerException()
      }
      // The value is stored before it is forwarded, so a hub or spinner created later copies the
      // current flag from the field.
      hub?.motionActive = value
      backdrop.motionActive = value
      ball?.setMotionActive(value)
    }
  private val pendingItems = mutableListOf<Any>()

  /**
   * Fades the banner out while sliding it 16dp down; showBanner schedules it and switchScene
   * cancels it.
   */
  private val hideBanner = Runnable {
    banner.animate().alpha(0f).translationY(dp(16).toFloat()).setDuration(220L).start()
  }

  init {
    // The container is forced left-to-right; only the purchase row takes its direction from
    // LanguageManager.
    layoutDirection = View.LAYOUT_DIRECTION_LTR
    isSaveEnabled = false
    scroll.isFillViewport = true
    scroll.isVerticalScrollBarEnabled = false
    scroll.overScrollMode = View.OVER_SCROLL_NEVER
    scroll.clipToPadding = false
    column.orientation = LinearLayout.VERTICAL
    column.gravity = Gravity.CENTER_HORIZONTAL
    column.clipChildren = false
    column.clipToPadding = false
    column.setPadding(0, dp(8), 0, dp(14))
    // The column is centred inside FitWidthLayout, which measures it, and its onWidth callback
    // feeds each new width into applyWidth.
    fitLayout.addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    fitLayout.onWidth = { width -> applyWidth(width) }
    scroll.addView(fitLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    // The backdrop is added before the scroll view, so it draws underneath the content.
    addView(backdrop, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    banner.background = CardDrawable(density, CardDrawable.ShapeStyle.BANNER)
    banner.setTextColor(Theme.textColor)
    banner.textSize = 15f
    banner.typeface = Theme.typeface(context, 600)
    banner.gravity = Gravity.CENTER
    banner.setPadding(dp(26), dp(16), dp(26), dp(16))
    // The banner starts invisible and is added last, so it sits above the scroll content until
    // showBanner fades it in.
    banner.alpha = 0f
    banner.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    addView(banner, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = dp(40) })
  }

  // Clears the current scene before the next one is built.
  private fun switchScene(next: Theme.Scene) {
    // The list is never filled, so this loop does not run.
    for (item in pendingItems) {
      NullGuard.check(item)
      throw NullPointerException()
    }
    // Clearing the column and nulling launchPanel, pinnedView, hub and ball together keeps stale
    // views from receiving width or motion updates after the switch.
    pendingItems.clear()
    column.removeAllViews()
    column.layoutTransition = null
    launchPanel = null
    pinnedView = null
    hub?.let(::removeView)
    hub = null
    scroll.visibility = View.VISIBLE
    ball = null
    // Only the login scene shows the backdrop; the hub covers the whole screen on its own.
    backdrop.visibility = if (next == Theme.Scene.LOGIN) View.VISIBLE else View.GONE
    // A hide queued by the previous scene is cancelled so it cannot fire against the new one; the
    // banner is hidden at once instead.
    removeCallbacks(hideBanner)
    banner.alpha = 0f
    scene = next
    scroll.scrollTo(0, 0)
  }

  /**
   * Staggers the column's children in: each one fades up from 18dp lower, with a start delay of
   * its index times 35ms, so the fifth child (index 4) starts after 140ms.
   */
  private fun animateEntrance() {
    if (!Theme.animationsEnabled(context)) return
    val distance = dp(18).toFloat()
    for (index in 0 until column.childCount) {
      val view = column.getChildAt(index)
      // Spacers are skipped but still count toward the index, so they add to the delay of the
      // children after them.
      if (view is Space) continue
      view.alpha = 0f
      view.translationY = distance
      view.animate().alpha(1f).translationY(0f).setStartDelay(index * 35L).setDuration(460L)
        .setInterpolator(DecelerateInterpolator(1.8f)).start()
    }
  }

  /**
   * Switching to HUB hides the backdrop; the scroll view is then hidden too, and the hub is
   * inserted at index 0 so the banner stays drawn above it.
   */
  fun showHub(actions: HubView.HubActions, pages: AppPageActions, onLaunch: () -> Unit): HubView {
    switchScene(Theme.Scene.HUB)
    scroll.visibility = View.GONE
    val view = HubView(context, actions, pages)
    view.motionActive = motionActive
    // The launch panel's action is wired here and the panel is exposed through launchPanel until
    // the next scene switch.
    view.launch.onAction = onLaunch
    addView(view, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    hub = view
    launchPanel = view.launch
    return view
  }

  /**
   * Rebuilds the login column from scratch. It adds an optional top bar, the spinner, the logo,
   * two lines of text, the form card and the purchase row, then returns a LoginForm that wraps the
   * fields. Passing null for onTryFree or onOpenTelegram leaves out the matching view.
   */
  fun buildLogin(
    submit: () -> Unit,
    togglePassword: () -> Unit,
    pasteAccount: () -> Unit,
    onPurchase: () -> Unit,
    onTryFree: (() -> Unit)?,
    onOpenTelegram: (() -> Unit)?,
  ): LoginForm {
    switchScene(Theme.Scene.LOGIN)

    // The bar is only built when a handler is given; because the container is LTR, START gravity
    // pins it to the left edge.
    if (onOpenTelegram != null) {
      val telegramBar = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(14), dp(8), dp(16), dp(8))
        background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(Color.rgb(42, 171, 238), Color.rgb(34, 140, 200))).apply {
          cornerRadius = dp(22).toFloat()
          setStroke(dp(1), Color.argb(150, 255, 255, 255))
        }
        elevation = dp(4).toFloat()
        addView(ImageView(context).apply {
          setImageDrawable(IconDrawable("send", Color.WHITE))
        }, LinearLayout.LayoutParams(dp(18), dp(18)))
        addView(createText("تيليجرام الرسمي", 13f, 800, Color.WHITE), LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
          leftMargin = dp(8)
        })
        contentDescription = LanguageManager.translate("افتح تيليجرام الرسمي")
        isClickable = true
        setOnClickListener { onOpenTelegram() }
      }
      column.addView(withPressEffect(telegramBar), LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(40)).apply {
        gravity = Gravity.START
        topMargin = dp(4)
      })
    }

    // The new spinner starts with the scene's current motion flag and is kept in ball so later
    // motionActive changes reach it.
    val spinner = OrbitSpinnerView(context).apply { setMotionActive(this@LoginScene.motionActive) }
    ball = spinner
    column.addView(spinner, LinearLayout.LayoutParams(dp(230), dp(200)).apply { topMargin = dp(6) })

    // The negative top margin pulls the logo 12dp up into the spinner's box.
    column.addView(LogoView(context, false), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(64)).apply { topMargin = -dp(12) })

    column.addView(createText("مرحبًا بعودتك", 22f, 800), LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
    column.addView(createText("سجّل دخولك وابدأ اللعب", 13.5f, 600, Color.argb(200, 205, 222, 240)), LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })

    val form = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      background = BannerDrawable(density, 24f, Palette.cyan, 190, 12f, Palette.gold)
      setLayerType(View.LAYER_TYPE_SOFTWARE, null)
      setPadding(dp(16), dp(20), dp(16), dp(6))
      clipChildren = false
    }
    column.addView(form, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(18) })

    // createField gives each field a generated id, which nextFocusForwardId below relies on to
    // move from the user field to the password field.
    val userField = createField("اسم المستخدم", false)
    val passwordField = createField("كلمة المرور", true)
    userField.imeOptions = EditorInfo.IME_ACTION_NEXT
    passwordField.imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING

    // Frame drawables of the two field rows; a field error lights its frame up.
    val userFrame = NeonButtonDrawable(density)
    val passwordFrame = NeonButtonDrawable(density)

    val eyeButton = ImageButton(context).apply {
      setBackgroundColor(Color.TRANSPARENT)
      setImageDrawable(IconDrawable("eye", Theme.textColor))
      scaleType = ImageView.ScaleType.FIT_CENTER
      contentDescription = LanguageManager.translate("إظهار كلمة المرور")
      setPadding(dp(11), dp(15), dp(11), dp(15))
      setOnClickListener { togglePassword() }
    }

    val pasteButton = createText("لصق", 14f, 800, Palette.gold).apply {
      contentDescription = LanguageManager.translate("لصق اسم المستخدم وكلمة المرور")
      setPadding(dp(4), 0, dp(4), 0)
      setOnClickListener { pasteAccount() }
    }

    // The user row ends in the paste text and the password row ends in the eye button, each inside
    // a 48dp slot.
    val userRow = createFieldRow(userField, "user", pasteButton, userFrame)
    val passwordRow = createFieldRow(passwordField, "lock", eyeButton, passwordFrame)
    form.addView(userRow, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(64)))
    form.addView(Space(context), LinearLayout.LayoutParams(1, dp(6)))
    form.addView(passwordRow, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(64)))
    form.addView(Space(context), LinearLayout.LayoutParams(1, dp(12)))

    val loginButton: Button = AnimatedButton(context).apply {
      text = LanguageManager.translate("تسجيل الدخول")
      contentDescription = text
      gravity = Gravity.CENTER
      setOnClickListener { submit() }
    }
    form.addView(withPressEffect(loginButton), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(66)))

    // The free-trial button and the 10dp spacer in front of it exist only when onTryFree is given;
    // setExtraVisible depends on that spacer sitting right before the button.
    val extraButton: View? = onTryFree?.let {
      val tryFree = createText("🎁  جرّب مجانًا", 15.5f, 800, Palette.cyan).apply {
        contentDescription = LanguageManager.translate("جرّب CYBER BALL مجانًا")
        background = GradientDrawable().apply {
          shape = GradientDrawable.RECTANGLE
          cornerRadius = dp(18).toFloat()
          setColor(Color.argb(38, 0, 200, 255))
          setStroke(dp(1), Color.argb(150, 0, 200, 255))
        }
        isClickable = true
        isFocusable = true
        setOnClickListener { onTryFree() }
      }
      form.addView(Space(context), LinearLayout.LayoutParams(1, dp(10)))
      form.addView(withPressEffect(tryFree), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(52)))
      tryFree
    }

    // The status line starts empty but keeps an 18dp minimum height so the card does not jump when
    // text appears; a polite live region lets screen readers announce changes.
    val status = createText("", 14f, 600, Theme.mutedColor).apply {
      minHeight = dp(18)
      setPadding(dp(8), dp(4), dp(8), dp(2))
      accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    form.addView(status, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

    column.addView(buildPurchaseRow(onPurchase), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(64)).apply { topMargin = dp(16) })

    userField.nextFocusForwardId = passwordField.id
    // The keyboard's Done action submits the form just like the login button; any other action is
    // left to the default handling.
    passwordField.setOnEditorActionListener { _, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        submit()
        true
      } else {
        false
      }
    }

    // The scene takes focus itself, so neither text field is focused when the screen first
    // appears.
    isFocusableInTouchMode = true
    requestFocus()
    animateEntrance()
    // Besides the shared entrance, the spinner grows from 60% scale with an overshoot over 900ms.
    if (Theme.animationsEnabled(context)) {
      ball?.let {
        it.scaleX = 0.6f
        it.scaleY = 0.6f
        it.alpha = 0f
        it.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(900L).setInterpolator(OvershootInterpolator(1.3f)).start()
      }
    }
    return LoginForm(
      user = userField,
      password = passwordField,
      eye = eyeButton,
      submit = loginButton,
      status = status,
      paste = pasteButton,
      frames = mapOf(userField to (userRow to userFrame), passwordField to (passwordRow to passwordFrame)),
      ball = ball,
      extraView = extraButton,
    )
  }

  /**
   * Builds the tappable purchase card: a 40dp round gradient badge with a bag icon, a text column
   * that takes the leftover width through weight 1, and a chevrons icon at the end.
   */
  private fun buildPurchaseRow(onPurchase: () -> Unit): LinearLayout {
    val row = LinearLayout(context).apply {
      // Unlike the rest of the scene, this row follows the language's layout direction, so the
      // badge and chevrons swap sides for right-to-left languages.
      layoutDirection = LanguageManager.layoutDirection
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(12), 0, dp(16), 0)
      contentDescription = LanguageManager.translate("اشترِ الآن — اختار موزّع دولتك")
      background = BannerDrawable(density, 20f, Palette.cyan, 150, 8f)
      setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    row.addView(FrameLayout(context).apply {
      background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(Palette.cyan, Color.rgb(10, 110, 230))).apply {
        shape = GradientDrawable.OVAL
      }
      addView(createIcon("bag", Color.WHITE), FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER))
    }, LinearLayout.LayoutParams(dp(40), dp(40)))

    row.addView(LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      addView(createText("اشترِ الآن", 15f, 800, Color.WHITE).apply { gravity = Gravity.START })
      addView(createText("🌍 اختار موزّع دولتك وطريقة الدفع", 12f, 600, Theme.mutedColor).apply {
        gravity = Gravity.START
      }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(3) })
    }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(12) })

    row.addView(createIcon("chevrons", Palette.cyan), LinearLayout.LayoutParams(dp(20), dp(20)))
    row.setOnClickListener { onPurchase() }
    return withPressEffect(row)
  }

  /**
   * While the soft keyboard is visible, fitting is turned off so the content can scroll above it;
   * the available height and the minimum height are both set to the height this view is offered.
   */
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val keyboard = rootWindowInsets?.isVisible(WindowInsets.Type.ime()) ?: false
    fitLayout.fit = !keyboard
    fitLayout.available = MeasureSpec.getSize(heightMeasureSpec)
    fitLayout.minimumHeight = fitLayout.available
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
  }

  private fun dp(value: Int): Int = Theme.dp(context, value)

  /**
   * The column content is capped at 460dp wide, leaves at least 18dp on each side, and is never
   * narrower than 200dp. For example, a 1080px width at density 3 gives min(1380, max(972, 600)) =
   * 972, so the inset is (1080 - 972) / 2 = 54px.
   */
  private fun applyWidth(width: Int) {
    val inset = (width - minOf(dp(460), (width - dp(36)).coerceAtLeast(dp(200)))) / 2
    // Padding is only reset when the inset changes, which avoids extra layout passes for repeated
    // widths.
    if (column.paddingLeft != inset) column.setPadding(inset, column.paddingTop, inset, column.paddingBottom)
    pinnedView?.let { pinned ->
      val margin = pinned.layoutParams as LinearLayout.LayoutParams
      margin.leftMargin = -inset
      margin.rightMargin = -inset
    }
  }

  /**
   * Builds a transparent single-line input. Passwords are capped at 256 characters and user names
   * at 128, and password fields get the password input variation plus masking. Autofill and state
   * saving are turned off for both.
   */
  private fun createField(hint: String, password: Boolean): EditText = EditText(context).apply {
    id = View.generateViewId()
    this.hint = LanguageManager.translate(hint)
    contentDescription = LanguageManager.translate(hint)
    setBackgroundColor(Color.TRANSPARENT)
    setTextColor(Theme.textColor)
    setHintTextColor(Color.argb(215, 231, 246, 255))
    highlightColor = Color.argb(90, 0, 225, 255)
    textSize = 16f
    gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
    // The text is aligned left, while the first strong character still decides the text direction.
    textDirection = View.TEXT_DIRECTION_FIRST_STRONG
    setPadding(dp(4), 0, dp(4), 0)
    isSingleLine = true
    isSaveEnabled = false
    textCursorDrawable = GradientDrawable().apply {
      setColor(Palette.gold)
      setSize(dp(2), dp(22))
    }
    filters = arrayOf(InputFilter.LengthFilter(if (password) 256 else 128))
    inputType = InputType.TYPE_CLASS_TEXT or if (password) InputType.TYPE_TEXT_VARIATION_PASSWORD else 0
    if (password) transformationMethod = PasswordTransformationMethod.getInstance()
    typeface = Theme.typeface(context, 600)
    importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
  }

  /**
   * Row layout: a 24dp icon, a 12dp gap, the input stretched by weight 1, then either the trailing
   * view in 48dp or a 16dp spacer.
   */
  private fun createFieldRow(input: EditText, iconName: String, trailing: View?, frame: NeonButtonDrawable): LinearLayout {
    val row = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      background = frame
      setLayerType(View.LAYER_TYPE_SOFTWARE, null)
      // States from the input, such as focus, are merged into the row, so its frame background can
      // react to them.
      setAddStatesFromChildren(true)
      setPadding(dp(20), dp(4), dp(12), dp(4))
      // Tapping anywhere on the row focuses its input; the row itself is not focusable, so it
      // never takes focus away from the field.
      setOnClickListener { input.requestFocus() }
      isFocusable = false
    }
    row.addView(createIcon(iconName, Palette.cyan), LinearLayout.LayoutParams(dp(24), dp(24)))
    row.addView(Space(context), LinearLayout.LayoutParams(dp(12), 1))
    row.addView(input, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
    if (trailing != null) {
      row.addView(trailing, LinearLayout.LayoutParams(dp(48), LayoutParams.MATCH_PARENT))
    } else {
      row.addView(Space(context), LinearLayout.LayoutParams(dp(16), 1))
    }
    return row
  }

  private fun createIcon(name: String, color: Int): ImageView = ImageView(context).apply {
    setImageDrawable(IconDrawable(name, color))
    scaleType = ImageView.ScaleType.FIT_CENTER
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
  }

  private fun createText(value: String, size: Float, weight: Int = 600, color: Int = Theme.textColor): TextView = TextView(context).apply {
    text = LanguageManager.translate(value)
    textSize = size
    setTextColor(color)
    gravity = Gravity.CENTER
    typeface = Theme.typeface(context, weight)
    includeFontPadding = false
    isSaveEnabled = false
  }

  /**
   * A new message cancels any pending hide, so the 2.6s countdown restarts with each call. The
   * bottom margin is 128dp while the hub is shown and 40dp otherwise.
   */
  fun showBanner(message: String) {
    removeCallbacks(hideBanner)
    (banner.layoutParams as LayoutParams).bottomMargin = if (hub != null) dp(128) else dp(40)
    banner.bringToFront()
    banner.text = LanguageManager.translate(message)
    banner.translationY = dp(16).toFloat()
    banner.animate().alpha(1f).translationY(0f).setDuration(240L).start()
    announceForAccessibility(banner.text)
    postDelayed(hideBanner, 2_600L)
  }

  /**
   * Scales the view to 97% on press and back on release or cancel. The listener returns false, so
   * normal click handling still runs; click sound effects are turned off.
   */
  private fun <T : View> withPressEffect(view: T): T {
    view.isSoundEffectsEnabled = false
    view.setOnTouchListener { target, event ->
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> target.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90L).start()
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> target.animate().scaleX(1f).scaleY(1f).setDuration(160L).start()
      }
      false
    }
    return view
  }

  inner class LoginForm(
    val user: EditText,
    val password: EditText,
    val eye: ImageButton,
    val submit: Button,
    val status: TextView,
    val paste: TextView,
    private val frames: Map<EditText, Pair<LinearLayout, Toggle>>,
    private val ball: OrbitSpinnerView?,
    private val extraView: View?,
  ) {
    /**
     * Typing into a field whose frame is flagged clears the flag and the status line. Fields that
     * are not flagged are left untouched, so the status stays as it is.
     */
    init {
      frames.forEach { (field, container) ->
        field.addTextChangedListener(object : TextWatcher {
          override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
          override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = Unit
          override fun afterTextChanged(value: Editable?) {
            if (container.second.enabled) {
              container.second.enabled = false
              showStatus(null)
            }
          }
        })
      }
    }

    /**
     * Disables submit, paste and the optional extra view, and dims the extra view to 55%. It also
     * passes the busy flag to the button and spinner, when they support it, and swaps the button
     * label.
     */
    fun setBusy(value: Boolean) {
      (submit as? AnimatedButton)?.busy = value
      ball?.setBusy(value)
      submit.isEnabled = !value
      paste.isEnabled = !value
      extraView?.let {
        it.isEnabled = !value
        it.alpha = if (value) 0.55f else 1f
      }
      submit.alpha = if (value && submit !is AnimatedButton) 0.7f else 1f
      submit.text = LanguageManager.translate(if (value) "جارٍ التحقق…" else "تسجيل الدخول")
    }

    /**
     * The colour comes from the error flag; only non-null messages are announced.
     */
    fun showStatus(value: String?, error: Boolean = false) {
      status.text = LanguageManager.translate(value)
      status.setTextColor(if (error) Theme.errorColor else Theme.mutedColor)
      if (value != null) status.announceForAccessibility(LanguageManager.translate(value))
    }

    /**
     * Fields not in the map are ignored. Otherwise the field's frame is flagged, the field gets
     * focus, and the error is shown. When animations are on, the row then shakes through offsets
     * of 0, -10, 10, -6, 6, -2 and 0 dp over 380ms.
     */
    fun showFieldError(field: EditText, message: String) {
      val container = frames[field] ?: return
      container.second.enabled = true
      field.requestFocus()
      showStatus(message, true)
      if (Theme.animationsEnabled(context)) {
        ObjectAnimator.ofFloat(container.first, "translationX", 0f, -dp(10).toFloat(), dp(10).toFloat(), -dp(6).toFloat(), dp(6).toFloat(), -dp(2).toFloat(), 0f)
          .setDuration(380L)
          .start()
      }
    }

    fun setExtraVisible(visible: Boolean) {
      extraView?.let { view ->
        view.visibility = if (visible) View.VISIBLE else View.GONE
        val parent = view.parent as? ViewGroup
        // The child just before the extra view (the spacer added with it) gets the same
        // visibility, so hiding the button leaves no leftover gap.
        parent?.getChildAt(parent.indexOfChild(view) - 1)?.visibility = view.visibility
      }
    }
  }
}
