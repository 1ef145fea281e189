/*
 * Stores a user's token with two expiry deadlines and a scope set, built only through create.
 */
package app.core

import android.os.SystemClock

class AuthSession private constructor(
    val userName: String,
    private val expiresAt: Long,
    private val elapsedExpiresAt: Long,
    private val scopes: Set<String>,
    val token: String,
) {
    /**
     * Both the wall-clock and the elapsedRealtime deadline must lie ahead, so moving the device
     * clock back alone cannot extend a session.
     */
    fun isValidFor(scope: String): Boolean =
        System.currentTimeMillis() < expiresAt &&
            SystemClock.elapsedRealtime() < elapsedExpiresAt &&
            scope in scopes

    companion object {
        fun create(
            userName: String,
            expiresAt: Long,
            elapsedExpiresAt: Long,
            scopes: Set<String>,
            token: String,
        ): AuthSession = AuthSession(userName, expiresAt, elapsedExpiresAt, scopes, token)
    }
}
