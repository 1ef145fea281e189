package com.altalin.neonhub.ui

import app.core.ActivationMessages
import app.core.ApiClient
import app.core.ApiException
import app.core.AuthSession
import app.core.ConfirmationState
import app.core.HubMedia
import app.core.NoticeData
import app.core.Screen
import com.altalin.neonhub.engine.ApprovalState
import com.altalin.neonhub.engine.ConfirmationTicket
import com.altalin.neonhub.engine.DeviceGuard
import com.altalin.neonhub.engine.LaunchHostClient

class CyberActivity {

  class AuthResultHandler(private val activity: CyberActivity, private val auth: AuthSession, private val result: Result<ApprovalState>, private val retry: Boolean, private val screen: Screen, private val requestCode: Int, private val flag: Boolean) : () -> Unit {

    class DelayedRetry(private val activity: CyberActivity, private val auth: AuthSession, private val screen: Screen, private val requestCode: Int, private val flag: Boolean) : () -> Unit {

      override fun invoke() {
        openHub(activity, auth, screen, requestCode, flag)
      }
    }

    override fun invoke() {
      // Loading is hidden before the checks below, so it is cleared even when they return early.
      hideLoading(activity)
      if (activity.isFinishing || DeviceGuard.instance.isBlocked(activity)) return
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
            getRoot(activity).postDelayed({ runDelayed(activity, requestCode, screen, DelayedRetry(activity, auth, screen, requestCode, flag)) }, 320)
          } else {
            openHub(activity, auth, screen, requestCode, flag)
          }
        } else if (state is ApprovalState.ConfirmationState) {
          // A pending confirmation is shown as an error on the screen rather than opening the hub.
          screen.showError(state.request)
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

  class SceneMapper(private val client: LaunchHostClient, private val auth: AuthSession) : (ConfirmationTicket) -> ConfirmationState {

    /**
     * The ticket is confirmed with the current session token.
     */
    fun toScene(ticket: ConfirmationTicket): ConfirmationState = client.confirmHost(ticket, auth.token)

    override fun invoke(p1: ConfirmationTicket): ConfirmationState = toScene(p1)
  }

  class OverlayShower(private val activity: CyberActivity) : () -> Unit {

    override fun invoke() {
      PaymentSheetView.helper.show(getRoot(activity))
    }
  }

  class CancelReference(private val receiver: ApiClient) : () -> Unit {

    fun cancel2() = receiver.cancel()

    override fun invoke() = cancel2()
  }

  class LoadingToggle(private val activity: CyberActivity) : () -> Unit {

    override fun invoke() {
      setLoading(activity, true)
    }
  }

  class CheckAndShow(private val activity: CyberActivity) : () -> Unit {

    class ResultConsumer(private val activity: CyberActivity) : (NoticeData) -> Unit {

      fun handleResult(notice: NoticeData) {
        openNoticeFrom(activity, notice)
      }

      override fun invoke(p1: NoticeData) = handleResult(p1)
    }

    /**
     * With notices present the player opens and a picked notice is opened; otherwise the hub menu
     * is shown.
     */
    override fun invoke() {
      if (hasNotifications(activity)) {
        LaunchRequest.player.show(getRoot(activity), ResultConsumer(activity))
      } else {
        showHubMenu(activity, true)
      }
    }
  }

  class EmptyStateShower(private val activity: CyberActivity) : () -> Unit {

    override fun invoke() {
      EmptyStateRegistry.emptyState.show(getRoot(activity))
    }
  }

  class VideoStatusShower(private val activity: CyberActivity, private val media: HubMedia) : () -> Unit {

    override fun invoke() {
      // Video media shows a fixed coming-soon text instead of its title.
      getScene(activity).showBanner(
        if (media.video) "الفيديو سيتوفر قريبًا" else media.title,
      )
    }
  }

  class DialogShower(private val activity: CyberActivity) : () -> Unit {

    class OverlayHider(private val activity: CyberActivity) : () -> Unit {

      override fun invoke() {
        PaymentSheetView.helper.show(getRoot(activity))
      }
    }

    class RetryAction(private val activity: CyberActivity) : () -> Unit {

      override fun invoke() {
        startGameFrom(activity)
      }
    }

    override fun invoke() {
      Dialogs.loadingDialog.show(getRoot(activity), getAccountLabelFrom(activity), OverlayHider(activity), RetryAction(activity))
    }
  }

  class DismissAction(private val activity: CyberActivity) : () -> Unit {

    override fun invoke() {
      showComingSoonFrom(activity)
    }
  }

  class RetryTrigger(private val activity: CyberActivity) : () -> Unit {

    override fun invoke() {
      startGameFrom(activity)
    }
  }
}
