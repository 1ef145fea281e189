/*
 * Persists one username and token pair encrypted with AES-GCM under a Keystore key, in a single
 * file in the no-backup directory. saveSession writes the cipher's IV followed by the ciphertext
 * and tag to a temporary file, then renames it over the target. loadSession splits that layout
 * back apart and checks the token format. It deletes the file and returns null on any failure, so
 * callers see only a valid session or none.
 */
package com.altalin.neonhub.engine

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import org.json.JSONObject
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Android Keystore backed, authenticated session persistence. */
object SessionStore {
    data class Saved(val userName: String, val token: String)

    /**
     * Evaluated on every access: returns the existing alias, or generates a 256-bit GCM-only key
     * the first time.
     */
    private val sessionKey: SecretKey
        get() {
            val ks = loadKeyStore()
            var key = ks.getKey("cbx.session.v1", null) as? SecretKey
            if (key != null) return key
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder("cbx.session.v1", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256).build()
            )
            key = generator.generateKey()
            return key
        }

    fun hasSession(context: Context): Boolean = sessionFile(context).isFile

    @Suppress("TooGenericExceptionCaught")
    fun loadSession(context: Context): Saved? {
        val file = sessionFile(context)
        if (!file.isFile) return null
        return try {
            val payload = file.readBytes()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are the IV that saveSession prepended (AndroidKeyStore's GCM IV
            // length); the 128-bit tag is verified in doFinal, so altered data throws.
            cipher.init(Cipher.DECRYPT_MODE, sessionKey, GCMParameterSpec(128, payload, 0, 12))
            val json = JSONObject(String(cipher.doFinal(payload, 12, payload.size - 12), Charsets.UTF_8))
            val saved = Saved(json.getString("user"), json.getString("token"))
            // Same token format that performLogin requires, so a decrypted but malformed token is
            // treated like corrupt data.
            require(Regex("[A-Za-z0-9_-]{64}").matches(saved.token))
            saved
        } catch (_: Exception) {
            // A corrupt, truncated or undecryptable file, or a lost key, is removed so later calls
            // report no session.
            clearSession(context)
            null
        }
    }

    fun saveSession(context: Context, saved: Saved) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied; the Keystore picks a fresh random one, read back through cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, sessionKey)
        val plain = JSONObject()
            .put("user", saved.userName)
            .put("token", saved.token)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val payload = cipher.iv + cipher.doFinal(plain)
        val target = sessionFile(context)
        val temp = File(target.parentFile, "session.part")
        temp.writeBytes(payload)
        // The rename replaces the previous file in one step; if it fails, check throws
        // IllegalStateException and the old file is left in place.
        check(temp.renameTo(target))
    }

    fun clearSession(context: Context) {
        // The delete result is ignored, so clearing when no file exists is harmless.
        sessionFile(context).delete()
    }

    private fun loadKeyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun sessionFile(context: Context): File = File(
        context.applicationContext.noBackupFilesDir,
        "session.bin"
    )
}
