/*
 * Formats notices for display: a relative time label, a color and an icon for each kind, and
 * rounded image views. newRoundedImage returns a hidden view at once and queues loadImageInto on
 * one background daemon thread. That method fetches the bitmap, then posts showImageFadeIn back to
 * the view's thread, which reveals and fades in the image.
 */
package app.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object NoticeHelper {
    /** خيط واحد لتحميل صور الإشعارات في الخلفية. */
    private val imageExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "notice-image").apply { isDaemon = true }
    }

    /** نص يقول كم مضى منذ نشر الإشعار، بطريقة مريحة للقراءة. */
    fun timeLabel(issuedAt: Long): String {
        val now = System.currentTimeMillis() / 1000
        // issuedAt is in seconds. A time in the future gives a negative value and falls into the
        // first branch.
        val elapsed = now - issuedAt
        return when {
            elapsed < 60 -> LanguageManager.translate("الآن")
            elapsed < 3600 -> LanguageManager.translate("منذ") + " ${elapsed / 60} " + LanguageManager.translate("د")
            // For example, 7200 s gives hours = 2. From 86400 s on, the label is a medium date in
            // the default locale.
            elapsed < 86_400 -> LanguageManager.translate("منذ") + " ${elapsed / 3600} " + LanguageManager.translate("س")
            else -> DateFormat.getDateInstance(DateFormat.MEDIUM)
                .format(Date(issuedAt * 1000))
        }
    }

    /** لون مميز لكل نوع إشعار. */
    fun kindColor(kind: String): Int = when (kind) {
        "update" -> Palette.gold
        "important" -> Color.rgb(255, 159, 67)
        "offer" -> Color.rgb(169, 139, 255)
        "warning" -> Color.rgb(255, 107, 129)
        else -> Color.rgb(90, 168, 255)
    }

    /** أيقونة صغيرة مناسبة لنوع الإشعار. */
    fun kindIcon(kind: String): String = when (kind) {
        "update" -> "↥"
        "important" -> "★"
        "offer" -> "🎁"
        "warning" -> "⚠"
        else -> "ℹ"
    }

    /** صورة إشعار بزوايا دائرية. تظهر بتأثير تلاشٍ ناعم عند اكتمال التحميل. */
    fun newRoundedImage(context: Context, imageHash: String, radius: Float): ImageView {
        // The view stays GONE until a bitmap arrives, so a failed load takes up no space.
        val view = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            visibility = View.GONE
        }
        view.clipToOutline = true
        // The outline reads the view's width and height on each call, so the rounding follows
        // later size changes.
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
        // Passing only the application context keeps the queued task from holding on to an
        // Activity context.
        val appContext = context.applicationContext
        // With a single thread, loads run one at a time in the order they were queued.
        imageExecutor.execute { loadImageInto(appContext, imageHash, view) }
        return view
    }

    private fun loadImageInto(context: Context, imageHash: String, image: ImageView) {
        val img = NoticeImageLoader.loadNoticeImage(context, imageHash)
        // The view must be changed on its own thread, so the result is posted back to it.
        image.post { showImageFadeIn(img, image) }
    }

    private fun showImageFadeIn(bitmap: Bitmap?, image: ImageView) {
        // A null bitmap, or a view that is no longer attached, leaves the view hidden.
        if (bitmap != null && image.isAttachedToWindow) {
            image.setImageBitmap(bitmap)
            image.visibility = View.VISIBLE
            // The alpha is set to 0 first, so the image fades in from invisible over 260 ms.
            image.alpha = 0f
            image.animate().alpha(1f).setDuration(260).start()
        }
    }
}
