/*
 * Stores a receipt for a launch session so that its server-side close can be resent if the close
 * request did not complete. closeSession commits the receipt, posts the close, and then removes
 * the receipt. If the post throws, the receipt stays for a later closePending call with the same
 * token. Only one receipt is kept under a single key, so each save overwrites the previous one.
 */
package app.core

import android.content.Context
import android.content.SharedPreferences
import com.altalin.neonhub.engine.SignedLaunch
import org.json.JSONObject

object SessionReceipts {
    /**
     * Every method reads and writes the single "receipt" entry in this private file.
     */
    private fun prefs(context: Context) = context.getSharedPreferences("engine-pending-close-store-v4", Context.MODE_PRIVATE)

    // Retries a close that was stored but never confirmed; the receipt is dropped once it is handled or stale.
    @Synchronized
    fun closePending(context: Context, token: String) {
        val receipt = prefs(context).getString("receipt", null) ?: return
        val record = JSONObject(receipt)
        val sessionId = record.getString("sessionId")
        // The id must be 32 lowercase hex characters before it goes into the URL path; otherwise
        // this throws.
        require(sessionId.matches(Regex("[a-f0-9]{32}")))
        // An expired receipt, or one saved under a different token, is discarded without sending
        // any request.
        if (record.getLong("expires") <= System.currentTimeMillis() / 1000 ||
            record.getString("authFingerprint") != fingerprint(token)) {
            clearReceipt(context, sessionId)
            return
        }
        // Only ApiException is swallowed, so a server rejection still clears the receipt, while
        // any other exception leaves it stored.
        try {
            ApiClient().postJson("/v4/launch/$sessionId/close", JSONObject().put("device", record.getString("device")), token)
        } catch (_: ApiException) {
        }
        clearReceipt(context, sessionId)
    }

    /**
     * Only a SHA-256 hex digest of the token is persisted, never the token itself.
     */
    private fun fingerprint(token: String): String = PayloadCodec.sha256Hex(token.toByteArray(Charsets.UTF_8))

    @Synchronized
    fun saveReceipt(context: Context, launch: SignedLaunch, token: String) {
        val receipt = JSONObject()
            .put("sessionId", launch.sessionId)
            .put("expires", launch.sessionExpires)
            .put("authFingerprint", fingerprint(token))
            .put("device", launch.device)
        // commit writes synchronously, so the receipt is on disk before the close request is sent.
        // A failed write throws.
        if (!prefs(context).edit().putString("receipt", receipt.toString()).commit()) throw IllegalStateException("تعذر حفظ سجل إغلاق الجلسة")
    }

    @Synchronized
    private fun clearReceipt(context: Context, sessionId: String) {
        val current = prefs(context).getString("receipt", null) ?: return
        // The receipt is removed only if it still belongs to this session. A newer receipt for
        // another session is kept.
        if (JSONObject(current).getString("sessionId") == sessionId && !prefs(context).edit().remove("receipt").commit()) {
            throw IllegalStateException("Check failed.")
        }
    }

    fun closeSession(context: Context, launch: SignedLaunch, token: String) {
        saveReceipt(context, launch, token)
        // If this throws, clearReceipt is skipped and the saved receipt is left for closePending.
        ApiClient().postJson("/v4/launch/${launch.sessionId}/close", JSONObject().put("device", launch.device), token)
        clearReceipt(context, launch.sessionId)
    }
}
