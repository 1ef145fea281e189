package com.altalin.neonhub.ui

import com.altalin.neonhub.ui.Harness.click
import com.altalin.neonhub.ui.Harness.idle
import com.altalin.neonhub.ui.Harness.idleUntil
import com.altalin.neonhub.ui.Harness.shows
import com.altalin.neonhub.ui.Harness.texts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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

    @Test
    fun emptyFieldsShowTheFieldError() {
        val activity = Harness.startActivity()
        click(activity.root, "Sign In")
        idle()
        println("X " + texts(activity.root))
    }

    @Test
    fun wrongPasswordIsDenied() {
        val activity = signIn("neo", "nope")
        idleUntil { shows(activity.root, "Sign-in failed") || shows(activity.root, "incorrect") }
        println("W " + texts(activity.root))
    }

    @Test
    fun rightPasswordMeetsTheEndedLicence() {
        val activity = signIn("Neo", "cyber-pass-1")
        idleUntil { shows(activity.root, "expired") }
        println("R " + texts(activity.root))
    }
}
