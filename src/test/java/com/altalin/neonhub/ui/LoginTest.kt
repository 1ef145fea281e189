package com.altalin.neonhub.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.provider.Settings
import app.core.ApiClient
import app.core.Storefront
import com.altalin.neonhub.engine.SessionStore
import com.altalin.neonhub.ui.Harness.click
import com.altalin.neonhub.ui.Harness.idle
import com.altalin.neonhub.ui.Harness.idleUntil
import com.altalin.neonhub.ui.Harness.shows
import com.altalin.neonhub.ui.Harness.texts
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private fun signIn(user: String, password: String): CyberActivity {
        val activity = Harness.startActivity()
        val form = activity.form!!
        form.user.setText(user)
        form.password.setText(password)
        click(activity.root, "Sign In")
        return activity
    }

    private fun awaitShown(activity: CyberActivity, text: String) =
        assertTrue(texts(activity.root).toString(), idleUntil { shows(activity.root, text) })

    @Test
    fun emptyFieldsShowTheFieldError() {
        val activity = Harness.startActivity()
        click(activity.root, "Sign In")
        idle()
        assertTrue(shows(activity.root, "Enter your username"))
        activity.form!!.user.setText("neo")
        click(activity.root, "Sign In")
        idle()
        assertTrue(texts(activity.root).toString(), shows(activity.root, "Enter your password"))
    }

    @Test
    fun wrongPasswordIsDenied() = awaitShown(signIn("neo", "nope"), "Sign-in failed")

    @Test
    fun rightPasswordMeetsTheEndedLicenceAndKeepsNoSession() {
        val activity = signIn("Neo", "cyber-pass-1")
        awaitShown(activity, "Your key has expired")
        assertNull(SessionStore.loadSession(activity))
    }

    @Test
    fun requiredUpdateStopsLogin() = awaitShown(signIn("legacy", "old-pass-2"), "Update the app to activate this phone")

    @Test
    fun savedSessionIsRefreshedAtStart() {
        Harness.startServer()
        TestKeyStore.install()
        val token = ApiClient().postJson("/v3/account/login", JSONObject().put("username", "neo").put("password", "cyber-pass-1")).getString("accessToken")
        SessionStore.saveSession(RuntimeEnvironment.getApplication(), SessionStore.Saved("neo", token))
        val activity = Robolectric.buildActivity(CyberActivity::class.java).setup().get()
        awaitShown(activity, "Your key has expired")
    }

    @Test
    fun passwordToggleAndPasteFromClipboard() {
        val activity = Harness.startActivity()
        val form = activity.form!!
        assertTrue(form.password.transformationMethod != null)
        click(activity.root, "Show password")
        assertNull(form.password.transformationMethod)
        activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("account", "neo  cyber-pass-1"))
        click(activity.root, "Paste")
        assertEquals("neo", form.user.text.toString())
        assertEquals("cyber-pass-1", form.password.text.toString())
    }

    @Test
    fun grantedTrialTaskIsClaimedOnceWhenTappedTwice() {
        val activity = Harness.startActivity()
        Settings.Global.putFloat(activity.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        var claims = 0
        RewardOverlay.show(activity.root, Storefront.Task("card", "Join the channel", "", "Join now", "https://t.me/ExampleOfficial", "Take the gift", "")) { claims++ }
        click(activity.root, "Join now")
        activity.root.dispatchWindowFocusChanged(false)
        repeat(4) { idle() }
        activity.root.dispatchWindowFocusChanged(true)
        click(activity.root, "Take the gift")
        click(activity.root, "Take the gift")
        assertEquals(1, claims)
    }

    @Test
    fun freeTrialIsRefusedAtTheHostCheck() {
        val activity = Harness.startActivity()
        assertTrue(idleUntil { Storefront.getStorefront() != null })
        click(activity.root, "Try for free")
        awaitShown(activity, "Couldn't start")
        assertFalse(shows(activity.root, "Sign out"))
    }
}
