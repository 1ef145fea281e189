/*
 * Holds shared encoding helpers: URL-safe Base64 with no padding or line breaks, SHA-256 as
 * lowercase hex for a byte array or a streamed file, and strict typed readers for JSONObject
 * fields. The two top-level marker arrays are ASCII bytes, each ending in a NUL byte.
 */
package app.core

import android.util.Base64
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.security.MessageDigest

val catalogPairMarker = "ALTALIN.catalog-pair.v4\u0000".toByteArray(Charsets.US_ASCII)
val hostLaunchMarker = "ALTALIN.host-launch.v4\u0000".toByteArray(Charsets.US_ASCII)

object PayloadCodec {

fun encodeBase64Url(value: ByteArray): String =
    Base64.encodeToString(value, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

fun decodeBase64Url(value: String): ByteArray =
    Base64.decode(value, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

fun sha256Hex(bytes: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    // "%02x" writes each byte as two lowercase hex digits, so a 32-byte digest always gives 64
    // characters.
    return digest.joinToString(separator = "") { "%02x".format(it) }
}

/** Streams the file through SHA-256; the same lowercase hex as for bytes. */
fun sha256Hex(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 16)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // A zero-length read makes no progress, so it is thrown as an error instead of being
            // retried.
            if (read == 0) throw IOException("empty read")
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString(separator = "") { "%02x".format(it) }
}

fun getSignedInt(obj: JSONObject, name: String): Int {
    val value = getSignedLong(obj, name)
    // Rejects values outside 32-bit range with IllegalArgumentException; for example, 3000000000
    // fails here.
    require(value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong())
    return value.toInt()
}

fun getSignedLong(obj: JSONObject, name: String): Long {
    val value = obj.get(name)
    // Only Int or Long values pass. A Double such as 1.0 or a numeric string such as "5" is
    // rejected, and a missing key throws from obj.get.
    require(value is Int || value is Long) { "Invalid signed integer: $name" }
    return (value as Number).toLong()
}

fun getSignedText(obj: JSONObject, name: String): String {
    val value = obj.get(name)
    require(value is String) { "Invalid signed text: $name" }
    return value
}
}
