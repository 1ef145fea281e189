package com.altalin.neonhub.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.core.ActivationMessages
import app.core.ApiClient
import app.core.ApiException
import app.core.AppPageActions
import app.core.AppUpdater
import app.core.AuthSession
import app.core.ClipboardGuard
import app.core.ConfirmationState
import app.core.HubMedia
import app.core.LanguageManager
import app.core.LaunchDiagnostics
import app.core.ModuleInstaller
import app.core.Notice
import app.core.NoticeStore
import app.core.NoticeSync
import app.core.PlayServicesStatusLogger
import app.core.Screen
import app.core.SessionReceipts
import app.core.SignatureDecoder
import app.core.Storefront
import com.altalin.cyber.CyberCore
import com.altalin.cyber.utils.FacebookAppSupport
import com.altalin.neonhub.engine.ApprovalState
import com.altalin.neonhub.engine.ConfirmationTicket
import com.altalin.neonhub.engine.DeviceGuard
import com.altalin.neonhub.engine.EngineInitializer
import com.altalin.neonhub.engine.GameIdentity
import com.altalin.neonhub.engine.HostIdentity
import com.altalin.neonhub.engine.LaunchHostClient
import com.altalin.neonhub.engine.LaunchStore
import com.altalin.neonhub.engine.LoginSession
import com.altalin.neonhub.engine.SessionStore
import com.altalin.neonhub.engine.TrialProof
import com.google.firebase.FirebaseApp
import java.io.File
import java.util.concurrent.Executors

/**
 * The app's only Activity: it starts the checks, the update flow and the login scene, and hosts
 * the hub. Background work runs on one thread; results come back through the nested handlers.
 */
class CyberActivity : Activity() {

  class HostApprovalHandler(private val activity: CyberActivity, private val auth: AuthSession, private val result: Result<ApprovalState>, private val retry: Boolean, private val screen: Screen, private val requestCode: Int, private val skipNoticeSync: Boolean) : () -> Unit {

    class DelayedRetry(private val activity: CyberActivity, private val auth: AuthSession, private val screen: Screen, private val requestCode: Int, private val skipNoticeSync: Boolean) : () -> Unit {

      override fun invoke() {
        openHub(activity, auth, screen, requestCode, skipNoticeSync)
      }
    }

    override fun invoke() {
      // Loading is hidden before the checks below, so it is cleared even when they return early.
      hideLoading(activity)
      if (activity.isFinishing || DeviceGuard.isBlocked(activity)) return
      // Even a successful result is discarded if the session no longer covers "hub.open".
      if (!auth.isValidFor("hub.open")) {
        showError(activity, "سجّل الدخول مجددًا للمتابعة.")
        return
      }
      // Any ApprovalState other than the approved and confirmation states is ignored.
      result.onSuccess { state ->
        if (state is ApprovalState.ApprovedState) {
          // When retrying, the screen shows loading and openHub runs through DelayedRetry after a
          // 320 ms delay instead of immediately.
          if (retry) {
            screen.showLoading()
            // Short pause before opening the hub.
            activity.root.postDelayed({ runDelayed(activity, requestCode, screen, DelayedRetry(activity, auth, screen, requestCode, skipNoticeSync)) }, 320)
          } else {
            openHub(activity, auth, screen, requestCode, skipNoticeSync)
          }
        } else if (state is ApprovalState.ConfirmationState) {
          // A pending confirmation is shown on the screen rather than opening the hub.
          screen.showConfirmation(state.request)
        }
      }.onFailure { error ->
        val code = (error as? ApiException)?.errorCode()
        // An expired confirmation gets its own screen. Other failures use the mapped message for
        // the code, or the generic text when there is no code or no mapping.
        when {
          code == "phone_confirmation_expired" -> screen.showExpired()
          else -> {
            val message = code?.let { ActivationMessages.messageFor(it) } ?: "تعذر تأكيد الهاتف. سجّل الدخول مجددًا للمحاولة."
            showError(activity, message)
          }
        }
      }
    }
  }

  class TicketConfirmer(private val client: LaunchHostClient, private val auth: AuthSession) : (ConfirmationTicket) -> ConfirmationState {

    /**
     * The ticket is confirmed with the current session token.
     */
    fun confirm(ticket: ConfirmationTicket): ConfirmationState = client.confirmHost(ticket, auth.token)

    override fun invoke(p1: ConfirmationTicket): ConfirmationState = confirm(p1)
  }

  class PaymentSheetShower(private val activity: CyberActivity) : () -> Unit {

    override fun invoke() {
      PaymentSheetView.show(activity.root)
    }
  }

  class CancelReference(private val receiver: ApiClient) : () -> Unit {

    fun cancel() = receiver.cancel()

    override fun invoke() = cancel()
  }

  class LoadingToggle(private val activity: CyberActivity) : () -> Unit {

    override fun invoke() {
      setLoading(activity, true)
    }
  }

  class CheckAndShow(private val activity: CyberActivity) : () -> Unit {

    class ResultConsumer(private val activity: CyberActivity) : (Notice) -> Unit {

      fun handleResult(notice: Notice) {
        openNoticeFrom(activity, notice)
      }

      override fun invoke(p1: Notice) = handleResult(p1)
    }

    /**
     * With notices present the notices sheet opens and a picked notice is opened; otherwise the hub menu
     * is shown.
     */
    override fun invoke() {
      if (hasNotifications(activity)) {
        NoticesSheet.show(activity.root, ResultConsumer(activity))
      } else {
        showHubMenu(activity, true)
      }
    }
  }

  class FeaturesSheetShower(private val activity: CyberActivity) : () -> Unit {

    override fun invoke() {
      HubFeaturesSheet.show(activity.root)
    }
  }

  class VideoStatusShower(private val activity: CyberActivity, private val media: HubMedia) : () -> Unit {

    override fun invoke() {
      // Video media shows a fixed coming-soon text instead of its title.
      activity.scene.showBanner(
        if (media.video) "الفيديو سيتوفر قريبًا" else media.title,
      )
    }
  }

  class MenuSheetShower(private val activity: CyberActivity) : () -> Unit {

    override fun invoke() {
      HubMenuSheet.show(activity.root, getAccountLabelFrom(activity), PaymentSheetShower(activity), SignOutAction(activity))
    }
  }

  class ComingSoonShower(private val activity: CyberActivity) : () -> Unit {

    override fun invoke() {
      showComingSoonFrom(activity)
    }
  }

  class SignOutAction(private val activity: CyberActivity) : () -> Unit {

    override fun invoke() {
      signOutFrom(activity)
    }
  }

  internal lateinit var root: FrameLayout
  internal lateinit var scene: LoginScene
  internal val api = ApiClient()
  internal val login by lazy { LoginSession(this) }
  internal val worker = Executors.newSingleThreadExecutor { Thread(it, "cyber-activity").apply { isDaemon = true } }
  internal var form: LoginScene.LoginForm? = null
  internal var session: AuthSession? = null
  /** Bumped by every confirmation run and by sign out; a result for an older value is dropped. */
  internal var requestSerial = 0
  internal val screen = ConfirmScreen()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    FirebaseApp.initializeApp(this)
    SignatureDecoder.computeSignatureDigest(this)
    LanguageManager.loadLanguage(this)
    DeviceGuard.init(this)
    LaunchDiagnostics.install(this)
    PlayServicesStatusLogger.logPlayServicesStatus(this, "start")
    root = FrameLayout(this)
    scene = LoginScene(this)
    root.addView(scene, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    setContentView(root)
    AppUpdater.bindActivity(this)
    UpdateScreen.addOverlay(this, root)
    AppUpdater.initialize(this)
    NoticeStore.setCallback { runOnUiThread { updateBell(); showNoticeBanner() } }
    showLogin()
    // A saved session is refreshed and opens the hub without typing again.
    if (SessionStore.hasSession(this)) {
      LoadingToggle(this)()
      login.onResult { result -> runOnUiThread { onAuth(result) } }
    }
  }

  override fun onResume() {
    super.onResume()
    AppUpdater.onActivityResumed(this)
    scene.motionActive = true
  }

  override fun onPause() {
    scene.motionActive = false
    super.onPause()
  }

  override fun onDestroy() {
    NoticeStore.setCallback(null)
    CancelReference(api)()
    login.close()
    super.onDestroy()
  }

  internal fun showLogin() {
    val trial = Storefront.getStorefront()
    form = scene.buildLogin(::submit, ::togglePassword, ::pasteAccount, PaymentSheetShower(this), ::tryFree) { PaymentSheetView.openSupport(this) }
      .apply { setExtraVisible(trial?.trialVisible ?: false) }
    // The free-trial button follows the storefront's flags once they arrive.
    Storefront.loadStorefrontAsync { data -> if (data != null) runOnUiThread { form?.setExtraVisible(data.trialVisible) } }
  }

  private fun submit() {
    val f = form ?: return
    val user = f.user.text.toString().trim()
    val password = f.password.text
    when {
      user.isEmpty() -> f.showFieldError(f.user, "اكتب اسم المستخدم")
      password.isEmpty() -> f.showFieldError(f.password, "اكتب كلمة المرور")
      else -> {
        f.setBusy(true)
        login.runWith(user, CharArray(password.length) { password[it] }) { result -> runOnUiThread { onAuth(result) } }
      }
    }
  }

  private fun togglePassword() {
    val f = form ?: return
    val hidden = f.password.transformationMethod != null
    f.password.transformationMethod = if (hidden) null else PasswordTransformationMethod.getInstance()
    f.password.setSelection(f.password.text.length)
    f.eye.contentDescription = LanguageManager.translate(if (hidden) "إخفاء كلمة المرور" else "إظهار كلمة المرور")
  }

  /** The clipboard holds the user name and the password, separated by white space. */
  private fun pasteAccount() {
    val f = form ?: return
    val text = getSystemService(ClipboardManager::class.java)?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString().orEmpty()
    val parts = text.trim().split(Regex("\\s+"))
    if (parts.size != 2 || parts[0].isEmpty()) {
      f.showStatus("انسخ بيانات الحساب من اللوحة أولًا", true)
      return
    }
    f.user.setText(parts[0])
    f.password.setText(parts[1])
    f.showStatus("تم لصق البيانات")
  }

  /** The trial opens only when the storefront enables it; a task, when given, comes first. */
  private fun tryFree() {
    val f = form ?: return
    val data = Storefront.getStorefront()
    if (data == null || !data.trialEnabled) {
      f.showStatus("التجارب المجانية متوقفة حاليًا.", true)
      return
    }
    val task = data.task
    if (task != null) RewardOverlay.show(root, task) { requestTrial() } else requestTrial()
  }

  private fun requestTrial() {
    val f = form ?: return
    f.setBusy(true)
    f.showStatus("جارٍ تجهيز تجربتك المجانية…")
    worker.execute {
      val result = runCatching { TrialProof.requestTrialTicket(this) }
      runOnUiThread {
        f.setBusy(false)
        result.onFailure { error ->
          val code = (error as? ApiException)?.errorCode()
          f.showStatus(code?.let { ActivationMessages.messageFor(it) } ?: "تعذر بدء التجربة الآن. حاول لاحقًا.", true)
        }.onSuccess { f.showStatus(null) }
      }
    }
  }

  internal fun onAuth(result: AuthResult?) {
    when (result) {
      is AuthResult.Verified -> confirmHost(result.session, false)
      is AuthResult.Denied -> {
        hideLoading(this)
        form?.showStatus(result.message, true)
        // A required update stops login; the update screen takes over.
        if (result.message == ActivationMessages.messageFor("app_update_required")) AppUpdater.retryIfFailed()
      }
      else -> hideLoading(this)
    }
  }

  /** Enrolls this phone for the account; the answer goes to HostApprovalHandler. */
  internal fun confirmHost(auth: AuthSession, retry: Boolean) {
    session = auth
    val code = ++requestSerial
    screen.showLoading()
    worker.execute {
      val result = runCatching { LaunchHostClient(api).enrollHost(this, auth.token) }
      runOnUiThread(HostApprovalHandler(this, auth, result, retry, screen, code, false))
    }
  }

  internal fun updateBell() {
    scene.hub?.setUnread(NoticeStore.countUnread(this))
  }

  /** While the hub is open, the first unread banner notice; pressing it opens the notice as the sheet does. */
  internal fun showNoticeBanner() {
    if (scene.hub == null) return
    NoticeStore.findUnreadNotice(this)?.let { NoticeBanner.show(root, it) { notice -> openNoticeFrom(this, notice) } }
  }

  /** The phone confirmation step, shown over the login scene. */
  inner class ConfirmScreen : Screen {
    private var panel: LinearLayout? = null

    override fun showLoading() {
      setLoading(this@CyberActivity, true)
      form?.showStatus("جارٍ التحقق من تفعيل الهاتف…")
    }

    override fun showConfirmation(request: ConfirmationTicket) {
      hideLoading(this@CyberActivity)
      val auth = session ?: return
      show("تأكيد الهاتف", request.code, "أكّد الكود في الموقع، وبعدين ارجع للتطبيق.",
        "افتح صفحة التأكيد" to {
          runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(request.getConfirmationUrl()))) }
            .onFailure { scene.showBanner("تعذر فتح المتصفح.") }
        },
        "نسخ الكود" to { if (ClipboardGuard.copySensitive(this@CyberActivity, request)) scene.showBanner("تم نسخ الكود.") },
        "متابعة" to { check(auth, request) })
    }

    override fun showExpired() {
      hideLoading(this@CyberActivity)
      val auth = session ?: return
      show("انتهى الوقت", "", "انتهت صلاحية الكود. اطلب كودًا جديدًا.", "كود جديد" to { confirmHost(auth, false) })
    }

    /** Asks the server for the ticket's state through TicketConfirmer. */
    private fun check(auth: AuthSession, request: ConfirmationTicket) {
      val code = requestSerial
      worker.execute {
        val result = runCatching { TicketConfirmer(LaunchHostClient(api), auth)(request) }
        runOnUiThread {
          if (code != requestSerial) return@runOnUiThread
          result.onSuccess { state ->
            when (state) {
              ConfirmationState.CONFIRMED, ConfirmationState.CONSUMED -> confirmHost(auth, true)
              ConfirmationState.PENDING -> scene.showBanner("بانتظار التفعيل…")
              ConfirmationState.EXPIRED -> showExpired()
              else -> showError(this@CyberActivity, ActivationMessages.messageFor("phone_confirmation_" + state.name.lowercase()) ?: "تعذر تأكيد الهاتف. سجّل الدخول مجددًا للمحاولة.")
            }
          }.onFailure { error ->
            if ((error as? ApiException)?.errorCode() == "phone_confirmation_expired") showExpired() else scene.showBanner("تعذر التحقق الآن. هنعيد المحاولة.")
          }
        }
      }
    }

    private fun show(title: String, code: String, hint: String, vararg actions: Pair<String, () -> Unit>) {
      hide()
      val box = LinearLayout(this@CyberActivity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        background = CardDrawable(resources.displayMetrics.density, CardDrawable.ShapeStyle.CARD)
        val pad = Theme.dp(context, 20)
        setPadding(pad, pad, pad, pad)
        isClickable = true
      }
      for (line in listOf(title, code, hint).filter { it.isNotEmpty() }) {
        box.addView(TextView(this@CyberActivity).apply {
          text = LanguageManager.translate(line)
          setTextColor(Theme.textColor)
          textSize = if (line == code) 28f else 16f
          gravity = Gravity.CENTER
          typeface = Theme.typeface(context, if (line == hint) 600 else 800)
        })
      }
      for ((label, action) in actions) {
        box.addView(Button(this@CyberActivity).apply {
          text = LanguageManager.translate(label)
          setOnClickListener { action() }
        })
      }
      panel = box
      root.addView(box, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply { leftMargin = Theme.dp(this@CyberActivity, 18); rightMargin = leftMargin })
    }

    fun hide() {
      panel?.let { (it.parent as? ViewGroup)?.removeView(it) }
      panel = null
    }
  }

  /** The hub's taps, each through its handler. */
  internal val hubActions = object : HubView.HubActions {
    override fun onOpen(media: HubMedia) = VideoStatusShower(this@CyberActivity, media)()
    override fun onFeatures() = FeaturesSheetShower(this@CyberActivity)()
    override fun onMenu() = MenuSheetShower(this@CyberActivity)()
    override fun onExtras() = ComingSoonShower(this@CyberActivity)()
    override fun onBell() = CheckAndShow(this@CyberActivity)()
  }

  /** The settings and account pages: the account name, sign out and the language choice. */
  internal val pages = object : AppPageActions {
    override val title: String get() = getAccountLabelFrom(this@CyberActivity)
    override fun signOut() = SignOutAction(this@CyberActivity)()
    override fun setArabic(arabic: Boolean) {
      LanguageManager.setLanguage(this@CyberActivity, arabic)
      // Scenes are built with translated texts, so the current one is built again.
      val auth = session
      if (scene.hub != null && auth != null) openHub(this@CyberActivity, auth, screen, requestSerial, false) else showLogin()
    }
  }

  /** The hub's launch panel. */
  internal fun startGame() {
    val auth = session ?: return
    if (DeviceGuard.isBlocked(this)) {
      scene.showBanner("تم حظر هذا الجهاز")
      return
    }
    if (!auth.isValidFor("game.launch")) {
      showError(this, "انتهت الجلسة؛ سجل الدخول مجددًا")
      return
    }
    scene.showBanner("جارٍ فحص اللعبة")
    val code = requestSerial
    worker.execute {
      val result = runCatching {
        EngineInitializer.initialize(this)
        // Launches left behind give their files back, and a session left open is closed, before a new one starts.
        LaunchStore.listReclaimableLaunches(this)
        SessionReceipts.closePending(this, auth.token)
        val game = GameIdentity.load(this)
        val host = HostIdentity.createIdentity(this, "com.altalin.orbit", 40030L, "82f5d628ad093c0c41438652a07c8f97c80e8e24ebb33d2bbca7aacff9eba4aa")
        val client = LaunchHostClient(api)
        // The server's signed launch is verified inside beginLaunch before anything is installed.
        val launch = client.beginLaunch(host, game, auth.token)
        SessionReceipts.saveReceipt(this, launch, auth.token)
        // The launch's download and manifest live in its own directory, leased while this process runs.
        val directory = LaunchStore.getLaunchDir(this, launch.sessionId).apply { mkdirs() }
        LaunchStore.acquireLease(directory)
        LaunchStore.writeManifest(directory, launch)
        try {
          if (ModuleInstaller.getVerifiedModule(this, launch) == null) {
            val download = File(directory, "library.part")
            val proof = host.sign("ALTALIN.host-download-possession.v4\u0000", launch.computeAdmissionDigest())
            api.downloadFile(launch, auth.token, download, proof, null) { _, _ -> }
            ModuleInstaller.installModule(this, launch, download)
          }
          client.startLaunch(launch, auth.token)
          val engine = CyberCore.get()
          if (CyberCore.getBPackageManager().getPackageInfo(GAME_PACKAGE, 0, 0) == null) {
            check(engine.installPackageAsUser(GAME_PACKAGE, 0).success)
          }
          FacebookAppSupport.prepare(this)
          check(engine.launchApk(GAME_PACKAGE, 0))
        } catch (error: Throwable) {
          // A launch that ends here closes its session with the server.
          runCatching { SessionReceipts.closeSession(this, launch, auth.token) }
          throw error
        }
      }
      runOnUiThread {
        if (code != requestSerial) return@runOnUiThread
        scene.showBanner(
          when (val error = result.exceptionOrNull()) {
            null -> "اللعبة تعمل"
            is PackageManager.NameNotFoundException -> "اللعبة غير مثبتة"
            is ApiException -> error.message ?: "تعذر الإكمال"
            else -> "تعذر فتح CYBER BALL الآن. حاول مجددًا."
          },
        )
      }
    }
  }
}

private const val GAME_PACKAGE = "com.miniclip.eightballpool"

internal fun openHub(activity: CyberActivity, auth: AuthSession, screen: Screen, requestCode: Int, skipNoticeSync: Boolean) {
  if (requestCode != activity.requestSerial || activity.isFinishing) return
  activity.screen.hide()
  activity.session = auth
  activity.form = null
  activity.scene.showHub(activity.hubActions, activity.pages) { activity.startGame() }
  activity.updateBell()
  activity.showNoticeBanner()
  if (!skipNoticeSync) NoticeSync.syncAsync(activity) { activity.updateBell() }
}

internal fun hideLoading(activity: CyberActivity) {
  setLoading(activity, false)
}

internal fun setLoading(activity: CyberActivity, loading: Boolean) {
  activity.form?.setBusy(loading)
}

internal fun showError(activity: CyberActivity, message: String) {
  val form = activity.form
  if (form != null) form.showStatus(message, true) else activity.scene.showBanner(message)
}

/** Runs the action only while requestCode is still the newest request. */
internal fun runDelayed(activity: CyberActivity, requestCode: Int, screen: Screen, action: () -> Unit) {
  if (requestCode == activity.requestSerial && !activity.isFinishing) action()
}

internal fun hasNotifications(activity: CyberActivity): Boolean = NoticeStore.loadEntries(activity).isNotEmpty()

internal fun showHubMenu(activity: CyberActivity, animate: Boolean) {
  CyberActivity.MenuSheetShower(activity)()
}

/** Marks the notice read and carries out its action. */
internal fun openNoticeFrom(activity: CyberActivity, notice: Notice) {
  NoticeStore.markRead(activity, notice.id)
  NoticeSync.queueAck(activity, notice.id, "opened")
  activity.updateBell()
  when (notice.action) {
    "open_url" -> runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(notice.url))) }
    "telegram_channel", "telegram_owner" -> PaymentSheetView.openSupport(activity)
    "launch_game" -> activity.startGame()
    "open_update" -> AppUpdater.retryIfFailed()
  }
}

/** Signs out and starts again from the login scene. */
internal fun signOutFrom(activity: CyberActivity) {
  activity.requestSerial++
  activity.login.run()
  activity.session = null
  NoticeBanner.dismiss(activity.root)
  NoticeSync.clearAsync(activity)
  activity.showLogin()
}

internal fun getAccountLabelFrom(activity: CyberActivity): String = activity.session?.userName.orEmpty()

internal fun showComingSoonFrom(activity: CyberActivity) {
  activity.scene.showBanner("قريبًا — سيتم ربط هذه الخدمة لاحقًا")
}
