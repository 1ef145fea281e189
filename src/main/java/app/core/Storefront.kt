/*
 * Fetches a storefront description from the app API on one background daemon thread, validates it
 * field by field into immutable data classes, and keeps the last successful result in a volatile
 * field that getStorefront reads. Parsing caps array and string lengths, keeps only values
 * matching fixed regexes, and drops entries missing required parts. Avatar bitmaps use the same
 * executor, so storefront and bitmap loads run one at a time in submission order, and decoded
 * bitmaps are cached by path for the life of the process. Every callback runs on the executor
 * thread, not the caller's.
 */
package app.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object Storefront {

    data class Contact(
        val name: String,
        val telegram: String?,
        val whatsapp: String?,
        val photo: String? = null,
        val countries: List<String> = emptyList(),
        val payments: List<String> = emptyList(),
    )

    data class Payment(val id: String, val icon: String, val label: String)

    data class Task(
        val style: String,
        val title: String,
        val body: String,
        val button: String,
        val url: String,
        val done: String,
        val mode: String,
    )

    data class StorefrontData(
        val official: Contact,
        val payments: List<Payment>,
        val countries: List<String>,
        val sellers: List<Contact>,
        val trialVisible: Boolean,
        val trialEnabled: Boolean,
        val task: Task?,
    ) {
        override fun toString(): String =
            "Data(official=$official, payments=$payments, countries=$countries, sellers=$sellers, " +
                "trialVisible=$trialVisible, trialEnabled=$trialEnabled, task=$task)"
    }

    /**
     * Accepts only https URLs whose host uses letters, digits, dots and hyphens; anything after
     * the host must start with a slash, so a port such as ":8080" fails.
     */
    val urlRegex = Regex("""https://[A-Za-z0-9.-]+(/[A-Za-z0-9._~%/?#=&+@:-]*)?""")
    val countryRegex = Regex("[A-Z]{2}")
    val paymentIdRegex = Regex("[a-z]{2,16}")
    /**
     * Daemon thread, so pending work does not keep the process alive.
     */
    val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "storefront").apply { isDaemon = true }
    }
    /**
     * Entries are never evicted; the cache grows with each distinct decoded path.
     */
    val bitmapCache = ConcurrentHashMap<String, Bitmap>()

    @Volatile
    private var storefront: StorefrontData? = null

    fun loadStorefrontAsync(done: (StorefrontData?) -> Unit) {
        executor.execute {
            val loaded = runCatching {
                parseStorefront(ApiClient().getJson("/v3/app/storefront"))
            }.getOrNull()
            // A failed fetch or parse keeps the previous storefront, but done still receives null.
            if (loaded != null) storefront = loaded
            done(loaded)
        }
    }

    fun getStorefront(): StorefrontData? = storefront

    fun loadBitmapAsync(path: String, done: (Bitmap?) -> Unit) {
        executor.execute { done(decodeBitmap(path)) }
    }

    /**
     * Falls back to the raw code when the display name is empty.
     */
    fun countryName(code: String, isArabic: Boolean): String {
        val locale = if (isArabic) Locale("ar") else Locale.ENGLISH
        val value = Locale("", code).getDisplayCountry(locale)
        return value.ifEmpty { code }
    }

    // Maps the two letters of a country code to regional indicator symbols.
    fun flagEmoji(code: String): String {
        // Expects two uppercase A-Z letters, as countryRegex guarantees; "US" gives 0x1F1E6+20 and
        // 0x1F1E6+18, and a shorter string throws.
        val first = 0x1F1E6 + (code[0].code - 'A'.code)
        val second = 0x1F1E6 + (code[1].code - 'A'.code)
        return String(Character.toChars(first)) + String(Character.toChars(second))
    }

    fun decodeBitmap(path: String): Bitmap? {
        // The path check runs before the cache and network, so only avatar paths are ever fetched.
        if (!path.matches(avatarPathRegex)) return null
        bitmapCache[path]?.let { return it }
        return runCatching {
            val bytes = ApiClient().openStream(path).use { stream ->
                stream.readBytes().also { require(it.size <= 600_000) }
            }
            // Undecodable bytes yield null, which is not cached, so the path is fetched again next
            // time.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull()?.also { bitmapCache[path] = it }
    }

    /**
     * Only t.me or wa.me links with a 1 to 80 character path match.
     */
    val contactLinkRegex =
        Regex("""https://(t\.me|wa\.me)/[A-Za-z0-9_./@+-]{1,80}""")

    /**
     * Requires 32 lowercase hex digits, then 1 to 32 letters or digits.
     */
    val avatarPathRegex = Regex("""/v3/app/avatar/[0-9a-f]{32}/[0-9A-Za-z]{1,32}""")

    // Strips control and format characters, trims and caps the length.
    fun JSONObject.optCleanString(key: String, max: Int): String =
        optString(key, "").replace(Regex("[\\p{Cc}\\p{Cf}]"), "").trim().take(max)

    /**
     * Returns null when the key is absent or the value does not match.
     */
    fun JSONObject.parseContactLink(key: String): String? =
        optString(key, "").takeIf { it.matches(contactLinkRegex) }

    fun JSONObject.parseStringList(key: String, regex: Regex): List<String> {
        val array = optJSONArray(key) ?: return emptyList()
        // Only the first 60 entries are read before filtering, so valid entries beyond index 59
        // are lost.
        return (0 until minOf(array.length(), 60))
            .map { array.optString(it) }
            .filter { it.matches(regex) }
    }

    /**
     * A missing "official" object, or a non-object entry in payments or sellers, throws and fails
     * the whole parse.
     */
    fun parseStorefront(json: JSONObject): StorefrontData {
        val rawOfficial = json.getJSONObject("official")
        val officialName = rawOfficial.optCleanString("name", 40)
            .ifEmpty { "@ExampleSeller" }
        val official = Contact(
            name = officialName,
            telegram = rawOfficial.parseContactLink("telegram"),
            whatsapp = rawOfficial.parseContactLink("whatsapp"),
        )
        val paymentsRaw = json.optJSONArray("payments")
        // The cap of 16 applies before filtering, so fewer than 16 payments may survive.
        val payments = (0 until minOf(paymentsRaw?.length() ?: 0, 16)).map {
            paymentsRaw!!.getJSONObject(it)
        }.map {
            Payment(
                id = it.optString("id").takeIf { id -> id.matches(paymentIdRegex) }.orEmpty(),
                icon = it.optCleanString("icon", 4),
                label = it.optCleanString("label", 24),
            )
        }.filter { it.label.isNotEmpty() && it.id.isNotEmpty() }

        // Sellers need a name and at least one contact link.
        val sellersRaw = json.optJSONArray("sellers")
        // At most 30 sellers are read, before the filter removes incomplete ones.
        val sellers = (0 until minOf(sellersRaw?.length() ?: 0, 30)).map {
            sellersRaw!!.getJSONObject(it)
        }.map {
            Contact(
                name = it.optCleanString("name", 40),
                telegram = it.parseContactLink("telegram"),
                whatsapp = it.parseContactLink("whatsapp"),
                photo = it.optString("photo", "")
                    .takeIf { photo -> photo.matches(avatarPathRegex) },
                countries = it.parseStringList("countries", countryRegex),
                payments = it.parseStringList("payments", paymentIdRegex),
            )
        }.filter { it.name.isNotEmpty() && (it.telegram != null || it.whatsapp != null) }

        val trialRaw = json.optJSONObject("trial")
        val taskRaw = trialRaw?.optJSONObject("task")
        val task = taskRaw?.let {
            val url = it.optString("url", "")
            // The task is dropped entirely when its URL fails the regex or exceeds 300 characters.
            if (!url.matches(urlRegex) || url.length > 300) null
            else Task(
                style = it.optString("style", "card")
                    .takeIf { value -> value in setOf("card", "banner", "minimal") } ?: "card",
                title = it.optCleanString("title", 40),
                body = it.optCleanString("body", 220),
                button = it.optCleanString("button", 30),
                url = url,
                done = it.optCleanString("done", 30),
                mode = it.optString("mode", "always")
                    .takeIf { value -> value in setOf("always", "after_first", "skip_wait") }
                    ?: "always",
            )
        }

        return StorefrontData(
            official = official,
            payments = payments,
            countries = json.parseStringList("countries", countryRegex),
            sellers = sellers,
            trialVisible = trialRaw?.optBoolean("visible", true) ?: true,
            trialEnabled = trialRaw?.optBoolean("enabled", false) ?: false,
            task = task,
        )
    }
}
