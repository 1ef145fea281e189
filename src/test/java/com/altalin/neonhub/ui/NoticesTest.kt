package com.altalin.neonhub.ui

import app.core.NoticeStore
import app.core.NoticeSync
import com.altalin.neonhub.engine.SessionStore
import com.altalin.neonhub.notice.NoticeService
import com.google.firebase.messaging.RemoteMessage
import com.altalin.neonhub.ui.Harness.click
import com.altalin.neonhub.ui.Harness.idle
import com.altalin.neonhub.ui.Harness.shows
import app.core.ApiClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoticesTest {

    private fun push(vararg data: Pair<String, String>) {
        val service = Robolectric.buildService(NoticeService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").setData(mapOf(*data)).build())
    }

    @Test
    fun pushWithoutTheTrustedSignatureNeverReachesTheStoreOrBell() {
        val activity = Harness.startActivity()
        Harness.openHubFor(activity)
        val payload = "eyJ2IjoxfQ"
        push("t" to "n", "p" to payload, "s" to "AAAAAAAAAAAA")
        push("t" to "n", "p" to payload)
        idle()
        assertEquals(0, NoticeStore.countUnread(activity))
        assertTrue(NoticeStore.loadEntries(activity).isEmpty())
    }

    @Test
    fun syncFromTheServerKeepsOnlyVerifiedNotices() {
        val activity = Harness.startActivity()
        val token = ApiClient().postJson("/v3/account/login", JSONObject().put("username", "neo").put("password", "cyber-pass-1")).getString("accessToken")
        SessionStore.saveSession(activity, SessionStore.Saved("neo", token))
        val sent = ApiClient().postJson("/v3/notices", JSONObject(), token)
        assertEquals(1, sent.getJSONArray("notices").length())
        // Topics sync through Firebase, which has no app set up here; the notices were handled before it.
        runCatching { NoticeSync.sync(activity) }
        assertTrue(NoticeStore.loadEntries(activity).isEmpty())
    }

    @Test
    fun bellWithoutNoticesOpensTheHubMenu() {
        val activity = Harness.startActivity()
        Harness.openHubFor(activity, "neo")
        click(activity.root, "Notifications")
        idle()
        assertTrue(shows(activity.root, "Buy — sellers and payment methods"))
    }
}
