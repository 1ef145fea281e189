package app.core

import com.altalin.neonhub.ui.AuthResult

/** A background sign-in job: login, refresh of a saved session, sign out, cancel and close. */
interface AsyncJob {
    fun runWith(userName: String, password: CharArray, callback: (AuthResult) -> Unit)

    fun onResult(callback: (AuthResult?) -> Unit)

    fun run()

    fun cancel()

    fun close()
}
