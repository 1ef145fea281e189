package app.core

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

/** Verified notices kept in shared preferences, with read state and queued acks. */
object NoticeStore {

    private const val KEY_ASKED = "asked"
    private const val KEY_TOPICS = "topics"
    private const val KEY_ITEMS = "items"            // stored notices
    private const val KEY_WITHDRAWN = "withdrawn"    // ids of withdrawn notices
    private const val KEY_ACKS = "acks"              // queued ack events

    private const val MAX_ITEMS = 50
    private const val MAX_WITHDRAWN = 100

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Invoked on the main thread by [notifyChanged]. */
    @Volatile
    private var refreshCallback: (() -> Unit)? = null

    /** Stored topics. */
    fun loadTopics(context: Context): Set<String> = synchronized(this) {
        val array = readArray(context, KEY_TOPICS)
        (0 until array.length()).map { array.optString(it) }.toSet()
    }

    fun saveTopics(context: Context, topics: Set<String>) = synchronized(this) {
        saveArray(context, KEY_TOPICS, JSONArray(topics.toList()))
    }

    /**
     * Stores a signed notice, if it is not expired, not withdrawn and not stored already.
     * Returns the notice, or null when nothing was added.
     */
    fun addNotice(context: Context, payload: String, signature: String): Notice? =
        synchronized(this) {
            // Verification and parsing run before any stored array is read, so an exception here
            // leaves the store unchanged.
            val notice = Notice.parse(SignatureVerifier.parseSignedJson(payload, signature))
            if (notice.isExpired()) return null
            val withdrawn = readArray(context, KEY_WITHDRAWN)
            for (i in 0 until withdrawn.length()) {
                if (withdrawn.optString(i) == notice.id) return null
            }
            val items = readArray(context, KEY_ITEMS)
            for (i in 0 until items.length()) {
                if (items.getJSONObject(i).optString("id") == notice.id) return null
            }
            val list = (0 until items.length()).map { items.getJSONObject(it) }.toMutableList()
            // The payload and signature are stored raw, and every load verifies them again.
            list += JSONObject()
                .put("id", notice.id)
                .put("p", payload)
                .put("s", signature)
                .put("read", false)
                .put("issued", notice.issued)
            // Newest first, so the oldest are dropped past the cap.
            list.sortWith(compareByDescending<JSONObject> { it.optLong("issued") })
            // Sorting by issued time before the cap keeps the 50 newest. With 51 items, the one
            // with the smallest issued value is dropped.
            saveArray(context, KEY_ITEMS, JSONArray(list.take(MAX_ITEMS)))
            notice
        }

    /**
     * Applies a signed `op:"withdraw", id:"<32-hex>"` command, removing that
     * notice. Returns the withdrawn id, or null if it wasn't stored. Withdrawn
     * ids are remembered so the notice is not added again.
     */
    fun withdrawNotice(context: Context, payload: String, signature: String): String? =
        synchronized(this) {
            val obj = SignatureVerifier.parseSignedJson(payload, signature)
            require(obj.getInt("v") == 1 && obj.getString("op") == "withdraw")
            val id = obj.getString("id")
            require(id.matches(Regex("[0-9a-f]{32}")))

            val items = readArray(context, KEY_ITEMS)
            val kept = JSONArray()
            var removed = false
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                if (item.optString("id") == id) removed = true else kept.put(item)
            }
            // The rewrite happens even when no item matched.
            saveArray(context, KEY_ITEMS, kept)

            // The id is remembered even when no notice was stored, so a later addNotice for it
            // returns null.
            val withdrawn = readArray(context, KEY_WITHDRAWN)
            var already = false
            for (i in 0 until withdrawn.length()) {
                if (withdrawn.optString(i) == id) {
                    already = true
                    break
                }
            }
            if (!already) {
                withdrawn.put(id)
                val tomb = (0 until withdrawn.length()).map { withdrawn.optString(it) }
                // Only the latest 100 ids are kept. Once 101 have been recorded, the oldest can be
                // added again.
                saveArray(context, KEY_WITHDRAWN, JSONArray(tomb.takeLast(MAX_WITHDRAWN)))
            }
            // A null result does not mean the command was ignored, because the id may still have
            // been recorded above.
            if (removed) id else null
        }

    /** Stored notices that are not expired, newest first, with read state. */
    fun loadEntries(context: Context): List<Entry> = synchronized(this) {
        val items = readArray(context, KEY_ITEMS)
        // Seconds, computed once for all entries. For example, 12_345 ms becomes 12.
        val now = System.currentTimeMillis() / 1000

        val entries = (0 until items.length()).mapNotNull { i ->
            val item = items.getJSONObject(i)
            // Items that fail verification or parsing are skipped here but stay stored.
            runCatching {
                Entry(
                    Notice.parse(
                        SignatureVerifier.parseSignedJson(item.getString("p"), item.getString("s"))
                    ),
                    item.optBoolean("read")
                )
            }.getOrNull()
        }

        entries.filter { !it.notice.isExpired(now) }
    }

    /** The first unread banner notice, if any. */
    fun findUnreadNotice(context: Context): Notice? =
        loadEntries(context).firstOrNull { !it.read && it.notice.banner }?.notice

    fun findNotice(context: Context, id: String): Notice? =
        loadEntries(context).firstOrNull { it.notice.id == id }?.notice

    fun countUnread(context: Context): Int = loadEntries(context).count { !it.read }

    /** Marks the notice with [id] as read, or all of them when [id] is null. */
    fun markRead(context: Context, id: String?) = synchronized(this) {
        val items = readArray(context, KEY_ITEMS)
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            // A null id marks every item as read. An unknown id writes the array back unchanged.
            if (id == null || item.optString("id") == id) {
                item.put("read", true)
            }
        }
        saveArray(context, KEY_ITEMS, items)
    }

    /** Queues an event for a notice; at most 200 are kept. */
    fun recordAck(context: Context, id: String, event: String) = synchronized(this) {
        val acks = readArray(context, KEY_ACKS)
        // Once 200 acks are queued, new events are dropped and the oldest are kept.
        if (acks.length() < 200) {
            acks.put(JSONObject().put("id", id).put("event", event))
        }
        saveArray(context, KEY_ACKS, acks)
    }

    fun takeAcks(context: Context): List<Pair<String, String>> = synchronized(this) {
        val acks = readArray(context, KEY_ACKS)
        // The queue is emptied before its entries are read back, so the returned list is the only
        // copy.
        saveArray(context, KEY_ACKS, JSONArray())
        (0 until acks.length()).map {
            val ack = acks.getJSONObject(it)
            ack.getString("id") to ack.getString("event")
        }
    }

    fun wasAsked(context: Context): Boolean = prefs(context).getBoolean(KEY_ASKED, false)
    fun markAsked(context: Context) = prefs(context).edit().putBoolean(KEY_ASKED, true).apply()

    fun setCallback(callback: (() -> Unit)?) {
        refreshCallback = callback
    }

    /** Drops stored items and queued acks. */
    fun clearStored(context: Context) = synchronized(this) {
        // Topics, withdrawn ids and the asked flag survive, so withdrawn notices stay blocked.
        prefs(context).edit().remove(KEY_ITEMS).remove(KEY_ACKS).apply()
    }

    fun notifyChanged() {
        // The callback is read once. When it is null, nothing is posted.
        refreshCallback?.let { cb -> mainHandler.post { cb() } }
    }

    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("cbx_notices", Context.MODE_PRIVATE)

    /** Reads a stored array, or an empty one when missing or unreadable. */
    fun readArray(context: Context, key: String): JSONArray =
        runCatching { JSONArray(prefs(context).getString(key, "[]")) }
            .getOrNull() ?: JSONArray()

    /**
     * apply() writes to disk asynchronously, but later reads in this process see the new value at
     * once.
     */
    fun saveArray(context: Context, key: String, array: JSONArray) {
        prefs(context).edit().putString(key, array.toString()).apply()
    }

    data class Entry(val notice: Notice, val read: Boolean)
}
