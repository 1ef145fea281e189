/*
 * Maps a license response onto CooldownTimer.
 */
package app.core

import org.json.JSONObject

object LicenseResponseHandler {
    fun handleLicenseResponse(response: JSONObject) {
        // A response without this key leaves the timer untouched.
        if (!response.has("licenseExpires")) return

        // The timer finishes only when licenseExpires is explicitly null, serverTime is present
        // and deviceBlocked is not true. A response of {"licenseExpires": null} alone starts the
        // timer with 0 and 0.
        if (!response.isNull("licenseExpires") || !response.has("serverTime") ||
            response.optBoolean("deviceBlocked")
        ) {
            CooldownTimer.start(
                response.optLong("licenseExpires"),
                response.optLong("serverTime")
            )
        } else {
            CooldownTimer.finish()
        }
    }
}
