/*
 * Binds an Android Keystore EC P-256 signing key to one verified installed release and one
 * account, and signs domain-tagged messages with it. The companion's createIdentity first runs
 * verifyRelease, which checks the package, the debuggable flag, the version code, split APKs and
 * the signer, then hashes the base APK; the key alias is derived from the release fields and the
 * account. enroll generates the key once with an attestation challenge, while readEnrollment and
 * sign both re-run the hardware and property checks in enrollmentFrom before returning or signing
 * anything. findMatchingIdentity looks for a key stored under an earlier version code's alias, and
 * a volatile cached release lets device-prepare calls skip rehashing an unchanged APK.
 */
package com.altalin.neonhub.engine

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import app.core.FlowTracker
import app.core.StepRunner
import install.InstallSources
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/**
 * The ALTALIN host's hardware-backed identity.
 * One Android Keystore-backed EC key per release and account. The private key
 * is never exportable, it must live in secure hardware, and attestation is
 * required. Key creation is one-shot: an existing key is never regenerated.
 *
 * `sign` feeds the ASCII domain and the body as two separate `update()` calls,
 * so the signed message is `[domain][body]`.
 */
class HostIdentity private constructor(
    /** The release this identity is for. */
    val release: Release,
    private val alias: String,
    private val account: String,
) {

    /**
     * The version code and signer digest feed the key alias; apkSha256 appears only in serialize
     * and digest, so a rebuilt APK with the same version and signer keeps the same alias.
     */
    data class Release(
        val packageName: String,
        val versionCode: Long,
        val signerSha256: String,
        val apkSha256: String,
    ) {
        /** Newline-terminated package, version code, signer digest and APK digest. */
        fun serialize(): String = buildString {
            // Every field is followed by a newline, so package "a" with version 5 gives "a\n5\n"
            // followed by the signer line and the APK line, each newline-terminated.
            append(packageName).append('\n')
                .append(versionCode).append('\n')
                .append(signerSha256).append('\n')
                .append(apkSha256).append('\n')
        }

        /**
         * Gives 64 lowercase hex characters of SHA-256 over the US-ASCII serialization.
         */
        fun digest(): String = HostIdentityFactory.sha256Hex(
            serialize().toByteArray(Charsets.US_ASCII),
        )
    }

    /** Public key, attestation chain and device id read back from the keystore. */
    data class Enrollment(
        val publicDer: ByteArray,
        val chain: List<ByteArray>,
        val device: String,
    ) {
        /**
         * NO_WRAP keeps each Base64 value on a single line with no inserted line breaks.
         */
        fun publicKeyBase64(): String = Base64.encodeToString(publicDer, Base64.NO_WRAP)
        fun chainBase64(): List<String> = chain.map { Base64.encodeToString(it, Base64.NO_WRAP) }
    }

    /**
     * Create the key with the given attestation challenge. Runs once;
     * refuses to overwrite an existing key.
     */
    @Synchronized
    fun enroll(challenge: ByteArray, flow: FlowTracker?): Enrollment {
        // The attestation challenge must be exactly 32 bytes; any other size throws
        // IllegalArgumentException before the keystore is touched.
        require(challenge.size == 32) { "host_challenge_size" }
        // Because enroll is synchronized, this check and the generation below cannot interleave
        // with another enroll on the same instance, so a second call throws instead of replacing
        // the key.
        check(!hasKey()) { "host_key_already_exists" }
        // createIdentity defaults the account to an empty string when no install source is found,
        // so enroll refuses in that case.
        check(account.isNotEmpty()) { "host_account_required" }

        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        // The purposes, curve and digest set here must stay identical to what enrollmentFrom
        // demands, or every later read and sign fails with host_key_properties.
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec(CURVE))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAttestationChallenge(challenge.copyOf())
            .setUserAuthenticationRequired(false)
            .build()
        generator.initialize(spec)
        // Nothing deletes the key if the read step fails, so a key that fails the checks remains
        // and any later enroll stops at host_key_already_exists.
        StepRunner.runStep(flow, "key_generation") { generator.generateKeyPair() }
        return StepRunner.runStep(flow, "attestation_read") { readEnrollment() }
    }

    /** Read the enrolled key + certificate material back from the keystore. */
    @Synchronized
    fun readEnrollment(): Enrollment = enrollmentFrom(openKeyStore())

    /**
     * Takes an already loaded KeyStore so that sign can run these checks and fetch the signing key
     * from the same instance.
     */
    private fun enrollmentFrom(keyStore: KeyStore): Enrollment {
        check(keyStore.containsAlias(alias)) { "host_key_missing" }

        // The keystore entry is read with a null password; an entry that is not a PrivateKey fails
        // with host_private_key_missing.
        val privateKey = keyStore.getKey(alias, null) as? PrivateKey
            ?: error("host_private_key_missing")
        // A software/exportable key must never be used.
        // AndroidKeyStore private keys have no encoded form.
        check(privateKey.encoded == null) { "host_exportable_key" }

        // Hardware + property verification before the key is allowed to act.
        val info = KeyFactory.getInstance(privateKey.algorithm, ANDROID_KEYSTORE)
            .getKeySpec(privateKey, KeyInfo::class.java)
        // From API 31, securityLevel must be TEE or StrongBox; on older releases the deprecated
        // isInsideSecureHardware flag is the only signal available.
        val insideDedicatedSecureHardware = if (Build.VERSION.SDK_INT >= 31) {
            info.securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT ||
                info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX
        } else {
            @Suppress("DEPRECATION")
            info.isInsideSecureHardware
        }
        check(insideDedicatedSecureHardware) { "host_hardware_required" }
        // The key must be 256-bit, generated inside the keystore rather than imported, and limited
        // to exactly sign plus verify with SHA-256 as its only digest.
        check(
            info.keySize == 256 &&
                info.origin == KeyProperties.ORIGIN_GENERATED &&
                info.purposes == (KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY) &&
                info.digests.toSet() == setOf(KeyProperties.DIGEST_SHA256),
        ) { "host_key_properties" }

        // At least two certificates are required, the leaf and one or more issuers, and at most
        // eight are accepted.
        val chain = keyStore.getCertificateChain(alias) ?: error("host_attestation_missing")
        check(chain.size in 2..8) { "host_chain_size" }
        // The leaf certificate carries the public key, which must be EC over a 256-bit field.
        val publicKey = chain[0].publicKey as? ECPublicKey ?: error("host_key_type")
        check(publicKey.params.curve.field.fieldSize == 256) { "host_key_curve" }
        // device is the hex SHA-256 of the public key DER, so the same key always yields the same
        // device id; each certificate's DER must be between 1 and 8192 bytes.
        return Enrollment(
            publicDer = publicKey.encoded.also { check(it.size in 1..512) { "host_public_key_size" } },
            chain = chain.map { it.encoded.also { der -> check(der.size in 1..8192) } },
            device = sha256Hex(publicKey.encoded),
        )
    }

    /**
     * Loads a fresh keystore on each call, so the answer reflects keys created or removed since
     * the last call.
     */
    @Synchronized
    fun hasKey(): Boolean = openKeyStore().containsAlias(alias)

    /**
     * Returns the alias only after the full enrollment checks pass; otherwise the failure from
     * readEnrollment propagates.
     */
    fun alias(): String = readEnrollment().let { alias }

    /**
     * Sign a ALTALIN proof context. Allowed domains are a closed list.
     * The signed message is `[ASCII domain][body]`, fed as two separate
     * `update()` calls.
     */
    @Synchronized
    fun sign(domain: String, body: ByteArray): ByteArray {
        // The domain must match a listed entry exactly, including its trailing NUL, and the body
        // must be 1 to 65536 bytes.
        require(domain in ALLOWED_DOMAINS && body.size in 1..65536) { "host_proof_context" }
        val keyStore = openKeyStore()
        // The returned enrollment is discarded; this call is made only so that every check runs
        // before the key is used.
        enrollmentFrom(keyStore)
        val privateKey = keyStore.getKey(alias, null) as? PrivateKey
            ?: error("host_key_missing")
        // SHA256withECDSA hashes the domain bytes and then the body; because each domain ends in
        // NUL, the tag and the body cannot blur into each other.
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(privateKey)
        signature.update(domain.toByteArray(Charsets.US_ASCII))
        signature.update(body)
        // The DER-encoded ECDSA signature must be between 8 and 80 bytes.
        return signature.sign().also { check(it.size in 8..80) }
    }

    /**
     * load(null) initializes the AndroidKeyStore provider without any input stream.
     */
    private fun openKeyStore(): KeyStore =
        KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    companion object HostIdentityFactory {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val CURVE = "secp256r1"
        /**
         * Every domain ends with a NUL character; the launch and download possession domains exist
         * in both v3 and v4 forms.
         */
        private val ALLOWED_DOMAINS = setOf(
            "ALTALIN.host-enroll.v3\u0000",
            "ALTALIN.host-key-replacement.v3\u0000",
            "ALTALIN.host-recover.v3\u0000",
            "ALTALIN.host-same-phone.v3\u0000",
            "ALTALIN.host-session.v3\u0000",
            "ALTALIN.host-launch-possession.v3\u0000",
            "ALTALIN.host-download-possession.v3\u0000",
            "ALTALIN.host-runtime.v3\u0000",
            "ALTALIN.host-launch-possession.v4\u0000",
            "ALTALIN.host-download-possession.v4\u0000",
        )

        @Volatile private var cachedRelease: PreparedRelease? = null

        /**
         * account is evaluated at call time from the current install source, falling back to an
         * empty string.
         */
        fun createIdentity(
            context: Context,
            expectedPackage: String,
            expectedVersionCode: Long,
            expectedSignerSha256: String,
            account: String = InstallSources.current(context)?.account().orEmpty(),
            devicePrepareContext: Boolean = false,
        ): HostIdentity {
            val release = verifyRelease(
                context,
                expectedPackage,
                expectedVersionCode,
                expectedSignerSha256,
                devicePrepareContext,
            )
            // The alias includes the expected version code, so each new version code starts with
            // no key until enroll or findMatchingIdentity supplies one.
            return HostIdentity(
                release,
                buildV4Alias(release, expectedVersionCode, account),
                account,
            )
        }

        /** Finds an existing key of an earlier version of this release, v4 aliases first, then v3. */
        fun findMatchingIdentity(current: HostIdentity): HostIdentity? {
            val release = current.release
            // Copied into a hash set so each candidate alias is a constant-time membership test.
            val aliases = current.openKeyStore().aliases().toList().toHashSet()
            // Descends from one below the current version, e.g. 40030 gives 40029 down to 30003;
            // at 30003 or below the range is empty.
            val v4Versions = (release.versionCode - 1 downTo 30003L)
            // v4 aliases include the account, so this search runs only with a non-empty account
            // and only when at least one v4 alias exists.
            if (current.account.isNotEmpty() &&
                aliases.isNotEmpty() &&
                aliases.any { it.startsWith("cbx.host.v4.") }
            ) {
                v4Versions.forEach { version ->
                    val alias = buildV4Alias(release, version, current.account)
                    if (alias in aliases) {
                        // The returned identity keeps the current APK digest but carries the older
                        // version code, which reproduces the alias that was found.
                        return HostIdentity(
                            release.copy(versionCode = version),
                            alias,
                            current.account,
                        )
                    }
                }
            }
            // v3 aliases ignore the account, so this fallback runs even when the account is empty.
            if (aliases.isEmpty() || aliases.none { it.startsWith("cbx.host.v3.") }) return null
            // The same descending version range is reused, so the highest earlier version with a
            // v3 key wins.
            v4Versions.forEach { version ->
                val alias = buildV3Alias(release, version)
                if (alias in aliases) {
                    return HostIdentity(
                        release.copy(versionCode = version),
                        alias,
                        current.account,
                    )
                }
            }
            return null
        }

        /**
         * The v3 alias uses US-ASCII and omits the account, unlike the UTF-8 v4 alias below.
         */
        private fun buildV3Alias(release: Release, version: Long): String =
            "cbx.host.v3." + sha256Hex(
                (release.packageName + "\n" + version + "\n" + release.signerSha256 + "\n")
                    .toByteArray(Charsets.US_ASCII),
            )

        /**
         * The v4 alias: a digest of the newline-terminated package, version
         * code, signer digest and account.
         */
        private fun buildV4Alias(
            release: Release,
            version: Long,
            account: String,
        ): String = "cbx.host.v4." + sha256Hex(
            (
                release.packageName + "\n" +
                    version + "\n" +
                    release.signerSha256 + "\n" +
                    account + "\n"
                ).toByteArray(Charsets.UTF_8),
        )

        /**
         * Yields 64 lowercase hex characters for any input, including an empty one.
         */
        private fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).toHex()

        private fun ByteArray.toHex(): String = buildString(size * 2) {
            for (b in this@toHex) {
                // Masking with 0xFF removes sign extension, so byte -1 becomes 255 and is written
                // as "ff", while 0x0A is written as "0a".
                val v = b.toInt() and 0xFF
                append("0123456789abcdef"[v ushr 4])
                append("0123456789abcdef"[v and 0x0F])
            }
        }

        /**
         * Read and digest the currently installed signed base artifact. The
         * package is not trusted until its exact version, every split absence,
         * signing-history cardinality and APK-signing-certificate digest all
         * match the expected release identity.
         */
        private fun verifyRelease(
            context: Context,
            expectedPackage: String,
            expectedVersionCode: Long,
            expectedSignerSha256: String,
            devicePrepareContext: Boolean,
        ): Release {
            // The expected signer must be exactly 64 lowercase hex characters; uppercase input is
            // rejected even if it names the same digest.
            require(expectedSignerSha256.matches(Regex("[0-9a-f]{64}"))) {
                "host_signer_configuration"
            }
            val appContext = context.applicationContext
            // The application context must carry the expected package name, and that name must not
            // be one specific excluded package.
            check(
                appContext.packageName == expectedPackage &&
                    appContext.packageName != "com.miniclip.eightballpool",
            ) { "host_context_identity" }
            val applicationFlags = appContext.applicationInfo.flags
            check(
                // The protected identity is only allowed in a non-debuggable build.
                applicationFlags and ApplicationInfo.FLAG_DEBUGGABLE == 0,
            ) { "host_debuggable" }
            // GET_SIGNING_CERTIFICATES is what makes signingInfo available on the returned
            // PackageInfo.
            val installed = appContext.packageManager
                .getPackageInfo(expectedPackage, PackageManager.GET_SIGNING_CERTIFICATES)
            val application = requireNotNull(installed.applicationInfo)
            // The installed version must equal the expected one exactly, and any installed split
            // APK fails the check.
            check(
                installed.longVersionCode == expectedVersionCode &&
                    application.splitSourceDirs.isNullOrEmpty(),
            ) { "host_release_identity" }

            val history = requireNotNull(installed.signingInfo)
            // A multi-signer package is rejected, and the single content signer's DER SHA-256 must
            // equal the expected digest.
            check(!history.hasMultipleSigners()) { "host_multiple_signers" }
            val certificates = requireNotNull(history.apkContentsSigners)
            check(certificates.size == 1 &&
                sha256Hex(certificates.single().toByteArray()) == expectedSignerSha256) {
                "host_signer_identity"
            }

            // Size and modification time are read before hashing so the later re-stat can detect a
            // change during the hash pass.
            val apk = File(application.sourceDir)
            val apkSize = apk.length()
            val apkModified = apk.lastModified()
            // The cache is consulted only in device-prepare mode, and only when the path, size,
            // mtime and all three expected values still match.
            if (devicePrepareContext) {
                cachedRelease?.takeIf {
                    it.matches(
                        apk,
                        expectedPackage,
                        expectedVersionCode,
                        expectedSignerSha256,
                    )
                }?.let { return it.release }
            }
            // Streams the base APK in 64 KiB chunks, so the whole file is never held in memory.
            val digest = MessageDigest.getInstance("SHA-256")
            apk.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            val release = Release(
                packageName = expectedPackage,
                versionCode = expectedVersionCode,
                signerSha256 = expectedSignerSha256,
                apkSha256 = digest.digest().toHex(),
            )
            if (devicePrepareContext) {
                // Re-stat after the hash pass so a changed APK is never bound
                // to this tuple. A cached result is reused only while the
                // path, size and mtime still match.
                check(apk.length() == apkSize && apk.lastModified() == apkModified) {
                    "host_release_identity"
                }
                // Replaces any earlier entry; only device-prepare calls write to the cache.
                cachedRelease = PreparedRelease(
                    source = apk.path,
                    size = apkSize,
                    modified = apkModified,
                    release = release,
                )
            }
            return release
        }

        /**
         * Records the APK's path, size and mtime at hashing time, along with the release that was
         * computed from them.
         */
        private data class PreparedRelease(
            val source: String,
            val size: Long,
            val modified: Long,
            val release: Release,
        ) {
            /**
             * Re-reads size and mtime from disk on every call, so any rewrite that changes either
             * one invalidates the entry.
             */
            fun matches(
                apk: File,
                packageName: String,
                versionCode: Long,
                signerSha256: String,
            ): Boolean =
                apk.path == source &&
                    apk.length() == size &&
                    apk.lastModified() == modified &&
                    release.packageName == packageName &&
                    release.versionCode == versionCode &&
                    release.signerSha256 == signerSha256
        }

        /**
         * Preflight: the expected signed release, the KeyStore type and the EC
         * key generator must be available before any enrollment.
         */
        fun runSelfCheck(context: Context) {
            // Uses fixed expected release values in device-prepare mode, so a passing check also
            // fills the cache that later device-prepare calls with the same values can reuse.
            verifyRelease(
                context,
                "com.altalin.orbit",
                40030L,
                "82f5d628ad093c0c41438652a07c8f97c80e8e24ebb33d2bbca7aacff9eba4aa",
                devicePrepareContext = true,
            )
            // Only instantiates the keystore and the generator, which throws if either is
            // unavailable; no key is created here.
            KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        }
    }
}
