/*
 * Keeps locally stored notices, topic subscriptions and acknowledgements in step with a server.
 * All background work runs on one daemon thread, so syncs, clears and ack flushes run one at a
 * time in the order they were submitted. sync sends the device id, stores new notices with a
 * "received" ack for each, withdraws listed notices and cancels them, applies filtered topics,
 * then flushes queued acks. Acks are always queued in NoticeStore first and leave the queue only
 * through flushAcks, which puts back anything it could not send.
 */
package app.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.altalin.neonhub.engine.HostIdentity
import com.altalin.neonhub.engine.SessionStore
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object NoticeSync {
    /**
     * One worker thread serializes every task; as a daemon thread it does not keep the process
     * alive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "notice-sync").apply { isDaemon = true }
    }
    @Volatile private var cachedDeviceId: String? = null
    private val hexIdPattern = Regex("[0-9a-f]{64}")

    /* Rebuilds state from the server, then invokes the callback on the
       main thread whether or not the sync succeeded. */
    fun syncAsync(context: Context, callback: (() -> Unit)?) {
        val app = context.applicationContext
        executor.execute {
            // Failures are swallowed, so the callback still runs after a failed sync.
            runCatching { sync(app) }
            if (callback != null) Handler(Looper.getMainLooper()).post(callback)
        }
    }

    fun clearAsync(context: Context) {
        val app = context.applicationContext
        executor.execute { clear(app) }
    }

    fun queueAck(context: Context, id: String, event: String) {
        val app = context.applicationContext
        // The ack is recorded before the background flush, so it stays queued even if the flush
        // fails.
        NoticeStore.recordAck(app, id, event)
        executor.execute { runCatching { flushAcks(app) } }
    }

    private fun clear(context: Context) {
        // Syncing to an empty set drops every topic subscription; resetting the cached id makes
        // the next lookup recompute it.
        TopicSync.syncTopics(context, emptySet())
        NoticeStore.clearStored(context)
        cachedDeviceId = null
    }

    fun sync(context: Context) {
        // Without a session nothing is sent and no local state changes.
        val session = SessionStore.loadSession(context) ?: return
        val deviceId = currentDeviceId(context)
        val payload = JSONObject()
        if (deviceId.isNotEmpty()) payload.put("device", deviceId)
        val result = ApiClient().postJson("/v3/notices", payload, session.token)
        var changed = false
        val notices = result.getJSONArray("notices")
        for (n in 0 until notices.length()) {
            val item = notices.getJSONObject(n)
            // Each notice is stored on its own; an item that throws or yields null is skipped
            // without stopping the loop, and only stored notices count as a change.
            val saved = runCatching {
                NoticeStore.addNotice(context, item.getString("p"), item.getString("s"))
            }.getOrNull()
            if (saved != null) {
                changed = true
                NoticeStore.recordAck(context, saved.id, "received")
            }
        }
        val withdrawn = result.getJSONArray("withdrawn")
        for (n in 0 until withdrawn.length()) {
            val item = withdrawn.getJSONObject(n)
            val id = runCatching {
                NoticeStore.withdrawNotice(context, item.getString("p"), item.getString("s"))
            }.getOrNull()
            if (id != null) {
                changed = true
                NoticeManager.cancelNotice(context, id)
            }
        }
        // Only topics matching "cbx_" plus 1 to 40 lowercase letters, digits or underscores are
        // kept, so "cbx_news" passes and "CBX_news" is dropped.
        val topics = result.getJSONArray("topics").let { array ->
            (0 until array.length()).map { array.getString(it) }
        }.filter { it.matches(Regex("cbx_[a-z0-9_]{1,40}")) }.toSet()
        TopicSync.syncTopics(context, topics)
        flushAcks(context, session.token, deviceId)
        // Listeners are notified once, and only if a notice was stored or withdrawn.
        if (changed) NoticeStore.notifyChanged()
    }

    /* Uses only the device id already cached; it is not looked up here. */
    private fun flushAcks(context: Context) {
        val session = SessionStore.loadSession(context) ?: return
        // When no id has been cached yet, acks go out without a device field.
        flushAcks(context, session.token, cachedDeviceId ?: "")
    }

    fun flushAcks(context: Context, token: String, deviceId: String) {
        // The queue is taken out whole; anything not sent must be recorded again or it is lost.
        val pending = NoticeStore.takeAcks(context)
        for ((index, ack) in pending.withIndex()) {
            val (id, event) = ack
            val body = JSONObject().put("id", id).put("event", event)
            if (deviceId.isNotEmpty()) body.put("device", deviceId)
            try {
                // On the first failure the failed ack and every later one are queued again and
                // flushing stops; with five pending and a failure at index 2, acks 2, 3 and 4 go
                // back.
                ApiClient().postJson("/v3/notices/ack", body, token)
            } catch (e: Exception) {
                /* Store-and-forward: keep this and every unsent acknowledgement queued. */
                pending.drop(index).forEach { NoticeStore.recordAck(context, it.first, it.second) }
                return
            }
        }
    }

    fun currentDeviceId(context: Context): String {
        // An empty string is cached too, so a failed lookup is not retried until clear resets the
        // cache.
        cachedDeviceId?.let { return it }
        val enrollment = runCatching {
            val identity = HostIdentity.createIdentity(
                context,
                "com.altalin.orbit",
                40030L,
                "82f5d628ad093c0c41438652a07c8f97c80e8e24ebb33d2bbca7aacff9eba4aa"
            )
            if (identity.hasKey()) identity.readEnrollment().device else ""
        }.getOrDefault("")
        // Only an id of exactly 64 lowercase hex characters is kept; anything else, including a
        // failed lookup, becomes "".
        val id = if (hexIdPattern.matches(enrollment)) enrollment else ""
        cachedDeviceId = id
        return id
    }
}
