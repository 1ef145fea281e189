package app.core

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/** Verifies signed notices and notice commands with the notice key pinned here. */
object SignatureVerifier {
    private const val NOTICE_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE5v7HM90x/f0z8purI7FgsIqB0EAI0tHF7WjE5C16jwPr6YV5isbPM5R0NtXlPTSrTeTsyibwkXoxv+AmvAtuaQ=="
    // Domain-separation prefix signed ahead of the payload.
    private const val CONTEXT = "ALTALIN.notice.v1\u0000"

    /**
     * [payload] is base64url of UTF-8 JSON and [signature] base64url of a DER ES256 signature over
     * the prefix and the payload bytes. Returns the JSON only after the signature verified; throws
     * otherwise.
     */
    fun parseSignedJson(payload: String, signature: String): JSONObject {
        val bytes = PayloadCodec.decodeBase64Url(payload)
        val signatureBytes = PayloadCodec.decodeBase64Url(signature)
        require(bytes.size in 1..4096 && signatureBytes.size in 8..80)
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(
            KeyFactory.getInstance("EC").generatePublic(
                X509EncodedKeySpec(Base64.decode(NOTICE_KEY, Base64.DEFAULT))
            )
        )
        verifier.update(CONTEXT.toByteArray(Charsets.US_ASCII))
        verifier.update(bytes)
        require(verifier.verify(signatureBytes)) { "Untrusted notice" }
        return JSONObject(bytes.decodeToString())
    }
}
