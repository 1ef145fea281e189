package com.altalin.neonhub.engine

import android.util.Base64
import app.core.FingerprintCodec
import app.core.GuestVerifier
import app.core.PayloadCodec
import app.core.hostLaunchMarker
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

/**
 * A launch admission signed by the service with the pinned cbx-v3-admission-1 Ed25519 key. It binds
 * one launch session to a device, a host release, the game's APK set and the module library the
 * launch downloads. [envelope] is the signed text exactly as received, so it can be stored and
 * parsed (and verified) again.
 */
class SignedLaunch private constructor(
    val envelope: String,
    val identity: GameIdentity,
    private val payload: ByteArray,
    val sessionId: String,
    val sessionExpires: Long,
    val device: String,
    val hostRelease: String,
    val librarySha256: String,
    val libraryBytes: Long,
) {
    /** The signed payload bytes; a copy, so the verified bytes cannot be changed. */
    val admissionPayload: ByteArray get() = payload.copyOf()

    /** The module library of this launch is served only under its own session. */
    val downloadPath: String get() = "/v4/launch/$sessionId/module"

    /** The admission as the server issued it, sent back on complete and start. */
    fun toJson(): JSONObject = JSONObject(envelope)

    /** SHA-256 over the host-launch marker and the signed payload bytes. */
    fun computeAdmissionDigest(): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(hostLaunchMarker + payload)

    /** Throws unless the file has exactly the signed size and SHA-256. */
    fun verifyFile(file: File) {
        require(file.isFile && file.length() == libraryBytes) { "module_size" }
        val actual = PayloadCodec.sha256Hex(file)
        require(MessageDigest.isEqual(actual.toByteArray(Charsets.US_ASCII), librarySha256.toByteArray(Charsets.US_ASCII))) { "module_digest" }
    }

    companion object {
        /** The service's admission key (Ed25519, X.509); guest credentials are signed with it too. */
        const val ADMISSION_KEY = "MCowBQYDK2VwAyEADIjC854kEQ/b3U8pfaUkaHu4vVWsz6sVFGag9ABhOWE="
        private const val KID = "cbx-v3-admission-1"
        private val hex32 = Regex("[a-f0-9]{32}")
        private val hex64 = Regex("[0-9a-f]{64}")

        /**
         * Verifies the signature over the raw payload bytes before parsing them, then the payload's
         * exact key set, its times and its binding to [identity]. With [verifyFingerprint] the
         * identity's fingerprint is also recomputed from its own fields.
         */
        fun parse(text: String, identity: GameIdentity, verifyFingerprint: Boolean = true): SignedLaunch {
            require(text.length in 1..65_536)
            val outer = JSONObject(text)
            require(outer.keys().asSequence().toSet() == setOf("kid", "algorithm", "payload", "signature"))
            require(outer.getString("kid") == KID && outer.getString("algorithm") == "Ed25519")
            val payloadBytes = PayloadCodec.decodeBase64Url(outer.getString("payload"))
            require(payloadBytes.size in 1..16_384)
            GuestVerifier.verifyEd25519(
                Base64.decode(ADMISSION_KEY, Base64.DEFAULT),
                payloadBytes,
                PayloadCodec.decodeBase64Url(outer.getString("signature")),
            )
            val payload = JSONObject(String(payloadBytes, Charsets.UTF_8))
            require(payload.keys().asSequence().toSet() == setOf(
                "schema", "purpose", "kid", "launch", "device", "host_release", "apk_set_sha256",
                "pair", "issued", "expires", "module_sha256", "module_bytes",
            ))
            require(
                PayloadCodec.getSignedInt(payload, "schema") == 1 &&
                    PayloadCodec.getSignedText(payload, "purpose") == "launch.admission" &&
                    PayloadCodec.getSignedText(payload, "kid") == KID,
            )
            val launch = PayloadCodec.getSignedText(payload, "launch")
            val device = PayloadCodec.getSignedText(payload, "device")
            val hostRelease = PayloadCodec.getSignedText(payload, "host_release")
            val librarySha256 = PayloadCodec.getSignedText(payload, "module_sha256")
            val libraryBytes = PayloadCodec.getSignedLong(payload, "module_bytes")
            require(
                hex32.matches(launch) && hex64.matches(device) && hex64.matches(hostRelease) &&
                    hex64.matches(librarySha256) && libraryBytes in 1..512L * 1024 * 1024 &&
                    PayloadCodec.getSignedText(payload, "pair").isNotEmpty(),
            )
            // The admission is for exactly this game identity.
            require(PayloadCodec.getSignedText(payload, "apk_set_sha256") == identity.fingerprint) { "launch_game_identity" }
            if (verifyFingerprint) {
                require(
                    identity.fingerprint == FingerprintCodec.computeIdentity(
                        identity.versionName, identity.versionCode, identity.signerSha256, identity.parts,
                    ),
                ) { "launch_game_identity" }
            }
            // Valid from issue (up to 5 minutes of clock skew) until expiry, in Unix seconds.
            val issued = PayloadCodec.getSignedLong(payload, "issued")
            val expires = PayloadCodec.getSignedLong(payload, "expires")
            val now = System.currentTimeMillis() / 1000
            require(issued < expires && issued <= now + 300 && now < expires) { "launch_expired" }
            return SignedLaunch(text, identity, payloadBytes, launch, expires, device, hostRelease, librarySha256, libraryBytes)
        }
    }
}
