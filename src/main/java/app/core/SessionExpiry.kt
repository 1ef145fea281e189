package app.core

/** Works out the elapsedRealtime deadline of a login session from the server's issued/expires. */
object SessionExpiry {
    /**
     * [issued] and [expires] are Unix seconds from the server; [startedElapsed] is elapsedRealtime
     * before the request. The lifetime is counted from the request start and also capped by the
     * wall-clock deadline, so the earlier of the two applies.
     */
    fun computeSessionExpiry(issued: Long, expires: Long, nowMillis: Long, startedElapsed: Long, nowElapsed: Long): Long {
        require(expires > issued && nowElapsed >= startedElapsed) { "وقت الجلسة غير صالح؛ تأكد من ضبط وقت الهاتف تلقائيًا" }
        return minOf(startedElapsed + (expires - issued) * 1000, nowElapsed + (expires * 1000 - nowMillis))
    }
}
