package com.altalin.neonhub.ui

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Process
import app.core.PayloadCodec
import com.altalin.neonhub.engine.DeviceGuard
import com.altalin.neonhub.engine.GameIdentity
import com.altalin.neonhub.engine.LaunchStore
import com.altalin.neonhub.ui.Harness.idleUntil
import com.altalin.neonhub.ui.Harness.shows
import com.altalin.neonhub.ui.Harness.texts
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSigningInfo

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private fun launch(prepare: (CyberActivity) -> Unit, expected: String): CyberActivity {
        val activity = Harness.startActivity()
        prepare(activity)
        val hub = Harness.openHubFor(activity)
        hub.launch.performClick()
        assertTrue(texts(activity.root).toString(), idleUntil { shows(activity.root, expected) })
        return activity
    }

    /** Installs the game on the device with one signer and one APK, whose file is returned. */
    private fun installGame(activity: CyberActivity): File {
        val apk = File(activity.cacheDir, "game.apk").apply { writeText("game") }
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.miniclip.eightballpool"
            versionName = "55.1.0"
            longVersionCode = 551
            applicationInfo = ApplicationInfo().apply { packageName = "com.miniclip.eightballpool"; sourceDir = apk.path }
            signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature("0a0b0c"))) }
        })
        return apk
    }

    @Test
    fun blockedDeviceStopsTheLaunch() {
        launch({ it.getSharedPreferences("device-guard", 0).edit().putBoolean("blocked", true).commit() }, "This device is blocked")
    }

    @Test
    fun usbEventDoesNotPostponeTheTamperKill() {
        val activity = Harness.startActivity()
        DeviceGuard::class.java.getDeclaredMethod("onDetected", String::class.java).apply { isAccessible = true }.invoke(DeviceGuard, "debugger")
        activity.sendBroadcast(Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true).putExtra("configured", true))
        Harness.idle()
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun launchReclaimsLeftLaunchesAndClosesThePendingSessionBeforeFindingNoGame() {
        lateinit var left: File
        lateinit var leased: File
        val activity = launch({ activity ->
            val root = File(activity.noBackupFilesDir, "engine-launches")
            left = File(root, "1".repeat(32)).apply { mkdirs(); File(this, "library.part").writeText("x"); File(this, "manifest.json").writeText("{}") }
            leased = File(root, "2".repeat(32)).apply { mkdirs(); File(this, "manifest.json").writeText("{}") }
            LaunchStore.acquireLease(leased)
            activity.getSharedPreferences("engine-pending-close-store-v4", 0).edit().putString("receipt", JSONObject()
                .put("sessionId", "3".repeat(32)).put("expires", System.currentTimeMillis() / 1000 + 600).put("device", "d".repeat(64))
                .put("authFingerprint", PayloadCodec.sha256Hex("a".repeat(64).toByteArray())).toString()).commit()
        }, "Game not installed")
        assertEquals(listOf<String>(), left.list()!!.filter { it != "lease.lock" })
        assertTrue(File(leased, "manifest.json").exists())
        // Probing the lease, at launch and here, leaves its lock held for other processes too.
        assertTrue(LaunchStore.hasActiveLease(activity))
        val inode = Files.getAttribute(File(leased, "lease.lock").toPath(), "unix:ino")
        assertTrue(File("/proc/locks").readLines().any { Regex(" ${ProcessHandle.current().pid()} \\S+:$inode ") in it })
        // Only an answer from the server drops a receipt that is still valid for the token.
        assertNull(activity.getSharedPreferences("engine-pending-close-store-v4", 0).getString("receipt", null))
    }

    @Test
    fun gameIdentityIsReadAgainAfterTheInstalledGameChanges() {
        val activity = Harness.startActivity()
        val apk = installGame(activity)
        val first = GameIdentity.load(activity)
        assertEquals(first, GameIdentity.load(activity))
        apk.writeText("game, updated")
        assertNotEquals(first.fingerprint, GameIdentity.load(activity).fingerprint)
    }

    @Test
    fun installedGameStopsAtTheHostReleaseCheck() {
        launch({ installGame(it) }, "can't open right now")
    }
}
