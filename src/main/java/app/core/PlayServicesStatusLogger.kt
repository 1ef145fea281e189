/*
 * Writes Google Play services availability and the install state of four Google packages to
 * LaunchDiagnostics as trace entries tagged with the caller's origin. The availability check runs
 * first, then each package is probed in turn, and each step is wrapped in runCatching so a failure
 * becomes a trace line rather than an exception.
 */
package app.core

import android.content.Context
import com.google.android.gms.common.GoogleApiAvailability

internal object PlayServicesStatusLogger {
    fun logPlayServicesStatus(context: Context, origin: String) {
        // Any exception from the availability query is logged with a summarized error instead of
        // reaching the caller.
        runCatching {
            val apiAvailability = GoogleApiAvailability.getInstance()
            val statusCode = apiAvailability.isGooglePlayServicesAvailable(context)
            LaunchDiagnostics.appendTrace(
                "google-status",
                "origin=$origin code=$statusCode reason=${apiAvailability.getErrorString(statusCode)} resolvable=${apiAvailability.isUserResolvableError(statusCode)}",
            )
        }.onFailure { error ->
            LaunchDiagnostics.appendTrace(
                "google-status",
                "origin=$origin error=${LaunchDiagnostics.summarizeError(error)}",
            )
        }

        listOf(
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.android.vending",
            "com.google.android.play.games",
        ).forEach { packageName ->
            runCatching {
                // A missing package makes getPackageInfo throw, which is logged as unavailable
                // with the exception's class name before the loop moves on.
                val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
                val versionCode = packageInfo.longVersionCode
                // If applicationInfo is null, enabled is written as null.
                LaunchDiagnostics.appendTrace(
                    "google-package",
                    "origin=$origin package=$packageName version=$versionCode enabled=${packageInfo.applicationInfo?.enabled}",
                )
            }.onFailure { error ->
                LaunchDiagnostics.appendTrace(
                    "google-package",
                    "origin=$origin package=$packageName unavailable=${error.javaClass.simpleName}",
                )
            }
        }
    }
}
