package app.core

/** The identity of a game release: one SHA-256 over its version, signer and set of APKs. */
object FingerprintCodec {
    private const val DOMAIN = "ALTALIN.apk-set.v1\u0000"
    private val hex64 = Regex("[0-9a-f]{64}")
    private val apkName = Regex("[A-Za-z0-9._-]{1,128}")

    data class ApkEntry(val name: String, val size: Long, val sha256: String)

    /**
     * Lowercase hex SHA-256 of the UTF-8 text: the domain, then newline-terminated version name,
     * version code, signer digest and APK count, then each APK's name, size and digest, APKs sorted
     * by name. Throws on an empty set, repeated names, or fields that could break the lines.
     */
    fun computeIdentity(
        versionName: String,
        versionCode: Long,
        signerSha256: String,
        parts: List<ApkEntry>,
    ): String {
        require(versionName.isNotEmpty() && '\n' !in versionName && hex64.matches(signerSha256))
        require(parts.isNotEmpty() && parts.map { it.name }.toSet().size == parts.size)
        require(parts.all { apkName.matches(it.name) && it.size > 0 && hex64.matches(it.sha256) })
        val text = buildString {
            append(DOMAIN)
            append(versionName).append('\n')
            append(versionCode).append('\n')
            append(signerSha256).append('\n')
            append(parts.size).append('\n')
            for (part in parts.sortedBy { it.name }) {
                append(part.name).append('\n').append(part.size).append('\n').append(part.sha256).append('\n')
            }
        }
        return PayloadCodec.sha256Hex(text.toByteArray(Charsets.UTF_8))
    }
}
