/*
 * Robolectric tests of the notice flow. Each notice is signed with the replacement server's notice
 * key and handed to the app's NoticeService as a push message. The result is then checked through
 * NoticeStore counts and through what the hub's views show. After each push or click the tests
 * call idle(), so queued main-thread work runs before the asserts.
 */
package com.altalin.neonhub.ui

import android.view.View
import app.core.NoticeStore
import app.core.NoticeSync
import com.altalin.neonhub.engine.SessionStore
import com.altalin.neonhub.notice.NoticeService
import com.google.firebase.messaging.RemoteMessage
import com.altalin.neonhub.ui.Harness.click
import com.altalin.neonhub.ui.Harness.idle
import com.altalin.neonhub.ui.Harness.shows
import app.core.ApiClient
import neonhub.server.ReplacementServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NoticesTest {

    companion object {
        /**
         * Builds a notice payload in which only the id, the title and the banner flag vary; the
         * tests find the notice by its title in the views and by its id in NoticeStore.
         */
        fun notice(id: String, title: String, banner: Boolean = false) = JSONObject().put("v", 1).put("op", "show")
            .put("id", id).put("kind", "info").put("title", title).put("body", "Join the table at eight.")
            .put("action", "open_url").put("button", "Open").put("url", "https://cup.example/table").put("banner", banner)
            .put("image", "").put("issued", 1766000000).put("expires", 0)
    }

    private fun push(payload: String, signature: String) {
        // Robolectric builds and creates the service, so its onCreate has run before a message is
        // handed to it.
        val service = Robolectric.buildService(NoticeService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").setData(mapOf("t" to "n", "p" to payload, "s" to signature)).build())
        idle()
    }

    /**
     * ReplacementServer.signed returns the base64url JSON as p and, as s, an ECDSA signature over
     * a domain prefix plus those bytes; both are passed on unchanged.
     */
    private fun push(notice: JSONObject) = ReplacementServer.signed(notice).let { push(it.getString("p"), it.getString("s")) }

    /**
     * Reads the private unreadBadge field by reflection, so renaming that field breaks these tests
     * at run time, not at compile time.
     */
    private fun badge(hub: HubView) = (HubView::class.java.getDeclaredField("unreadBadge").apply { isAccessible = true }.get(hub) as View).visibility

    @Test
    fun signedPushReachesTheBellAndTheSheetOpensIt() {
        val activity = Harness.startActivity()
        val hub = Harness.openHubFor(activity)
        push(notice("1".repeat(32), "Tournament tonight"))
        assertEquals(1, NoticeStore.countUnread(activity))
        assertEquals(View.VISIBLE, badge(hub))
        click(activity.root, "Notifications")
        idle()
        click(activity.root, "Tournament tonight")
        idle()
        assertEquals(0, NoticeStore.countUnread(activity))
        // With no unread notice left, the badge is expected to be INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, badge(hub))
    }

    @Test
    fun tamperedOrDuplicatePushAddsNothing() {
        val activity = Harness.startActivity()
        Harness.openHubFor(activity)
        val signed = ReplacementServer.signed(notice("2".repeat(32), "Cup final"))
        // The same payload and signature arrive twice, then notice 3's payload arrives with notice
        // 2's signature, which does not cover it; only the first delivery may be stored.
        push(signed.getString("p"), signed.getString("s"))
        push(signed.getString("p"), signed.getString("s"))
        push(ReplacementServer.signed(notice("3".repeat(32), "Other")).getString("p"), signed.getString("s"))
        assertEquals(listOf("2".repeat(32)), NoticeStore.loadEntries(activity).map { it.notice.id })
    }

    @Test
    fun syncFromTheServerAddsItsNoticeAndAppliesItsWithdraw() {
        val activity = Harness.startActivity()
        push(notice("fedcba9876543210".repeat(2), "Withdrawn soon"))
        val token = ApiClient().postJson("/v3/account/login", JSONObject().put("username", "neo").put("password", "cyber-pass-1")).getString("accessToken")
        SessionStore.saveSession(activity, SessionStore.Saved("neo", token))
        // The server answers by signing each entry of its notices.json and a withdraw command for
        // each withdrawn id; the assertion expects the id pushed above among those withdrawn and
        // the topics taken from the same file.
        NoticeSync.sync(activity)
        assertEquals(listOf("0123456789abcdef0123456789abcdef"), NoticeStore.loadEntries(activity).map { it.notice.id })
        assertEquals(setOf("cbx_all"), NoticeStore.loadTopics(activity))
    }

    @Test
    fun bannerNoticeShowsOnceTheHubIsOpenAndOpensOnPress() {
        val activity = Harness.startActivity()
        push(notice("4".repeat(32), "Cup tonight", banner = true))
        assertFalse(shows(activity.root, "Cup tonight"))
        Harness.openHubFor(activity)
        assertTrue(shows(activity.root, "Cup tonight"))
        click(activity.root, "Open")
        idle()
        assertEquals("https://cup.example/table", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(0, NoticeStore.countUnread(activity))
        assertFalse(shows(activity.root, "Cup tonight"))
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
