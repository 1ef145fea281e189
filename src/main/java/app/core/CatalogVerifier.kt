/*
 * Checks a signed catalog envelope against a built-in EC public key and turns its release list
 * into CatalogEntry values. The envelope's algorithm and key id are checked first. Payload and
 * signature are then decoded, and a SHA256withECDSA signature over a fixed context prefix followed
 * by the payload is verified. Only after that is the payload parsed, checked for its time window
 * and fixed fields, and each release validated. Every release's fingerprint is recomputed through
 * FingerprintCodec, and any failed check throws, so callers get either a fully checked list or an
 * exception.
 */
package app.core

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

object CatalogVerifier {
    /**
     * Base64 X.509 public key data, decoded and loaded on every call.
     */
    private const val CATALOG_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE4OWki7rSDnpgMQBJ5pAlk9At4ZKrNx5svGhqbvsH6CHSs5iC6JUidOmTSe8zAV7k2Q9sfG4CIPyJN0IQ0VksjQ=="
    // Domain-separation prefix signed ahead of the payload.
    private const val CONTEXT = "ALTALIN.store-catalog.v1\u0000"

    fun verifyCatalog(envelope: JSONObject): List<CatalogEntry> {
        // Envelopes naming any other algorithm or key id are rejected before any crypto work.
        require(PayloadCodec.getSignedText(envelope, "algorithm") == "ES256-DER" && PayloadCodec.getSignedText(envelope, "keyId") == "cbx-v3-catalog-1")
        val payload = PayloadCodec.decodeBase64Url(PayloadCodec.getSignedText(envelope, "payload"))
        val signature = PayloadCodec.decodeBase64Url(PayloadCodec.getSignedText(envelope, "signature"))
        // Size bounds are enforced before verification: payload 1 to 65536 bytes, signature 8 to
        // 80 bytes.
        require(payload.size in 1..65536 && signature.size in 8..80)
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(CATALOG_KEY, Base64.DEFAULT))))
        // The prefix must go in before the payload, in the same order used for signing. A
        // signature over the bare payload fails here.
        verifier.update(CONTEXT.toByteArray(Charsets.US_ASCII))
        verifier.update(payload)
        require(verifier.verify(signature)) { "Untrusted installed-game catalog" }
        // JSON is parsed only from bytes that passed verification.
        val catalog = JSONObject(payload.decodeToString())
        val now = System.currentTimeMillis() / 1000
        val issued = PayloadCodec.getSignedLong(catalog, "issued"); val expires = PayloadCodec.getSignedLong(catalog, "expires")
        // issued must be positive and at most 5 s ahead of the clock, and the lifetime at most
        // 86400 s, with now before expires. For example, issued = 1000 with expires = 87401 is
        // rejected because it exceeds 1000 + 86400.
        require(issued > 0 && issued <= now + 5 && expires <= issued + 86400 && expires > issued && now < expires)
        require(PayloadCodec.getSignedInt(catalog, "schemaVersion") == 1)
        require(PayloadCodec.getSignedText(catalog, "purpose") == "installed-play-game")
        require(PayloadCodec.getSignedText(catalog, "packageName") == "com.miniclip.eightballpool")
        require(PayloadCodec.getSignedText(catalog, "hostPackage") == "com.altalin.orbit")
        // Between 1 and 20 releases are allowed.
        val releases = catalog.getJSONArray("releases"); require(releases.length() in 1..20)
        val entries = ArrayList<CatalogEntry>()
        for (index in 0 until releases.length()) {
            val release = releases.getJSONObject(index)
            // One release carrying downloadUrl rejects the whole catalog.
            require(!release.has("downloadUrl")) { "Game downloads are not supported in the store-only client" }
            val id = PayloadCodec.getSignedText(release, "id"); val version = PayloadCodec.getSignedText(release, "versionName")
            val versionCode = PayloadCodec.getSignedLong(release, "versionCode")
            val signer = PayloadCodec.getSignedText(release, "signerSha256"); val abi = PayloadCodec.getSignedText(release, "moduleAbi")
            // The id must be 1 to 64 characters of letters, digits, underscore or hyphen, and the
            // ABI must match exactly.
            require(id.matches(Regex("[A-Za-z0-9_-]{1,64}")) && abi == "cyber-startup-v4")
            val splitsArray = release.getJSONArray("apkSet"); require(splitsArray.length() in 1..32)
            val splits = ArrayList<FingerprintCodec.ApkEntry>()
            for (splitIndex in 0 until splitsArray.length()) {
                val split = splitsArray.getJSONObject(splitIndex)
                // Each split must have exactly these three keys, with none missing or extra.
                require(split.keys().asSequence().toSet() == setOf("name", "size", "sha256"))
                splits.add(FingerprintCodec.ApkEntry(PayloadCodec.getSignedText(split, "name"), PayloadCodec.getSignedLong(split, "size"), PayloadCodec.getSignedText(split, "sha256")))
            }
            val fingerprint = FingerprintCodec.computeIdentity(version, versionCode, signer, splits)
            // The declared hash must equal one recomputed from version, versionCode, signer and
            // the split list, so the splits cannot differ from what was hashed.
            require(PayloadCodec.getSignedText(release, "apkSetSha256") == fingerprint)
            entries.add(CatalogEntry(id, version, versionCode, fingerprint, abi))
        }
        // A duplicate id or fingerprint rejects the whole catalog.
        require(entries.map { it.id }.distinct().size == entries.size)
        require(entries.map { it.fingerprint }.distinct().size == entries.size)
        return entries
    }
}
