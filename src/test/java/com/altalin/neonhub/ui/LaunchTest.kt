package com.altalin.neonhub.ui

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.altalin.neonhub.ui.Harness.idleUntil
import com.altalin.neonhub.ui.Harness.shows
import com.altalin.neonhub.ui.Harness.texts
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private fun launch(prepare: (CyberActivity) -> Unit, expected: String) {
        val activity = Harness.startActivity()
        prepare(activity)
        val hub = Harness.openHubFor(activity)
        hub.launch.performClick()
        assertTrue(texts(activity.root).toString(), idleUntil { shows(activity.root, expected) })
    }

    @Test
    fun blockedDeviceStopsTheLaunch() = launch({
        it.getSharedPreferences("device-guard", 0).edit().putBoolean("blocked", true).commit()
    }, "This device is blocked")

    @Test
    fun missingGameIsReported() = launch({}, "Game not installed")

    @Test
    fun installedGameStopsAtTheHostReleaseCheck() = launch({ activity ->
        val apk = File(activity.cacheDir, "game.apk").apply { writeText("game") }
        val info = PackageInfo().apply {
            packageName = "com.miniclip.eightballpool"
            versionName = "55.1.0"
            longVersionCode = 551
            applicationInfo = ApplicationInfo().apply { packageName = "com.miniclip.eightballpool"; sourceDir = apk.path }
        }
        shadowOf(activity.packageManager).installPackage(info)
    }, "can't open right now")
}
