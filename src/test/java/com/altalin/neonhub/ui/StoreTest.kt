/*
 * Robolectric tests of the store screens and of Storefront parsing. Each UI test first waits until
 * Storefront.getStorefront() is set, so its clicks run only after a storefront has been loaded.
 */
package com.altalin.neonhub.ui

import android.content.Intent
import android.provider.Settings
import app.core.Storefront
import com.altalin.neonhub.ui.Harness.click
import com.altalin.neonhub.ui.Harness.find
import com.altalin.neonhub.ui.Harness.idle
import com.altalin.neonhub.ui.Harness.idleUntil
import com.altalin.neonhub.ui.Harness.shows
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoreTest {

    @Test
    fun buySheetFiltersSellersByCountry() {
        val activity = Harness.startActivity()
        idleUntil { Storefront.getStorefront() != null }
        click(activity.root, "Buy now")
        idle()
        click(activity.root, "Egypt")
        idle()
        assertTrue(shows(activity.root, "Nile Seller") && !shows(activity.root, "Riyadh Seller"))
        click(activity.root, "Saudi Arabia")
        idle()
        assertTrue(shows(activity.root, "Riyadh Seller") && !shows(activity.root, "Nile Seller"))
    }

    @Test
    fun overflowingRowKeepsScrollingAtLowDensity() {
        val activity = Harness.startActivity()
        idleUntil { Storefront.getStorefront() != null }
        // A scale of 0 turns animator-driven motion off, so the scale is set to 1 before the row
        // starts scrolling.
        Settings.Global.putFloat(activity.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        click(activity.root, "Buy now")
        idle()
        // Picks a row whose first child is wider than the row itself, that is, one whose content
        // overflows; if none does, the cast fails.
        val row = find(activity.root) { it is PaymentSheetView.AutoScrollRow && it.getChildAt(0).width > it.width } as PaymentSheetView.AutoScrollRow
        val start = row.scrollX
        // Three idle passes must move scrollX away from its starting value.
        repeat(3) { idle() }
        assertNotEquals(start, row.scrollX)
    }

    @Test
    fun officialTelegramOpensTheStorefrontLink() {
        val activity = Harness.startActivity()
        idleUntil { Storefront.getStorefront() != null }
        click(activity.root, "Official Telegram")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://t.me/ExampleOfficial", intent.dataString)
    }

    @Test
    fun parsingDropsBadLinksIdsAndCountries() {
        // Each field mixes accepted and rejected values. The test expects only the lowercase
        // payment id, only the two-letter uppercase country, only seller B with its countries cut
        // to SA, and the official link dropped.
        val data = Storefront.parseStorefront(JSONObject("""{
            "official": {"name": "", "telegram": "https://evil.example/x"},
            "payments": [{"id": "Card1", "label": "Card"}, {"id": "paypal", "label": "PayPal"}],
            "countries": ["EG", "egy", "S1"],
            "sellers": [{"name": "A", "telegram": "http://t.me/a"}, {"name": "B", "whatsapp": "https://wa.me/1", "countries": ["SA", "x"]}],
            "trial": {"task": {"url": "javascript:alert(1)"}}
        }"""))
        assertEquals("@ExampleSeller", data.official.name)
        assertEquals(null, data.official.telegram)
        assertEquals(listOf("paypal"), data.payments.map { it.id })
        assertEquals(listOf("EG"), data.countries)
        assertEquals(listOf("B"), data.sellers.map { it.name })
        assertEquals(listOf("SA"), data.sellers[0].countries)
        // A task whose link uses a non-web scheme leaves no task, and trialEnabled is expected to
        // be false as well.
        assertEquals(null, data.task)
        assertFalse(data.trialEnabled)
    }
}
