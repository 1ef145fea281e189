/*
 * Fetches a signed update manifest, checks it, and returns a HostUpdate only when it offers a
 * build newer than 40030; openStream then downloads that build. createAttestation first checks the
 * wrapper fields and sizes, then verifies an ECDSA signature over a fixed prefix plus the payload.
 * Only after that does it parse and validate the catalog JSON. Any failed check throws from
 * require. openStream builds its path from the sha256 carried by the returned update.
 */
package app.core

import android.util.Base64
import java.io.InputStream
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

class CatalogUpdateSource : AttestationSource<HostUpdate?, HostUpdate> {
    private val client = ApiClient()
    /**
     * This prefix is signed together with the payload and ends in a NUL byte, so a signature made
     * over the bare payload bytes does not verify.
     */
    private val signaturePrefix =
        "EXAMPLE.app-update.v3\u0000".toByteArray(Charsets.US_ASCII)

    override fun createAttestation(): HostUpdate? {
        val wrapper = client.getJson("/v3/app/update")
        require(
            wrapper.getString("algorithm") == "ES256-DER" &&
                wrapper.getString("keyId") == "cbx-v3-catalog-1"
        )
        val payload = PayloadCodec.decodeBase64Url(wrapper.getString("payload"))
        val signature = PayloadCodec.decodeBase64Url(wrapper.getString("signature"))
        // Both sizes are bounded before verification: the payload must be 1 to 4096 bytes and the
        // DER signature 8 to 80 bytes.
        require(payload.size in 1..4096 && signature.size in 8..80)

        val key = KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(
                Base64.decode(
                    "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE4OWki7rSDnpgMQBJ5pAlk9At4ZKrNx5svGhqbvsH6CHSs5iC6JUidOmTSe8zAV7k2Q9sfG4CIPyJN0IQ0VksjQ==",
                    Base64.DEFAULT
                )
            )
        )
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(key)
            update(signaturePrefix)
            update(payload)
        }
        // Verification comes before parsing, so only signed bytes ever reach JSONObject.
        require(verifier.verify(signature))

        val catalog = JSONObject(String(payload, Charsets.UTF_8))
        val now = System.currentTimeMillis() / 1000
        val versionCode = catalog.getLong("versionCode")
        val hash = catalog.getString("sha256")
        // issued may be up to 300 seconds ahead of the device clock. With now = 1000, issued 1300
        // passes and 1301 fails, and expires must be above 1000. downloadUrl must equal the path
        // that openStream later builds from the hash.
        require(
            catalog.getInt("schemaVersion") == 1 &&
                catalog.getString("packageName") == "com.example.orbit" &&
                catalog.getString("signerSha256") ==
                "82f5d628ad093c0c41438652a07c8f97c80e8e24ebb33d2bbca7aacff9eba4aa" &&
                catalog.getLong("issued") <= now + 300 &&
                now < catalog.getLong("expires") &&
                hash.matches(Regex("[0-9a-f]{64}")) &&
                catalog.getString("downloadUrl") == "/v3/app/$hash.apk"
        )
        // A build that is not newer returns null rather than throwing.
        if (versionCode <= 40030L) return null
        return HostUpdate(
            versionCode,
            catalog.getString("versionName"),
            catalog.getLong("sizeBytes"),
            hash
        )
    }

    override fun openStream(update: HostUpdate): InputStream =
        client.openStream("/v3/app/${update.sha256}.apk")
}
