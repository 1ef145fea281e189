package app.core

/**
 * Debounces a connected/disconnected signal, such as the USB state. A connection counts once when
 * it starts; a reconnection within [windowMs] of the last counted one is the same event.
 */
class ConnectionDebouncer(initiallyActive: Boolean, private val windowMs: Long = 3_000L) {
    private var active = initiallyActive
    private var lastCounted = Long.MIN_VALUE

    /** Feeds the current state at [nowMs] (elapsed time); true when this is a new, counted connection. */
    @Synchronized
    fun update(connected: Boolean, nowMs: Long): Boolean {
        val rising = connected && !active
        active = connected
        if (!rising) return false
        // A clock that went backwards counts as outside the window.
        val counted = lastCounted == Long.MIN_VALUE || nowMs < lastCounted || nowMs - lastCounted >= windowMs
        if (counted) lastCounted = nowMs
        return counted
    }

    @Synchronized
    fun isActive(): Boolean = active

    /** Forgets the state, so the next connection counts. */
    @Synchronized
    fun reset() {
        active = false
        lastCounted = Long.MIN_VALUE
    }
}
