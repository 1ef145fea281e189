package app.core

import android.os.SystemClock

/**
 * Time left on the licence, set from the server's licenseExpires and serverTime (Unix seconds)
 * and counted down on elapsedRealtime, so changing the device clock does not move it.
 * remainingMillis() is null when no expiry is known; zero or less means expired.
 */
object CooldownTimer {
    /** Milliseconds left at start, and the elapsedRealtime of the start. */
    @Volatile
    private var started: Pair<Long, Long>? = null

    fun start(licenseExpires: Long, serverTime: Long) {
        started = (licenseExpires - serverTime) * 1000 to SystemClock.elapsedRealtime()
    }

    /** The licence has no expiry. */
    fun finish() {
        started = null
    }

    /** Forgets the licence time, as on sign out. */
    fun clear() {
        started = null
    }

    fun remainingMillis(): Long? {
        val (remaining, at) = started ?: return null
        return remaining - (SystemClock.elapsedRealtime() - at)
    }
}
