/*
 * Parses a device-approval JSON response into one of two states: approved for the given host, or a
 * pending confirmation carrying a parsed ticket.
 */
package com.altalin.neonhub.engine

import org.json.JSONObject

sealed interface ApprovalState {
    class ApprovedState(val host: HostIdentity) : ApprovalState

    class ConfirmationState(val request: ConfirmationTicket) : ApprovalState

    companion object {
        fun parse(response: JSONObject, host: HostIdentity, device: String): ApprovalState = when (response.opt("status")) {
            "approved" -> {
                // The response's device must equal the caller's; a missing or different value
                // throws IllegalArgumentException rather than approving.
                require(response.opt("device") == device) { "Device approval mismatch" }
                ApprovedState(host)
            }
            "confirmation_required" -> ConfirmationState(ConfirmationTicket.parse(response))
            else -> error("Unexpected device approval state")
        }
    }
}
