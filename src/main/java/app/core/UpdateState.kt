package app.core

/** The app update's phase, as AppUpdater publishes it and UpdateScreen renders it. */
sealed class UpdateState {
    /** No update known; the update screen stays hidden. */
    object Idle : UpdateState()

    /** A check is running; the update screen stays hidden. */
    object Checking : UpdateState()

    /** [done] of [total] bytes downloaded. */
    data class Downloading(val done: Long, val total: Long) : UpdateState()

    /** [update] is downloaded and verified, waiting to be installed. */
    data class Ready(val update: HostUpdate) : UpdateState()

    /** Handed to the system installer. */
    object Complete : UpdateState()

    data class Failed(val message: String) : UpdateState()
}
