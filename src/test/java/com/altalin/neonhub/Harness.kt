package com.altalin.neonhub

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import javax.net.ssl.HttpsURLConnection
import neonhub.server.ReplacementServer
import org.robolectric.Shadows.shadowOf

/** Test helpers: the replacement server, the main looper, and what the screen shows. */
object Harness {

    /** Starts the replacement server once and trusts its certificate in this test JVM only. */
    fun startServer(): String {
        val origin = ReplacementServer.start()
        HttpsURLConnection.setDefaultSSLSocketFactory(ReplacementServer.clientTrust().socketFactory)
        return origin
    }

    /** Runs the main looper until [done] holds, for up to ten seconds. */
    fun idleUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(40)
        }
        return false
    }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun shows(view: View, part: String): Boolean = texts(view).any { part in it }

    fun find(view: View, test: (View) -> Boolean): View? = when {
        test(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), test) }
        else -> null
    }

    /** Clicks the first visible view whose text contains [part], through its nearest clickable parent. */
    fun click(view: View, part: String) {
        val target = requireNotNull(find(view) { it.visibility == View.VISIBLE && it is TextView && part in it.text.toString() }) {
            "no view shows \"$part\" among ${texts(view)}"
        }
        var clickable: View? = target
        while (clickable != null && !clickable.hasOnClickListeners()) clickable = clickable.parent as? View
        (clickable ?: target).performClick()
    }
}
