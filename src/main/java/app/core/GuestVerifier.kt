package app.core

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** Checks a guest admission: its Ed25519 signature, and that its signed values match the launch. */
object GuestVerifier {
    /** [publicKey] is an X.509 (SubjectPublicKeyInfo) Ed25519 key; throws unless [signature] covers [payload]. */
    fun verifyEd25519(publicKey: ByteArray, payload: ByteArray, signature: ByteArray) {
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(publicKey))
        val verifier = Signature.getInstance("Ed25519").apply {
            initVerify(key)
            update(payload)
        }
        require(verifier.verify(signature)) { "Invalid guest signature" }
    }

    /** Each signed value must equal its session counterpart; times are Unix seconds. */
    fun verifyBinding(
        token: String,
        tokenSha256: String,
        launch: String,
        sessionId: String,
        device: String,
        sessionDevice: String,
        hostRelease: String,
        sessionHostRelease: String,
        pair: String,
        sessionPair: String,
        issued: Long,
        expires: Long,
        sessionExpires: Long,
        now: Long,
    ) {
        val digest = PayloadCodec.sha256Hex(token.toByteArray(Charsets.UTF_8))
        require(MessageDigest.isEqual(digest.toByteArray(Charsets.US_ASCII), tokenSha256.toByteArray(Charsets.US_ASCII))) { "Guest token mismatch" }
        require(launch == sessionId && device == sessionDevice && hostRelease == sessionHostRelease && pair == sessionPair) { "Guest binding mismatch" }
        // Valid only from issue (up to 5 minutes of clock skew) until its expiry, and never past
        // the launch session.
        require(issued < expires && expires <= sessionExpires && issued <= now + 300 && now < expires) { "Guest credential expired" }
    }
}
