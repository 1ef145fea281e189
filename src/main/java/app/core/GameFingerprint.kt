package app.core

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.altalin.neonhub.engine.GameIdentity
import java.io.File

/** Reads the installed game's identity: version, single signer, and the name, size and SHA-256 of each APK. */
object GameFingerprint {
    private const val GAME_PACKAGE = "com.miniclip.eightballpool"
    private val cache = ComputedCache()

    /** Throws when the game is not installed or has no single signer; read again once the installed copy changes. */
    fun getIdentity(context: Context): GameIdentity = cache.getOrLoad({ snapshot(context) }) { readIdentity(context) }

    /** The installed copy without reading it: version, update time, and each APK's path, size and time. */
    private fun snapshot(context: Context): List<Any> {
        val info = context.packageManager.getPackageInfo(GAME_PACKAGE, 0)
        return listOf(info.longVersionCode, info.lastUpdateTime) + apkPaths(info).map { File(it).run { listOf(path, length(), lastModified()) } }
    }

    private fun apkPaths(info: PackageInfo): List<String> {
        val application = requireNotNull(info.applicationInfo)
        return listOf(application.sourceDir) + application.splitSourceDirs.orEmpty().toList()
    }

    private fun readIdentity(context: Context): GameIdentity {
        val info = context.packageManager.getPackageInfo(GAME_PACKAGE, PackageManager.GET_SIGNING_CERTIFICATES)
        val signing = requireNotNull(info.signingInfo)
        check(!signing.hasMultipleSigners()) { "game_multiple_signers" }
        val signer = requireNotNull(signing.apkContentsSigners).single()
        val parts = apkPaths(info).map { path ->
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
