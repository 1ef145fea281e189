/*
 * Obtains a trial ticket by proving key possession with a freshly generated Android Keystore
 * attestation key. The hardware id is checked first. The challenge must then carry a 32-hex id and
 * a 32-byte nonce, and that nonce becomes the attestation challenge of a new P-256 key. The key
 * signs a body binding challenge id, hardware id and host release digest, and the proof post must
 * return a 64-hex ticket. The single key alias is deleted before generation and again in the
 * finally block.
 */
package com.altalin.neonhub.engine

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.core.ApiClient
import app.core.PayloadCodec
import org.json.JSONArray
import org.json.JSONObject
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

object TrialProof {
    /**
     * Regex.matches needs the whole string to fit, so these accept exactly 32 or 64 lowercase hex
     * characters.
     */
    val hex32Pattern = Regex("[0-9a-f]{32}")
    val hex64Pattern = Regex("[0-9a-f]{64}")

    fun requestTrialTicket(context: Context): String {
        val hardwareId = DeviceGuard.computeDeviceId()
        // Fails before any network call, with message trial_hardware_required.
        require(hex64Pattern.matches(hardwareId)) { "trial_hardware_required" }
        val hostIdentity = HostIdentity.createIdentity(
            context = context,
            expectedPackage = "com.altalin.orbit",
            expectedVersionCode = 40030L,
            expectedSignerSha256 = "82f5d628ad093c0c41438652a07c8f97c80e8e24ebb33d2bbca7aacff9eba4aa",
        )
        // A fresh ApiClient is used, and neither trial request sends an account token.
        val api = ApiClient()
        val challengeResponse = api.postJson(
            "/v3/app/trial-proof",
            JSONObject().put("stage", "challenge"),
        )
        val id = challengeResponse.getString("id")
        require(hex32Pattern.matches(id)) { "trial_challenge" }
        val nonce = PayloadCodec.decodeBase64Url(challengeResponse.getString("nonce"))
        require(nonce.size == 32) { "trial_challenge" }

        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Clearing a leftover entry makes the chain read below come from the key generated for
        // this nonce.
        if (keyStore.containsAlias("cbx.trial.proof.v1")) keyStore.deleteEntry("cbx.trial.proof.v1")
        try {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            // The builder receives its own copy of the nonce array.
            generator.initialize(
                KeyGenParameterSpec.Builder(
                    "cbx.trial.proof.v1",
                    KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                )
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge(nonce.copyOf())
                    .setUserAuthenticationRequired(false)
                    .build(),
            )
            generator.generateKeyPair()
            val chain = keyStore.getCertificateChain("cbx.trial.proof.v1")
                ?: throw IllegalStateException("trial_attestation_missing")
            // The chain must hold 2 to 8 certificates, so a lone leaf certificate fails with
            // trial_attestation_chain.
            check(chain.size in 2..8) { "trial_attestation_chain" }
            // The public key comes from the leaf certificate in its standard encoded form.
            val publicKey = chain[0].publicKey.encoded
            val body = """{"challenge_id":"$id","hardware":"$hardwareId","host_release":"${hostIdentity.release.digest()}"}"""
            val key = keyStore.getKey("cbx.trial.proof.v1", null) as? PrivateKey
                ?: throw IllegalStateException("trial_key_missing")
            // The two updates make the signature cover the NUL-terminated prefix followed directly
            // by the body bytes.
            val signature = Signature.getInstance("SHA256withECDSA").apply {
                initSign(key)
                update("ALTALIN.trial-proof.v1\u0000".toByteArray(Charsets.US_ASCII))
                update(body.toByteArray(Charsets.US_ASCII))
            }.sign()
            val proof = JSONObject()
                .put("stage", "proof")
                .put("id", id)
                .put("public_key", PayloadCodec.encodeBase64Url(publicKey))
                .put("attestation_chain", JSONArray(chain.map { PayloadCodec.encodeBase64Url(it.encoded) }))
                .put("host_release", hostIdentity.release.digest())
                .put("signature", PayloadCodec.encodeBase64Url(signature))
            val ticket = api.postJson("/v3/app/trial-proof", proof).getString("ticket")
            // The ticket is returned only after this check, and the finally block then removes the
            // key.
            require(hex64Pattern.matches(ticket)) { "trial_ticket" }
            return ticket
        } finally {
            // The attestation key is removed whether or not the proof succeeded.
            runCatching { keyStore.deleteEntry("cbx.trial.proof.v1") }
        }
    }
}
