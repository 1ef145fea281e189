package app.core

import org.json.JSONObject

/**
 * The exact bytes the host key signs for an enrollment and for a key replacement: compact JSON
 * with a fixed field order, each string quoted by JSONObject.quote, encoded as UTF-8.
 */
object AttestationBodies {
    /** The same five values, in the same order, that the completion request carries. */
    fun buildAttestationBody(
        challengeId: String,
        nonce: String,
        publicKey: String,
        chain: List<String>,
        hostRelease: String,
    ): ByteArray = buildString {
        append("{\"challenge_id\":").append(JSONObject.quote(challengeId))
        append(",\"nonce\":").append(JSONObject.quote(nonce))
        append(",\"public_key\":").append(JSONObject.quote(publicKey))
        append(",\"attestation_chain\":[")
        chain.forEachIndexed { index, certificate ->
            if (index > 0) append(',')
            append(JSONObject.quote(certificate))
        }
        append("],\"host_release\":").append(JSONObject.quote(hostRelease)).append('}')
    }.toByteArray(Charsets.UTF_8)

    /**
     * What the previous key countersigns: the digest of the new enrollment body, the new key's
     * signature over it, and the previous device id.
     */
    fun replacement(enrollmentBody: ByteArray, signature: String, previousDevice: String): ByteArray =
        (
            "{\"enrollment_sha256\":" + JSONObject.quote(PayloadCodec.sha256Hex(enrollmentBody)) +
                ",\"signature\":" + JSONObject.quote(signature) +
                ",\"previous_device\":" + JSONObject.quote(previousDevice) + "}"
            ).toByteArray(Charsets.UTF_8)
}
