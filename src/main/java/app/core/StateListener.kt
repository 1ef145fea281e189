package app.core

/** What the hub pages report back to their host: the account name, the sign-out tap and the language choice. */
interface StateListener {
    val title: String
    fun start()
    fun setActive(arabic: Boolean)
}

typealias AppPageActions = StateListener
