/*
 * Holds a build identity (version, signer digest, fingerprint, APK parts), loaded from
 * GameFingerprint for a Context.
 */
package com.altalin.neonhub.engine

import android.content.Context
import app.core.FingerprintCodec
import app.core.GameFingerprint
import org.json.JSONArray
import org.json.JSONObject

data class GameIdentity(
    val versionName: String,
    val versionCode: Long,
    val signerSha256: String,
    val fingerprint: String,
    val parts: List<FingerprintCodec.ApkEntry>,
) {
    /**
     * Serializes parts in their list order as name/size/sha256 objects; LaunchStore.readManifest
     * rebuilds the parts from this array.
     */
    fun toApkSetJson(): JSONArray = JSONArray().also { array ->
        parts.forEach { apk ->
            array.put(JSONObject().put("name", apk.name).put("size", apk.size).put("sha256", apk.sha256))
        }
    }

    companion object {
        fun load(context: Context): GameIdentity = GameFingerprint.getIdentity(context)
    }
}
