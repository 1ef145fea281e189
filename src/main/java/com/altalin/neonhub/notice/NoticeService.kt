package com.altalin.neonhub.notice

import app.core.NoticeManager
import app.core.NoticeStore
import app.core.NoticeSync
import app.core.TopicSync
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives FCM data messages: t="n" adds and shows a notice, t="w" withdraws one.
 */
class NoticeService : FirebaseMessagingService() {

    /**
     * Messages of either type are dropped unless both "p" and "s" are present. Any other "t" value
     * does nothing.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val payload = data["p"]
        val signature = data["s"]
        if (payload == null || signature == null) return
        try {
            when (data["t"]) {
                "n" -> {
                    val notice = NoticeStore.addNotice(this, payload, signature)
                    // A null result from addNotice means nothing is shown, acknowledged or
                    // announced to listeners.
                    if (notice != null) {
                        NoticeManager.showNotice(this, notice)
                        NoticeSync.queueAck(this, notice.id, "received")
                        NoticeStore.notifyChanged()
                    }
                }
                "w" -> {
                    val id = NoticeStore.withdrawNotice(this, payload, signature)
                    if (id != null) {
                        NoticeManager.cancelNotice(this, id)
                        NoticeStore.notifyChanged()
                    }
                }
            }
        } catch (e: Throwable) {
            // Failures while handling a message are ignored.
        }
    }

    /**
     * A token change triggers topic resubscription; the token itself is not kept here.
     */
    override fun onNewToken(token: String) {
        TopicSync.resubscribeTopics(this)
    }
}
