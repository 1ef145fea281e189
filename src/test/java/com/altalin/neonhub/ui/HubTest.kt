package com.altalin.neonhub.ui

import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import app.core.CarouselView
import app.core.LanguageSwitch
import app.core.NavTabBar
import app.core.NoticeStore
import com.altalin.neonhub.ui.Harness.click
import com.altalin.neonhub.ui.Harness.find
import com.altalin.neonhub.ui.Harness.idle
import com.altalin.neonhub.ui.Harness.shows
import com.altalin.neonhub.ui.Harness.tap
import com.altalin.neonhub.ui.Harness.texts
import neonhub.server.ReplacementServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HubTest {

    @Test
    fun carouselTapOnVideoShowsComingSoon() {
        val activity = Harness.startActivity()
        val hub = Harness.openHubFor(activity)
        val carousel = find(hub) { it is CarouselView }!!
        val accessibility = shadowOf(activity.getSystemService(AccessibilityManager::class.java))
        accessibility.setEnabled(true)
        tap(carousel, carousel.width / 2f, carousel.height / 2f)
        idle()
        assertTrue(texts(activity.root).toString(), shows(activity.root, "Video coming soon"))
        // A screen reader speaks the banner as it is shown, in the app's language.
        assertEquals("[Video coming soon]", accessibility.sentAccessibilityEvents.last { it.eventType == AccessibilityEvent.TYPE_ANNOUNCEMENT }.text.toString())
    }

    @Test
    fun tabsOpenAccountAndSettingsThenSignOutReturnsToLoginAndClearsNotices() {
        val activity = Harness.startActivity()
        val hub = Harness.openHubFor(activity, "neo")
        ReplacementServer.signed(NoticesTest.notice("5".repeat(32), "Cup final")).let { NoticeStore.addNotice(activity, it.getString("p"), it.getString("s")) }
        NoticeStore.saveTopics(activity, setOf("cbx_all"))
        val bar = find(hub) { it is NavTabBar }!!
        tap(bar, bar.width / 6f, bar.height / 2f)
        idle()
        assertTrue(shows(activity.root, "CYBER BALL GAMING HUB  •  v4.0.30"))
        tap(bar, bar.width * 5 / 6f, bar.height / 2f)
        idle()
        assertTrue(shows(activity.root, "neo"))
        click(activity.root, "Sign out")
        idle()
        assertTrue(texts(activity.root).toString(), shows(activity.root, "Sign In"))
        assertTrue(Harness.idleUntil { NoticeStore.loadEntries(activity).isEmpty() && NoticeStore.loadTopics(activity).isEmpty() })
    }

    @Test
    fun languageSwitchRebuildsInArabicAndPersists() {
        val activity = Harness.startActivity()
        val hub = Harness.openHubFor(activity)
        val bar = find(hub) { it is NavTabBar }!!
        tap(bar, bar.width / 6f, bar.height / 2f)
        idle()
        val switch = find(activity.root) { it is LanguageSwitch }!!
        tap(switch, switch.width * 0.9f, switch.height / 2f)
        idle()
        assertTrue(texts(activity.root).toString(), shows(activity.root, "مميزات BALL8"))
        val again = Harness.startActivity()
        assertTrue(shows(again.root, "تسجيل الدخول"))
    }

    @Test
    fun featuresCardOpensItsSheetAndMenuShowsAccountAndBuy() {
        val activity = Harness.startActivity()
        Harness.openHubFor(activity, "neo")
        click(activity.root, "BALL8 Features")
        idle()
        assertTrue(shows(activity.root, "Everything in your version at a glance"))
        click(activity.root, "Got it")
        click(activity.root, "Menu")
        idle()
        assertTrue(shows(activity.root, "neo") && shows(activity.root, "Buy — sellers and payment methods"))
    }
}
