package app.core

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging

/** Keeps the device's FCM topic subscriptions equal to the topics the server names. */
object TopicSync {

    /** Subscribes to new topics, unsubscribes from dropped ones, and stores the set. */
    fun syncTopics(context: Context, topics: Set<String>) {
        val stored = NoticeStore.loadTopics(context)
        val messaging = FirebaseMessaging.getInstance()
        (stored - topics).forEach { messaging.unsubscribeFromTopic(it) }
        (topics - stored).forEach { messaging.subscribeToTopic(it) }
        NoticeStore.saveTopics(context, topics)
    }

    /** After a token change every stored topic is subscribed again. */
    fun resubscribeTopics(context: Context) {
        val messaging = FirebaseMessaging.getInstance()
        NoticeStore.loadTopics(context).forEach { messaging.subscribeToTopic(it) }
    }
}
