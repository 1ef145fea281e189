package app.core

import android.content.Context
import android.content.pm.PackageManager
import com.altalin.neonhub.engine.GameIdentity
import java.io.File

/** Reads the installed game's identity: version, single signer, and the name, size and SHA-256 of each APK. */
object GameFingerprint {
    private const val GAME_PACKAGE = "com.miniclip.eightballpool"

    /** Throws when the game is not installed or has no single signer. */
    fun getIdentity(context: Context): GameIdentity {
        val info = context.packageManager.getPackageInfo(GAME_PACKAGE, PackageManager.GET_SIGNING_CERTIFICATES)
        val application = requireNotNull(info.applicationInfo)
        val signing = requireNotNull(info.signingInfo)
        check(!signing.hasMultipleSigners()) { "game_multiple_signers" }
        val signer = requireNotNull(signing.apkContentsSigners).single()
        val apks = listOf(application.sourceDir) + application.splitSourceDirs.orEmpty().toList()
        val parts = apks.map { path ->
            val file = File(path)
            FingerprintCodec.ApkEntry(file.name, file.length(), PayloadCodec.sha256Hex(file))
        }
        val versionName = requireNotNull(info.versionName)
        val signerSha256 = PayloadCodec.sha256Hex(signer.toByteArray())
        return GameIdentity(
            versionName = versionName,
            versionCode = info.longVersionCode,
            signerSha256 = signerSha256,
            fingerprint = FingerprintCodec.computeIdentity(versionName, info.longVersionCode, signerSha256, parts),
            parts = parts,
        )
    }
}
