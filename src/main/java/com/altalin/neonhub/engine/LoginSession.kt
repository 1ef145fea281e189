/*
 * Runs login and session-status requests on one background daemon thread and reports an AuthResult
 * through a callback. Each new request first calls cancel(), which bumps requestCounter. A worker
 * captures the counter value at submit time and invokes its callback only if that value is still
 * current, so results from superseded requests are dropped. Login and status follow the same path:
 * check the host version, apply server state, then map licence or device-time expiry to Denied or
 * build a Verified session. run() wipes local state and sends a best-effort logout. close() shuts
 * the executor down, so no further requests can be submitted after it.
 */
package com.altalin.neonhub.engine

import android.content.Context
import android.os.SystemClock
import app.core.ActivationMessages
import app.core.ApiClient
import app.core.ApiException
import app.core.ApiUrlBuilder
import app.core.AsyncJob
import app.core.AuthSession
import app.core.CooldownTimer
import app.core.LicenseResponseHandler
import app.core.OfferInfo
import app.core.SessionExpiry
import com.altalin.neonhub.ui.AuthResult
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

class LoginSession(
    private val context: Context
) : AsyncJob {
    class UpdateRequiredException : IllegalStateException()

    /**
     * A single thread serialises login, status and logout work in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor(::newLoginThread)
    private var pendingLogin: Future<*>? = null
    private val requestCounter = AtomicInteger()
    private val api = ApiClient()

    override fun runWith(
        userName: String,
        password: CharArray,
        callback: (AuthResult) -> Unit
    ) {
        cancel()
        // Read after cancel() has incremented the counter, so this id is the current one.
        val requestId = requestCounter.get()
        val body = JSONObject()
            .put("username", userName)
            .put("password", String(password))
        // Zeroes the caller's array; the password text still sits in body until performLogin's
        // finally removes it.
        password.fill('\u0000')
        pendingLogin = executor.submit {
            performLogin(body, userName, requestId, callback)
        }
    }

    override fun onResult(callback: (AuthResult?) -> Unit) {
        cancel()
        val requestId = requestCounter.get()
        pendingLogin = executor.submit {
            refreshStatus(requestId, callback)
        }
    }

    override fun run() {
        // Loaded before clearing so the token is still available for the logout call.
        val saved = SessionStore.loadSession(context)
        SessionStore.clearSession(context)
        CooldownTimer.clear()
        OfferInfo.clear()
        if (saved != null) {
            // Not stored in pendingLogin and uses its own ApiClient, so cancel() neither cancels
            // nor aborts this logout; runCatching swallows any failure.
            executor.submit {
                runCatching {
                    ApiClient().postJson("/v3/account/logout", JSONObject(), saved.token)
                }
            }
        }
    }

    override fun cancel() {
        // Invalidates the id held by any in-flight worker, so its callback is skipped.
        requestCounter.incrementAndGet()
        api.cancel()
        pendingLogin?.cancel(true)
        pendingLogin = null
    }

    override fun close() {
        cancel()
        // Interrupts the running task; queued tasks, including a pending logout, are not run.
        executor.shutdownNow()
    }

    private fun newLoginThread(runnable: Runnable): Thread {
        return Thread(runnable, "engine-login").apply { isDaemon = true }
    }

    /**
     * Yields null when no session is stored or the server rejects the token, Denied for expiry or
     * update cases, otherwise Verified.
     */
    private fun refreshStatus(
        requestId: Int,
        callback: (AuthResult?) -> Unit
    ) {
        val result = try {
            val saved = SessionStore.loadSession(context)
            if (saved == null) {
                null
            } else try {
                EngineInitializer.initialize(context.applicationContext)
                val response = api.postJson("/v3/account/status", JSONObject(), saved.token)
                checkHostVersion(response)
                val expiry = response.getLong("expires")
                // Falls back to device time in seconds. Remaining time is taken from the server's
                // own clock: an expiry 3600 s after serverTime gives elapsedRealtime + 3,600,000
                // ms.
                val serverTime = response.optLong("serverTime", System.currentTimeMillis() / 1000)
                applyServerState(response, saved.token)
                when {
                    // run() clears the session and queues a logout, which this thread runs after
                    // the current task finishes.
                    isLicenseExpired(response) -> {
                        run()
                        AuthResult.Denied("انتهت مدة المفتاح. تواصل مع البائع للتجديد.")
                    }
                    response.optBoolean("deviceTimeUsed") -> {
                        run()
                        AuthResult.Denied("انتهى وقت هذا الهاتف على هذا المفتاح. تواصل مع البائع للتجديد.")
                    }
                    else -> AuthResult.Verified(
                        AuthSession.create(
                            userName = saved.userName,
                            expiresAt = expiry * 1000,
                            elapsedExpiresAt = SystemClock.elapsedRealtime() + (expiry - serverTime) * 1000,
                            scopes = setOf("hub.open", "game.launch"),
                            token = saved.token
                        )
                    )
                }
            } catch (error: ApiException) {
                // Only these two codes discard the stored session; any other ApiException is
                // rethrown to the outer catch and reaches the offline path.
                if (error.errorCode() == "unauthorized" || error.errorCode() == "identity_session_expired") {
                    SessionStore.clearSession(context)
                    CooldownTimer.clear()
                    null
                } else {
                    throw error
                }
            }
        } catch (error: UpdateRequiredException) {
            // Caught before the generic handler, so an update requirement is reported rather than
            // falling back offline.
            AuthResult.Denied(requireNotNull(ActivationMessages.messageFor("app_update_required")))
        } catch (_: Exception) {
            // Offline fallback: keep the stored session usable for one more day
            SessionStore.loadSession(context)?.let { saved ->
                val expiry = System.currentTimeMillis() + 24 * 60 * 60 * 1000L
                // Any other exception, including JSON or network errors, grants 24 h from now on
                // both clocks, provided a session can still be loaded.
                AuthResult.Verified(
                    AuthSession.create(
                        userName = saved.userName,
                        expiresAt = expiry,
                        elapsedExpiresAt = SystemClock.elapsedRealtime() + 24 * 60 * 60 * 1000L,
                        scopes = setOf("hub.open", "game.launch"),
                        token = saved.token
                    )
                )
            }
        }
        // Drops the result if cancel() or a newer request ran meanwhile.
        if (requestId == requestCounter.get()) callback(result)
    }

    private fun performLogin(
        body: JSONObject,
        userName: String,
        requestId: Int,
        callback: (AuthResult) -> Unit
    ) {
        val result = try {
            EngineInitializer.initialize(context.applicationContext)
            ApiUrlBuilder.baseUrl
            // Captured before the request and passed with the post-response elapsed time to
            // SessionExpiry.computeSessionExpiry.
            val startedAt = SystemClock.elapsedRealtime()
            val response = api.postJson("/v3/account/login", body)
            checkHostVersion(response)
            val token = response.getString("accessToken")
            val issued = response.getLong("issued")
            val expiry = response.getLong("expires")
            val returnedName = response.getString("username")
            // A failure here, or a missing field in any getX call, throws and ends in the generic
            // login denial. The returned name must equal the lowercased input, the token must be
            // 64 URL-safe characters, identityOnly must be true and runtimeReady false.
            require(
                returnedName == userName.lowercase() &&
                    Regex("[A-Za-z0-9_-]{64}").matches(token) &&
                    response.getBoolean("identityOnly") &&
                    !response.getBoolean("runtimeReady")
            ) {
                "تعذر التحقق من هوية جلسة الدخول"
            }
            val expiresElapsed = SessionExpiry.computeSessionExpiry(
                issued,
                expiry,
                System.currentTimeMillis(),
                startedAt,
                SystemClock.elapsedRealtime()
            )
            // Saved before the licence checks, so a Denied outcome below relies on run() to delete
            // it again.
            SessionStore.saveSession(
                context,
                SessionStore.Saved(returnedName, token)
            )
            applyServerState(response, token)
            when {
                isLicenseExpired(response) -> {
                    run()
                    AuthResult.Denied("انتهت مدة المفتاح. تواصل مع البائع للتجديد.")
                }
                response.optBoolean("deviceTimeUsed") -> {
                    run()
                    AuthResult.Denied("انتهى وقت هذا الهاتف على هذا المفتاح. تواصل مع البائع للتجديد.")
                }
                else -> AuthResult.Verified(
                    AuthSession.create(
                        returnedName,
                        expiry * 1000,
                        expiresElapsed,
                        setOf("hub.open", "game.launch"),
                        token
                    )
                )
            }
        } catch (error: UpdateRequiredException) {
            AuthResult.Denied(requireNotNull(ActivationMessages.messageFor("app_update_required")))
        } catch (_: Exception) {
            AuthResult.Denied("تعذر تسجيل الدخول. راجع بياناتك وحاول مجددًا.")
        } finally {
            // Runs on success and failure alike, so the password does not stay in body.
            body.remove("password")
        }
        if (requestId == requestCounter.get()) callback(result)
    }

    private fun applyServerState(response: JSONObject, token: String) {
        LicenseResponseHandler.handleLicenseResponse(response)
        OfferInfo.applyResponse(response)
        if (response.has("deviceBlocked")) {
            // The device verdict is applied only when the response includes it.
            DeviceGuard.applyVerdict(response.getBoolean("deviceBlocked"), token)
        }
    }

    private fun isLicenseExpired(response: JSONObject): Boolean {
        // optLong yields 0 when a key is missing. Without licenseExpires, or without serverTime,
        // the licence never counts as expired, and the comparison uses server time only.
        val end = response.optLong("licenseExpires")
        return end > 0 && response.optLong("serverTime") >= end
    }

    private fun checkHostVersion(response: JSONObject) {
        // A missing version defaults to 40030 and passes; only a strictly greater value demands an
        // update.
        if (response.optLong("hostActivationVersion", 40030) > 40030) {
            throw UpdateRequiredException()
        }
    }
}
