package app.core

object NullGuard {
    /** Throws a NullPointerException when [value] is null. */
    fun check(value: Any?) {
        if (value == null) throw NullPointerException()
    }
}
