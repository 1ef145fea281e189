/*
 * Drives a host device's enrollment and game-launch handshakes with the server through the
 * injected ApiClient, signing each server challenge with the host's key. enrollHost builds a
 * pinned host identity and fetches a challenge. It then either reuses the stored enrollment or
 * enrolls a new key with the challenge nonce, and signs an attestation body. Where the server
 * expects it, a previous identity countersigns, or else a hardware-id signature is added before
 * completion. beginLaunch registers a game for the enrolled device and proves key possession over
 * the admission digest; its returned SignedLaunch is what startLaunch exchanges for a guest
 * credential. confirmHost checks a confirmation ticket on its own.
 */
package com.altalin.neonhub.engine

import android.content.Context
import app.core.ApiClient
import app.core.AttestationBodies
import app.core.ConfirmationState
import app.core.FlowTracker
import app.core.PayloadCodec
import app.core.StepRunner
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every call sends the caller's account token, and the class keeps no state beyond the ApiClient.
 */
class LaunchHostClient(private val http: ApiClient) {
    fun enrollHost(
        context: Context,
        accountToken: String,
        flow: FlowTracker? = null,
    ): ApprovalState {
        // Identity creation is pinned to an expected package, version code and signer digest.
        val host = StepRunner.runStep(flow, "release") {
            HostIdentity.createIdentity(
                context = context,
                expectedPackage = "com.altalin.orbit",
                expectedVersionCode = 40030L,
                expectedSignerSha256 = "82f5d628ad093c0c41438652a07c8f97c80e8e24ebb33d2bbca7aacff9eba4aa",
            )
        }
        // An enrollment is read only when the host already has a key; otherwise existing stays
        // null and a new key is enrolled after the challenge arrives.
        val existing = StepRunner.runStep(flow, "existing_attestation") {
            if (host.hasKey()) host.readEnrollment() else null
        }
        val reuse = existing != null
        val challenge = StepRunner.runStep(flow, "challenge") {
            // With no existing enrollment, public_key goes out as an empty string and
            // attestation_chain as an empty array.
            http.postJson(
                "/v3/host/challenge",
                JSONObject()
                    .put("host_release", host.release.digest())
                    .put("public_key", existing?.publicKeyBase64().orEmpty())
                    .put("attestation_chain", JSONArray(existing?.chainBase64().orEmpty())),
                accountToken,
            )
        }
        // The server must agree on whether this is a reuse, and expires_at is compared in seconds:
        // an expires_at of 1000 passes only while the current milliseconds divided by 1000 are
        // below 1000.
        require(
            challenge.getBoolean("existing") == reuse &&
            challenge.getLong("expires_at") > System.currentTimeMillis() / 1000,
        )
        val challengeBytes = PayloadCodec.decodeBase64Url(challenge.getString("nonce"))
        // Any other decoded length throws IllegalArgumentException before a key is made or
        // anything is signed.
        require(challengeBytes.size == 32)
        val enrollment = existing ?: host.enroll(challengeBytes, flow)
        val recover = challenge.optBoolean("recovery", false)
        // Recovery is only accepted for an already enrolled key.
        require(!recover || reuse)
        // The chain is left out only for a plain reuse; new keys and recoveries resend it.
        val chain = if (reuse && !recover) emptyList() else enrollment.chainBase64()
        val completion = JSONObject()
            .put("challenge_id", challenge.getString("challenge_id"))
            .put("nonce", challenge.getString("nonce"))
            .put("public_key", enrollment.publicKeyBase64())
            .put("attestation_chain", JSONArray(chain))
            .put("host_release", host.release.digest())
        // The signed body is built from the same five values put into completion.
        val enrollmentBody = AttestationBodies.buildAttestationBody(
            challenge.getString("challenge_id"),
            challenge.getString("nonce"),
            enrollment.publicKeyBase64(),
            chain,
            host.release.digest(),
        )
        // Recovery and ordinary enrollment sign the same body under different NUL-terminated
        // prefixes, so the two signatures never coincide.
        val signature = StepRunner.runStep(flow, "sign") {
            host.sign(
                if (recover) "ALTALIN.host-recover.v3\u0000" else "ALTALIN.host-enroll.v3\u0000",
                enrollmentBody,
            )
        }
        completion.put("signature", PayloadCodec.encodeBase64Url(signature))
        // A plain reuse looks up no previous identity and so adds neither a countersignature nor a
        // hardware signature.
        val previous = StepRunner.runStep(flow, "previous_key") {
            if (!reuse || recover) HostIdentity.findMatchingIdentity(host) else null
        }
        // A previous key countersigns the replacement; otherwise the enrollment is tied to the hardware id.
        if (previous != null) {
            val previousDevice = previous.readEnrollment().device
            // The replacement body wraps the new enrollment body and its encoded signature, so the
            // old key's signature covers this exact enrollment.
            val replacementBody = AttestationBodies.replacement(
                enrollmentBody,
                PayloadCodec.encodeBase64Url(signature),
                previousDevice,
            )
            val replacementSignature = previous.sign(
                "ALTALIN.host-key-replacement.v3\u0000",
                replacementBody,
            )
            completion
                .put("previous_device", previousDevice)
                .put("previous_signature", PayloadCodec.encodeBase64Url(replacementSignature))
        } else if (!reuse || recover) {
            val hardwareId = DeviceGuard.computeDeviceId()
            // A hardware id that is not 64 lowercase hex characters leaves hardware_signature out,
            // and completion still goes ahead.
            if (hardwareId.matches(Regex("[0-9a-f]{64}"))) {
                // Compact JSON with challenge_id before hardware, encoded as US-ASCII and signed
                // by the new host key.
                val body = """{"challenge_id":"${challenge.getString("challenge_id")}","hardware":"$hardwareId"}"""
                    .toByteArray(Charsets.US_ASCII)
                completion.put(
                    "hardware_signature",
                    PayloadCodec.encodeBase64Url(
                        host.sign("ALTALIN.host-same-phone.v3\u0000", body),
                    ),
                )
            }
        }
        val completeResponse = StepRunner.runStep(flow, "complete") {
            http.postJson("/v3/host/complete", completion, accountToken)
        }
        // The result is tied to the device of the enrollment used here, new or reused.
        return ApprovalState.parse(
            completeResponse,
            host,
            enrollment.device,
        )
    }

    /**
     * Only the ticket's request id is sent; the ticket itself reads the reply.
     */
    fun confirmHost(request: ConfirmationTicket, accountToken: String): ConfirmationState {
        val response = http.postJson(
            "/v3/host/confirmation",
            JSONObject().put("id", request.requestId),
            accountToken,
        )
        return request.parseStatus(response)
    }

    fun beginLaunch(
        host: HostIdentity,
        identity: GameIdentity,
        accountToken: String,
    ): SignedLaunch {
        var currentEnrollment = host.readEnrollment()
        val response = http.postJson(
            "/v4/launch/begin",
            JSONObject()
                .put("device", currentEnrollment.device)
                .put("host_release", host.release.digest())
                .put("apk_set_sha256", identity.fingerprint)
                .put(
                    "apk_set",
                    identity.toApkSetJson(),
                )
                .put("game_version", identity.versionName)
                .put("game_version_code", identity.versionCode)
                .put("game_certificate", identity.signerSha256),
            accountToken,
        )
        val launch = SignedLaunch.parse(response.toString(), identity)
        // The server must echo the device and host release digest that were sent, or
        // IllegalArgumentException is thrown before the host signs anything.
        require(
            launch.device == currentEnrollment.device &&
            launch.hostRelease == host.release.digest(),
        )
        val digest = launch.computeAdmissionDigest()
        val proof = host.sign("ALTALIN.host-launch-possession.v4\u0000", digest)
        // The reply to the completion post is not read; the launch is returned once the call comes
        // back.
        http.postJson(
            "/v4/launch/${launch.sessionId}/complete",
            JSONObject()
                .put("device", currentEnrollment.device)
                .put("admission", launch.toJson())
                .put("proof", PayloadCodec.encodeBase64Url(proof)),
            accountToken,
        )
        return launch
    }

    fun startLaunch(
        launch: SignedLaunch,
        accountToken: String,
    ): GuestCredential {
        val response = http.postJson(
            "/v4/launch/${launch.sessionId}/start",
            JSONObject()
                .put("device", launch.device)
                .put("admission", launch.toJson()),
            accountToken,
        )
        // A guest credential is parsed only when the server echoes this session id with status
        // runtime_pending.
        require(
            response.getString("launch") == launch.sessionId &&
            response.getString("status") == "runtime_pending",
        )
        return GuestCredential.parse(response.getJSONObject("guest"), launch)
    }
}
