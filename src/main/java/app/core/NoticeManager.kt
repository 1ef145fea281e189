package app.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import com.altalin.orbit.R

/** Shows notices as system notifications, one per notice id. */
object NoticeManager {
    private const val CHANNEL = "cbx_notices"

    fun showNotice(context: Context, notice: Notice) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Notices", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.android)
            .setContentTitle(notice.title)
            .setContentText(notice.body)
            .setAutoCancel(true)
            .apply {
                if (open != null) {
                    setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE))
                }
            }
            .build()
        manager.notify(notice.id, 0, notification)
    }

    fun cancelNotice(context: Context, id: String) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(id, 0)
    }
}
