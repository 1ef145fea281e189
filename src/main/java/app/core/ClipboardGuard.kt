/*
 * Puts a ConfirmationTicket's code on the system clipboard marked as sensitive and schedules its
 * removal when the ticket's remaining time runs out. copySensitive records the manager, a random
 * label and a deadline in shared object state. clearClipboard then runs on the main looper, clears
 * the clipboard only if the current clip still carries that label, and resets the state. A new
 * copy cancels any pending clear and replaces the state.
 */
package app.core

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.os.SystemClock
import com.altalin.neonhub.engine.ConfirmationTicket
import java.util.UUID

object ClipboardGuard {
    private val handler = Handler(Looper.getMainLooper())
    private var clipboardManager: ClipboardManager? = null
    private var clipLabel: String? = null
    /**
     * This deadline uses the elapsedRealtime clock and is compared again when the clear runs.
     */
    private var clearAtElapsed = 0L
    private val clearRunnable = Runnable { clearClipboard() }

    fun copySensitive(context: Context, request: ConfirmationTicket): Boolean {
        val manager = context.applicationContext.getSystemService(ClipboardManager::class.java) ?: return false
        val timeout = request.getRemainingMillis()
        if (timeout <= 0L) return false
        // The random label identifies this clip later, when deciding whether it is still on the
        // clipboard.
        val label = UUID.randomUUID().toString()
        val clip = ClipData.newPlainText(label, request.code)
        // EXTRA_IS_SENSITIVE asks the system to hide the clip's content in clipboard previews.
        clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        return try {
            manager.setPrimaryClip(clip)
            // State is recorded only after setPrimaryClip succeeds. If it throws, false is
            // returned and the earlier state is left untouched.
            clipboardManager = manager
            clipLabel = label
            clearAtElapsed = SystemClock.elapsedRealtime() + timeout
            // Any earlier pending clear is cancelled so only the newest timer stays scheduled.
            handler.removeCallbacks(clearRunnable)
            handler.postDelayed(clearRunnable, timeout)
            true
        } catch (_: Throwable) {
            false
        }
    }

    // Clears the clipboard only if it still holds the clip this object placed there.
    private fun clearClipboard() {
        val manager = clipboardManager ?: return
        // An early run does nothing.
        if (SystemClock.elapsedRealtime() < clearAtElapsed) return
        val description = try { manager.primaryClipDescription } catch (_: Throwable) { null } ?: return
        // If another clip has replaced this one, the labels differ and the clipboard is left
        // alone, but the tracked state is still reset.
        if (description.label?.toString() == clipLabel) {
            try { manager.clearPrimaryClip() } catch (_: Throwable) { return }
        }
        clipboardManager = null
        clipLabel = null
    }
}
