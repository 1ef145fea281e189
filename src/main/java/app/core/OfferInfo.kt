package app.core

import org.json.JSONObject

/**
 * Offer details from the last response, held in process memory only.
 * Values are capped in length when applied.
 */
object OfferInfo {
    @Volatile
    var activator: String = ""

    @Volatile
    var price: String = ""

    @Volatile
    var category: String = ""

    /** Resets all fields to empty. */
    fun clear() {
        activator = ""
        price = ""
        category = ""
    }

    /** Copies the fields present in [response], truncated in length. */
    fun applyResponse(response: JSONObject) {
        // Absent keys keep their previous value. Each field is volatile on its own, so a reader
        // may see fields from different responses.
        if (response.has("activator")) {
            activator = response.optString("activator").take(80)
        }
        if (response.has("price")) {
            price = response.optString("price").take(40)
        }
        if (response.has("category")) {
            category = response.optString("category").take(24)
        }
    }
}
