/*
 * Decodes hex-encoded strings with a key taken from the app's own signing certificate.
 * computeSignatureDigest must run first. Until it has run, or when the package lacks exactly one
 * signer, reveal returns "" for every input. reveal XORs the bytes with a keystream of SHA-256
 * blocks and returns the text after a fixed prefix only when that prefix is present, so a
 * different digest also yields "".
 */
package app.core

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest

object SignatureDecoder {

    // --- runtime-installed signature digest ---

    @Volatile
    private var signatureDigest: ByteArray? = null

    // --- the resolved return values ---

    val firstKey: String
        get() = reveal("5a9992c4741f515a00deaa8bf25755")

    /**
     * Each getter decodes again on every access; no result is cached.
     */
    val secondKey: String
        get() = reveal("5a9992c45f32676f21bbc7e5ca3500a1b37de8eb201ceeb6d0bb92f0")

    val thirdKey: String
        get() = reveal("5a9992c45f32676f21bbc7e5dd7915e9fd4ed8870721de98f698f0a7e928e6aa71")

    val fourthKey: String
        get() = reveal("5a9992c477056a7d37f3aaabd27722b3f25bc3")

    val fifthKey: String
        get() = reveal("5a9992c45f32676f21bbc7e5ca3500a1b37dc8cb003cf395fd9b91bfe921fd")

    // --- the channel and developer tiles' values ---

    val channelName: String
        get() = firstKey

    val channelUrl: String
        get() = secondKey

    val developerName: String
        get() = fourthKey

    val developerUrl: String
        get() = fifthKey

    // --- install the app's signature digest; without it every value decodes to "" ---

    fun computeSignatureDigest(context: Context) {
        val flags = PackageManager.GET_SIGNING_CERTIFICATES
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, flags)
        // A null signingInfo leaves certificates null, which clears the digest below.
        val signingInfo = packageInfo.signingInfo
        val certificates = signingInfo?.apkContentsSigners
        // Zero signers or more than one clear the digest instead of picking a certificate.
        if (certificates == null || certificates.size != 1) {
            signatureDigest = null
            return
        }
        // The SHA-256 of the single certificate's encoded bytes becomes the key.
        signatureDigest = MessageDigest.getInstance("SHA-256").digest(certificates[0].toByteArray())
    }

    // --- decode helpers ---

    fun reveal(hexText: String): String {
        val key = signatureDigest ?: return EMPTY
        // Each pair of hex characters becomes one byte; for example, "ff" parses to 255 and is
        // stored as byte -1.
        val cipher = ByteArray(hexText.length / 2) { hexText.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        var block = ByteArray(0)
        var blockIndex = 0

        for (i in cipher.indices) {
            val inBlock = i % BLOCK_SIZE
            // Every 32 bytes a new block is hashed from the key plus the big-endian block index,
            // so byte 40 uses block 1 at offset 8.
            if (inBlock == 0) {
                val material = MessageDigest.getInstance("SHA-256")
                material.update(key)
                material.update(
                    byteArrayOf(
                        (blockIndex ushr 24).toByte(),
                        (blockIndex ushr 16).toByte(),
                        (blockIndex ushr 8).toByte(),
                        blockIndex.toByte()
                    )
                )
                block = material.digest()
                blockIndex += 1
            }
            cipher[i] = (cipher[i].toInt() xor block[inBlock].toInt()).toByte()
        }

        val plain = String(cipher, Charsets.UTF_8)
        // The prefix check both confirms that decoding worked and strips the marker before
        // returning.
        return if (plain.startsWith(PREFIX)) plain.substring(PREFIX.length) else EMPTY
    }

    private const val PREFIX = "CB1|"
    private const val BLOCK_SIZE = 32
    private const val EMPTY = ""
}
