package app.core

import com.altalin.neonhub.engine.ConfirmationTicket

/** The surface that shows the phone confirmation step between login and the hub. */
interface Screen {
    fun showLoading()
    fun showConfirmation(request: ConfirmationTicket)
    fun showExpired()
}
