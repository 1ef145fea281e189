package app.core

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File

/** Hands a verified update APK to the system installer and reports its outcome to AppUpdater. */
object ApkInstaller {
    private const val ACTION = "com.altalin.orbit.APP_UPDATE_STATUS"
    private var receiverRegistered = false

    // The installer answers through a broadcast: a confirmation to show, or the final status.
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    @Suppress("DEPRECATION")
                    val confirmation = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    if (confirmation != null) AppUpdater.onInstallConfirmationRequired(context, confirmation)
                    else AppUpdater.reportFailure()
                }
                // On success the system replaces this app, so nothing is left to do.
                PackageInstaller.STATUS_SUCCESS -> Unit
                else -> AppUpdater.reportFailure()
            }
        }
    }

    /** Writes [file] into a new install session and commits it; throws if that fails. */
    fun installUpdate(context: Context, file: File, update: HostUpdate) {
        val app = context.applicationContext
        registerReceiver(app)
        val installer = app.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(app.packageName)
            setSize(update.bytes)
        }
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                file.inputStream().use { input ->
                    session.openWrite("update.apk", 0, update.bytes).use { output ->
                        input.copyTo(output)
                        session.fsync(output)
                    }
                }
                // Mutable so the installer can add its status extras; explicit so only this app
                // receives it.
                val status = PendingIntent.getBroadcast(
                    app, sessionId, Intent(ACTION).setPackage(app.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
                session.commit(status.intentSender)
            }
        } catch (exception: Exception) {
            runCatching { installer.abandonSession(sessionId) }
            throw exception
        }
    }

    @Synchronized
    private fun registerReceiver(app: Context) {
        if (receiverRegistered) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED)
        } else {
            app.registerReceiver(receiver, IntentFilter(ACTION))
        }
        receiverRegistered = true
    }
}
