package com.altalin.neonhub.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import app.core.AuthSession
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import neonhub.server.ReplacementServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Test helpers: the replacement server, the app's start, the main looper, and what the screen shows. */
object Harness {

    /** Starts the replacement server once and trusts its certificate in this test JVM only. */
    fun startServer(): String {
        val origin = ReplacementServer.start()
        HttpsURLConnection.setDefaultSSLSocketFactory(ReplacementServer.clientTrust().socketFactory)
        return origin
    }

    /**
     * Starts the app as on a device with animations removed (the app then skips its endless
     * motion), signed in nowhere, in English.
     */
    fun startActivity(): CyberActivity {
        val app = RuntimeEnvironment.getApplication()
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        TestKeyStore.install()
        startServer()
        // Frames come with the clock, as on a device, so views that redraw every frame end.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val activity = Robolectric.buildActivity(CyberActivity::class.java).setup().get()
        idle()
        return activity
    }

    /** Opens the hub as a confirmed sign-in does; the tests start behind the host check. */
    fun openHubFor(activity: CyberActivity, user: String = "tester"): HubView {
        val day = 24 * 3600_000L
        val auth = AuthSession.create(user, System.currentTimeMillis() + day, SystemClock.elapsedRealtime() + day, setOf("hub.open", "game.launch"), "a".repeat(64))
        openHub(activity, auth, activity.screen, activity.requestSerial, true)
        idle()
        return activity.scene.hub!!
    }

    fun idle() = repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)) }

    /** Runs the main looper until [done] holds, for up to ten seconds. */
    fun idleUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            if (done()) return true
            Thread.sleep(40)
        }
        return false
    }

    /**
     * A tap at ([x], [y]) in the view's own coordinates, after one frame is drawn (custom-drawn
     * views place their parts while drawing).
     */
    fun tap(view: View, x: Float, y: Float) {
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0))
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

    /** Clicks the first visible view that shows [part] or is described by it, through its nearest clickable parent. */
    fun click(view: View, part: String) {
        val target = requireNotNull(find(view) {
            it.visibility == View.VISIBLE && (it is TextView && part in it.text.toString() || it.contentDescription?.toString() == part)
        }) {
            "no view shows \"$part\" among ${texts(view)}"
        }
        var clickable: View? = target
        while (clickable != null && !clickable.hasOnClickListeners()) clickable = clickable.parent as? View
        (clickable ?: target).performClick()
    }
}
