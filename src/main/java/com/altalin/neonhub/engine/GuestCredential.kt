/*
 * Builds a guest credential from a JSON envelope, checking in order: the exact top-level keys, a
 * fixed kid and the Ed25519 algorithm, the signature over the decoded payload with
 * SignedLaunch.ADMISSION_KEY, the payload's exact keys, schema, purpose and kid, and then its
 * binding to the given SignedLaunch through GuestVerifier. Only the token and the signed expiry
 * are kept.
 */
package com.altalin.neonhub.engine

import android.util.Base64
import app.core.GuestVerifier
import app.core.PayloadCodec
import org.json.JSONObject

class GuestCredential private constructor(
    val token: String,
    val expires: Long,
) {
    /**
     * The token never appears in toString, so logging an instance does not print it.
     */
    override fun toString(): String = "GuestCredential[redacted]"

    companion object {
        fun parse(outer: JSONObject, launch: SignedLaunch): GuestCredential {
            // Key sets are compared, so key order does not matter, but any extra or missing key
            // fails.
            require(outer.keys().asSequence().toSet() == setOf("token", "kid", "algorithm", "payload", "signature"))
            require(outer.getString("kid") == "cbx-v3-admission-1" && outer.getString("algorithm") == "Ed25519")
            val payloadBytes = PayloadCodec.decodeBase64Url(outer.getString("payload"))
            val publicKey = Base64.decode(SignedLaunch.ADMISSION_KEY, Base64.DEFAULT)
            GuestVerifier.verifyEd25519(publicKey, payloadBytes, PayloadCodec.decodeBase64Url(outer.getString("signature")))
            // The payload is parsed as JSON only after the signature call on its raw bytes.
            val payload = JSONObject(String(payloadBytes, Charsets.UTF_8))
            require(payload.keys().asSequence().toSet() == setOf("schema", "purpose", "kid", "issued", "expires", "token_sha256", "device", "launch", "host_release", "pair"))
            require(payload.getInt("schema") == 1 && payload.getString("purpose") == "guest.runtime" && payload.getString("kid") == "cbx-v3-admission-1")
            // Each signed value is passed beside the session's own value; the session pair is read
            // from launch.admissionPayload, and now is in whole seconds.
            GuestVerifier.verifyBinding(
                token = outer.getString("token"),
                tokenSha256 = payload.getString("token_sha256"),
                launch = payload.getString("launch"),
                sessionId = launch.sessionId,
                device = payload.getString("device"),
                sessionDevice = launch.device,
                hostRelease = payload.getString("host_release"),
                sessionHostRelease = launch.hostRelease,
                pair = payload.getString("pair"),
                sessionPair = JSONObject(String(launch.admissionPayload, Charsets.UTF_8)).getString("pair"),
                issued = payload.getLong("issued"),
                expires = payload.getLong("expires"),
                sessionExpires = launch.sessionExpires,
                now = System.currentTimeMillis() / 1000,
            )
            // The expiry kept is the signed payload's, not launch.sessionExpires.
            return GuestCredential(outer.getString("token"), payload.getLong("expires"))
        }
    }
}
