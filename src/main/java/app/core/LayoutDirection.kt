package app.core

/** LanguageManager's direction and translation, in the form the account page and button call. */
object LayoutDirection {
    fun viewDirection(): Int = LanguageManager.arabicFlag
    fun isArabic(): Boolean = LanguageManager.isArabic
    fun translate(value: String?): String = LanguageManager.translate(value)
}
