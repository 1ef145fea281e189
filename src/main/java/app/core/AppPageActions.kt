package app.core

/** What the hub pages report back to their host: the account name, the sign-out tap and the language choice. */
interface AppPageActions {
    val title: String
    fun signOut()
    fun setArabic(arabic: Boolean)
}
