/*
 * Holds one notice read from JSON and decides whether it is acceptable. parse reads every field
 * first, then checks all of them in a single require, so a notice that passes has a known kind and
 * action, bounded text lengths, an id and image in fixed hex form, and a url only when the action
 * is open_url. isSafeUrl does that url check. hasButton and isUrgent are computed from action,
 * button and kind each time they are read.
 */
package app.core

import java.net.URI
import org.json.JSONObject

data class Notice(
    val id: String,
    val kind: String,
    val title: String,
    val body: String,
    val action: String,
    val button: String,
    val banner: Boolean,
    val image: String,
    val issued: Long,
    val expires: Long,
    val url: String,
) {
    /**
     * A button shows only when there is text for it and the action is not open_app; button
     * "Update" with action open_app gives false.
     */
    val hasButton: Boolean
        get() = action != "open_app" && button.isNotEmpty()

    val isUrgent: Boolean
        get() = kind == "update" || kind == "important" || kind == "warning"

    /** true إذا كان للإشعار تاريخ انتهاء وقد حلّ. */
    fun isExpired(nowSec: Long = System.currentTimeMillis() / 1000): Boolean =
        expires in 1..nowSec

    companion object {
        val KINDS = setOf("info", "update", "important", "warning", "offer")
        val ACTIONS = setOf(
            "open_app", "open_update", "launch_game",
            "open_account", "telegram_channel", "telegram_owner", "open_url"
        )
        // المعرّف 32 خانة ست عشرية، والصورة تُعرّف ببصمة SHA-256 من 64 خانة.
        private val idPattern = Regex("[0-9a-f]{32}")
        private val sha256Pattern = Regex("[0-9a-f]{64}")

        /** يقرأ إشعارًا من JSON ويتحقق منه؛ يرمي IllegalArgumentException إن كان غير صالح. */
        fun parse(o: JSONObject): Notice {
            // Only version 1 with op "show" is accepted; the getX calls throw JSONException, not
            // IllegalArgumentException, when a key is missing or has the wrong type.
            require(o.getInt("v") == 1 && o.getString("op") == "show")
            val notice = Notice(
                id = o.getString("id"),
                kind = o.getString("kind"),
                title = o.getString("title"),
                body = o.getString("body"),
                action = o.getString("action"),
                button = o.getString("button"),
                banner = o.getBoolean("banner"),
                image = o.getString("image"),
                issued = o.getLong("issued"),
                expires = o.getLong("expires"),
                url = o.optString("url"),
            )
            // Length limits count UTF-16 chars. For example, a 61-char title fails here even
            // though all the other fields are valid.
            require(
                idPattern.matches(notice.id) &&
                    notice.kind in KINDS &&
                    notice.action in ACTIONS &&
                    notice.title.length in 1..60 &&
                    notice.body.length in 1..240 &&
                    notice.button.length <= 20 &&
                    (notice.image.isEmpty() || sha256Pattern.matches(notice.image)) &&
                    when (notice.action) {
                        "open_url" -> isSafeUrl(notice.url)
                        else -> notice.url.isEmpty()
                    }
            )
            return notice
        }

        fun isSafeUrl(value: String): Boolean {
            if (value.length !in 9..300 || value.any { it.code !in 33..126 }) return false
            // The URI constructor throws on bad syntax; runCatching turns that into a false
            // result.
            val uri = runCatching { URI(value) }.getOrNull() ?: return false
            return uri.scheme == "https" && !uri.host.isNullOrEmpty() && uri.userInfo == null
        }
    }
}
