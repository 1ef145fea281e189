/*
 * Performs the app's HTTP calls: JSON GET and POST requests, a raw response stream, and a verified
 * library download. Every request starts in openConnection, which sets timeouts, turns off
 * redirects and caching, adds an optional bearer token and a hardware header, and stores the
 * connection in activeConnection so cancel can disconnect it from another thread. Each response
 * then passes checkResponse, which turns any status other than 200 into an ApiException with the
 * server's error code and a message for the user. Only after that are bodies read, under size and
 * time limits.
 */
package app.core

import android.os.SystemClock
import com.altalin.neonhub.engine.DeviceGuard
import com.altalin.neonhub.engine.SignedLaunch
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import org.json.JSONException
import org.json.JSONObject

class ApiClient {
    /**
     * Volatile so that a cancel from another thread sees the latest value. Only the most recently
     * opened connection is held, so cancel reaches just that one.
     */
    @JvmField @Volatile var activeConnection: HttpURLConnection? = null
    /**
     * Disconnecting makes a blocked read or write on that connection fail, and the failure
     * surfaces as an exception in the method that owns it.
     */
    fun cancel() { activeConnection?.disconnect() }

    fun getJson(path: String): JSONObject {
        val connection = openConnection(path, "GET", token = null)
        try {
            checkResponse(connection)
            return readJson(connection)
        } finally {
            connection.disconnect()
            // The identity check clears the field only if no newer request has replaced it since,
            // so that request stays cancellable.
            if (activeConnection === connection) activeConnection = null
        }
    }

    fun postJson(path: String, body: JSONObject, token: String? = null): JSONObject {
        val connection = openConnection(path, "POST", token)
        try {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            // Bodies may be up to 100000 bytes for the two host activation paths and 16384 bytes
            // elsewhere. A larger body throws IllegalArgumentException before anything is sent.
            require(bytes.size <= if (path in setOf("/v3/host/complete", "/v3/host/challenge")) 100_000 else 16_384)
            // The body length is known in advance, so it is sent as a fixed length rather than
            // buffered by the connection.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            checkResponse(connection)
            // Image notices may return up to 300000 bytes and notices 262144; every other path is
            // capped at 65536.
            return try {
                readJson(
                    connection,
                    limit = when (path) {
                        "/v3/notices/image" -> 300_000
                        "/v3/notices" -> 256 * 1024
                        else -> 64 * 1024
                    },
                )
            } catch (error: JSONException) {
                // Activation endpoints report a non-JSON response with a fixed error.
                if (path != "/v3/host/complete" && path != "/v3/host/confirmation") throw error
                throw IllegalStateException("Invalid device activation response")
            }
        } finally {
            connection.disconnect()
            if (activeConnection === connection) activeConnection = null
        }
    }

    fun downloadFile(
        launch: SignedLaunch,
        token: String,
        file: File,
        proof: ByteArray,
        existingLibrary: File?,
        progress: (Long, Long) -> Unit,
    ) {
        // The existing library counts as cached only if verifyFile succeeds. Otherwise it is
        // deleted and cached becomes null, because the let returns null whatever delete returns. A
        // null existingLibrary also gives null.
        val cached = existingLibrary?.takeIf { library -> runCatching { launch.verifyFile(library) }.isSuccess }
            ?: existingLibrary?.delete()?.let { null }
        val connection = openConnection(launch.downloadPath, "GET", token)
        // The proof must be 8 to 80 bytes. It is checked before any request header is added.
        require(proof.size in 8..80)
        connection.setRequestProperty("X-CBX-Proof", PayloadCodec.encodeBase64Url(proof))
        connection.setRequestProperty("X-CBX-Device", launch.device)
        // This header is sent only with a verified cached copy, and the size check below accepts a
        // zero Content-Length only in that case.
        cached?.let { connection.setRequestProperty("X-CBX-Cached", launch.librarySha256) }
        try {
            checkResponse(connection)
            val served = connection.getHeaderField("Content-Length")?.toLongOrNull()
            // A missing or non-numeric Content-Length gives null and fails the check. For example,
            // with libraryBytes 5000000, only 5000000 is accepted, or 0 when a cached copy exists.
            require(served == launch.libraryBytes || served == 0L && cached != null) {
                "حجم التحميل غير مطابق"
            }
            // The whole transfer gets two minutes, on top of the per-read timeout. The deadline is
            // checked before each read.
            val deadline = SystemClock.elapsedRealtime() + 120_000L
            // An empty response means the cached library is copied instead.
            (if (served == 0L) requireNotNull(cached).inputStream() else connection.inputStream).use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    var lastProgress = 0L
                    while (true) {
                        checkDeadline(deadline)
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Stops as soon as the stream delivers more bytes than the signed size,
                        // before the extra bytes are written.
                        require(total <= launch.libraryBytes) { "تجاوز التحميل حجمه المعتمد" }
                        output.write(buffer, 0, read)
                        val now = SystemClock.elapsedRealtime()
                        // Progress is reported at most every 120 ms and always at the final byte,
                        // so the caller sees the full total.
                        if (now - lastProgress >= 120L || total == launch.libraryBytes) {
                            progress(total, launch.libraryBytes)
                            lastProgress = now
                        }
                    }
                    require(total == launch.libraryBytes) { "التحميل غير مكتمل" }
                    // Forces the bytes to disk before verifyFile reads the file back.
                    output.fd.sync()
                }
            }
            launch.verifyFile(file)
            require(file.setReadOnly()) { "تعذر تأمين ملف المكتبة" }
        } catch (error: Throwable) {
            connection.disconnect()
            if (activeConnection === connection) activeConnection = null
            file.delete()
            throw error
        }
        connection.disconnect()
        if (activeConnection === connection) activeConnection = null
    }

    /** Opens a response stream that disconnects its connection when closed. */
    fun openStream(path: String): InputStream {
        val connection = openConnection(path, "GET", token = null)
        checkResponse(connection)
        // On success this leaves activeConnection set to the connection. The caller must close the
        // returned stream to disconnect it.
        return object : FilterInputStream(connection.inputStream) {
            override fun close() {
                try {
                    super.close()
                } finally {
                    connection.disconnect()
                }
            }
        }
    }

    fun openConnection(path: String, method: String, token: String?): HttpURLConnection {
        // Refuses to start a request on an interrupted thread, throwing IllegalStateException.
        check(!Thread.currentThread().isInterrupted)
        val connection = ApiUrlBuilder.buildUrl(path).openConnection() as HttpURLConnection
        // Stored before connecting, so cancel can also interrupt the connect phase.
        activeConnection = connection
        connection.requestMethod = method
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        // With redirects off, a 3xx answer reaches checkResponse as an error.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        // Asking for identity encoding keeps the bytes read equal to Content-Length, which
        // downloadFile relies on.
        connection.setRequestProperty("Accept-Encoding", "identity")
        token?.let {
            // The token must be exactly 64 characters from letters, digits, underscore and hyphen;
            // otherwise IllegalArgumentException is thrown.
            require(it.matches(Regex("[A-Za-z0-9_-]{64}")))
            connection.setRequestProperty("Authorization", "Bearer $it")
        }
        DeviceGuard.computeDeviceId().takeIf { it.isNotEmpty() }?.let {
            connection.setRequestProperty("X-CBX-Hardware", it)
        }
        return connection
    }

    fun readJson(connection: HttpURLConnection, limit: Int = 64 * 1024): JSONObject {
        val buffer = ByteArrayOutputStream()
        connection.inputStream.use { input ->
            val chunk = ByteArray(4096)
            // A 15 second budget for the whole body, separate from readTimeout, which applies to
            // each read.
            val deadline = SystemClock.elapsedRealtime() + 15_000L
            while (true) {
                checkDeadline(deadline)
                val read = input.read(chunk)
                if (read < 0) break
                // The size is checked before writing. With the default 65536, the chunk that would
                // reach 65537 bytes throws.
                require(buffer.size() + read <= limit)
                buffer.write(chunk, 0, read)
            }
        }
        // A body that is not a JSON object throws JSONException, which postJson rewrites for the
        // activation paths.
        return JSONObject(buffer.toString("UTF-8"))
    }

    fun checkDeadline(deadline: Long) {
        // Interruption throws IllegalStateException, while a passed deadline throws
        // IllegalArgumentException.
        check(!Thread.currentThread().isInterrupted) { "أُلغيت المحاولة" }
        require(SystemClock.elapsedRealtime() < deadline) { "انتهت مهلة التحميل — حاول مجددًا" }
    }

    fun checkResponse(connection: HttpURLConnection) {
        val code = connection.responseCode
        if (code == 200) return
        // Only the first read, at most 4096 bytes, of the error body is parsed. Unparsable JSON or
        // an IO error gives null, an empty body gives "", and a JSON body without an error field
        // also gives "".
        val errorCode = runCatching {
            connection.errorStream?.use { input ->
                val buffer = ByteArray(4096)
                val count = input.read(buffer)
                if (count > 0) JSONObject(String(buffer, 0, count)).optString("error") else ""
            }
        }.getOrNull()
        // Besides the exception thrown below, a hardware_blocked code also records a blocked
        // verdict in DeviceGuard.
        if (errorCode == "hardware_blocked") DeviceGuard.applyVerdict(true, "")
        // Codes not listed here fall through to ActivationMessages.messageFor, with a null code
        // passed as "".
        val knownMessage: String? = when (errorCode) {
            "AUTH_REQUIRED" -> "انتهت الجلسة — سجل الدخول مجددًا"
            "identity_session_expired", "unauthorized" ->
                "انتهت الجلسة — سجل الدخول بنفس حسابك"
            "LOGIN_DENIED" -> "بيانات الدخول غير صحيحة أو الحساب غير متاح"
            "SCOPE_DENIED" -> "الحساب لا يملك صلاحية تشغيل اللعبة"
            "legacy_android_disabled" -> "هواتف أندرويد 11 و12 غير متاحة حاليًا"
            "device_time_used" ->
                "انتهى وقت هذا الهاتف على هذا المفتاح. تواصل مع البائع للتجديد."
            "legacy_android_patch" -> "التحديث الأمني لهاتفك قديم — حدّث الهاتف من الإعدادات ثم جرّب"
            "android_version_unsupported" ->
                "هذا الهاتف أقدم من أندرويد 11 — غير مدعوم"
            "legacy_android_review" -> "هاتفك أندرويد 11/12 — ينتظر موافقة الإدارة. تواصل مع البائع"
            "BUSY", "RATE_LIMITED" -> "طلبات كثيرة — انتظر قليلًا ثم حاول"
            "host_recovery_origin_required" ->
                "دليل تسجيل مفتاح الجهاز غير متاح — راجع الإدارة بدون مسح بيانات التطبيق"
            "host_recovery_release_mismatch" ->
                "هوية الإصدار لا تطابق شهادة مفتاح الجهاز — راجع الإدارة"
            "existing_host_required" ->
                "تعذر استكمال ربط مفتاح الجهاز — راجع الإدارة بدون تغيير حسابك"
            "hardware_blocked" -> "تم حظر هذا الجهاز"
            "license_expired" -> "انتهت مدة المفتاح"
            "LIBRARY_NOT_PROVISIONED" -> "المكتبة المتوافقة لم تُجهز على السيرفر بعد"
            "UNSUPPORTED_GAME" -> "نسخة اللعبة غير مدعومة حاليًا — لم نغيّر نسختك"
            "SESSION_ALREADY_ACTIVE" -> "توجد جلسة تشغيل نشطة — أنهِها أولًا"
            else -> null
        } ?: ActivationMessages.messageFor(errorCode ?: "")
        // If neither lookup has a message, the HTTP status code is shown in a generic one.
        val message = knownMessage ?: "تعذر إكمال الطلب بأمان ($code)"
        // The error code is "" when the body gave none.
        throw ApiException(errorCode ?: "", message)
    }
}
