/*
 * Parses a server's confirmation request into a validated ticket, builds a confirmation link from
 * it, and checks later status responses against it. The private constructor makes parse the only
 * way to get an instance. parse rejects the response unless every field matches its fixed pattern
 * or value. It then turns the expiry into a deadline on the monotonic clock. parseStatus accepts a
 * status only when it carries the same expiry epoch that parse stored, and getRemainingMillis
 * counts down to the stored deadline.
 */
package com.altalin.neonhub.engine

import android.os.SystemClock
import app.core.ConfirmationState
import org.json.JSONObject

class ConfirmationTicket private constructor(
    val requestId: String,
    val code: String,
    private val ticket: String,
    private val expiresEpoch: Long,
    private val expiresElapsed: Long
) {
    companion object {
        private val ID_PATTERN = Regex("[0-9a-f]{32}")
        private val TICKET_PATTERN = Regex("[0-9a-f]{64}")
        private val CODE_PATTERN = Regex("[23456789ABCDEFGHJKMNPQRSTUVWXYZ]{8}")

        fun parse(response: JSONObject): ConfirmationTicket {
            val req = response.optJSONObject("confirmation")
                ?: throw IllegalArgumentException("Confirmation required without a request")
            // A missing or non-string value becomes empty, so the fixed-length pattern check below
            // rejects it.
            val requestId = req.opt("id") as? String ?: ""
            val code = req.opt("code") as? String ?: ""
            val ticket = req.opt("ticket") as? String ?: ""
            val expiresAt = req.opt("expires")
            if (!ID_PATTERN.matches(requestId) ||
                !CODE_PATTERN.matches(code) ||
                !TICKET_PATTERN.matches(ticket) ||
                req.opt("url") != "https://confirm.example/confirm" ||
                req.opt("ttl") != 90 ||
                (expiresAt !is Long && expiresAt !is Int)
            ) {
                throw IllegalArgumentException("Invalid confirmation request")
            }
            val epoch = (expiresAt as Number).toLong()
            // The upper bound keeps epoch * 1000 within Long range: the largest accepted epoch,
            // 9223372036854775, times 1000 is still below Long.MAX_VALUE.
            if (epoch !in 1L until 9223372036854776L) {
                throw IllegalArgumentException("Invalid confirmation expiry")
            }
            // Clamped to 0..90 s: an expiry 30 s ahead gives 30000, one already past gives 0, and
            // one 5 min ahead gives 90000.
            val ttlMillis = ((epoch * 1000) - System.currentTimeMillis()).coerceIn(0L, 90_000L)
            return ConfirmationTicket(
                requestId,
                code,
                ticket,
                epoch,
                android.os.SystemClock.elapsedRealtime() + ttlMillis
            )
        }
    }

    fun getConfirmationUrl(): String = "https://confirm.example/confirm#r=$requestId&c=$code&k=$ticket"

    fun parseStatus(response: JSONObject): ConfirmationState {
        val expiry = response.opt("expires")
        // Ties the status to this ticket; any other expiry value, or a non-integer one, throws
        // instead of mapping the status.
        if ((expiry !is Int && expiry !is Long) || (expiry as Number).toLong() != expiresEpoch) {
            throw IllegalArgumentException("Confirmation expiry mismatch")
        }
        return when (response.opt("status")) {
            "pending" -> ConfirmationState.PENDING
            "confirmed" -> ConfirmationState.CONFIRMED
            "expired" -> ConfirmationState.EXPIRED
            "locked" -> ConfirmationState.LOCKED
            "rejected" -> ConfirmationState.REJECTED
            "consumed" -> ConfirmationState.CONSUMED
            "replaced" -> ConfirmationState.REPLACED
            else -> error("Unexpected confirmation state")
        }
    }

    /**
     * Uses elapsedRealtime, so changes to the wall clock after parsing do not stretch or shorten
     * the countdown; never negative.
     */
    fun getRemainingMillis(): Long = (expiresElapsed - android.os.SystemClock.elapsedRealtime()).coerceAtLeast(0L)
}
