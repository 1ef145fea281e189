/*
 * AuthResult is a closed set of verification outcomes: idle, verified with a session, or denied
 * with a message.
 */
package com.altalin.neonhub.ui

import app.core.AuthSession

/** نتيجة التحقق. */
sealed class AuthResult {
    object Idle : AuthResult()
    data class Verified(val session: AuthSession) : AuthResult()
    data class Denied(val message: String) : AuthResult()
}
