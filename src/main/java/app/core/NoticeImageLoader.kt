package app.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.altalin.neonhub.engine.SessionStore
import org.json.JSONObject

/** Fetches a notice image by its SHA-256; bytes that do not match the hash are not shown. */
object NoticeImageLoader {

    fun loadNoticeImage(context: Context, hash: String): Bitmap? = runCatching {
        val session = SessionStore.loadSession(context) ?: return null
        val response = ApiClient().postJson("/v3/notices/image", JSONObject().put("image", hash), session.token)
        val bytes = Base64.decode(response.getString("data"), Base64.DEFAULT)
        if (PayloadCodec.sha256Hex(bytes) != hash) return null
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()
}
