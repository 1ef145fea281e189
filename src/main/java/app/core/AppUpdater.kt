/*
 * Downloads, verifies and installs a newer build of the running app, and keeps one process-wide
 * update state that listeners observe on the main thread. A check starts from initialize or
 * checkOnce and runs on a single background thread. That thread gets an attested update from
 * UpdateSourceHolder, streams it into the cache, retries transient failures and checks size,
 * SHA-256, package, version and signer before publishing Ready. Ready leads to startInstall,
 * either at once when a live activity is bound or when one resumes, and it may first send the user
 * to the unknown-sources settings screen. Shared fields are guarded by lock, and every state
 * change is posted through mainHandler to the registered listeners.
 */
package app.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object AppUpdater {

    /**
     * Every Failed state built in this object carries this message.
     */
    private const val FAILURE_MESSAGE =
        "\u062a\u0639\u0630\u0631 \u062a\u062d\u062f\u064a\u062b \u0627\u0644\u062a\u0637\u0628\u064a\u0642. \u062d\u0627\u0648\u0644 \u0645\u062c\u062f\u062f\u064b\u0627."

    /**
     * Each assignment, from any thread, posts notifyListeners to the main looper. That method
     * reads state again when it runs, so a quick series of writes can reach listeners as repeats
     * of the latest value instead of each step.
     */
    @Volatile var state: UpdateState = UpdateState.Idle
        private set(value) {
            field = value
            mainHandler.post { notifyListeners() }
        }

    /**
     * Set when startInstall finds that the app may not request package installs. onActivityResumed
     * reads it to continue the install once the user grants permission.
     */
    @Volatile var isUnknownSourcesBlocked = false
        private set

    /**
     * Holds the last install confirmation intent so launchPendingIntent can show it again;
     * restoreState, reportFailure and clearUpdate drop it.
     */
    @Volatile var pendingIntent: Intent? = null

    /**
     * Copy-on-write lets notifyListeners iterate while a listener removes itself through the
     * lambda returned by addListener.
     */
    private val listeners = CopyOnWriteArrayList<(UpdateState) -> Unit>()

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards the flags, pending update, downloaded file, activity reference and application
     * context below; checkForUpdate expects its callers to hold it.
     */
    private val lock = Any()
    /**
     * Only ever set to true, so checkOnce starts at most one check for the life of the process.
     */
    private var updateRequested = false
    /**
     * True from the start of a check until publishState, and from a permitted startInstall until a
     * failure. checkOnce, retryIfFailed and startInstall all return early while it is set.
     */
    private var installInProgress = false
    /**
     * The attested update is kept across retries, so later attempts reuse it instead of asking the
     * source again.
     */
    private var pendingUpdate: HostUpdate? = null
    private var downloadedFile: File? = null
    private var activityRef: WeakReference<Activity>? = null
    private var lastSha256: String? = null
    /**
     * Lets restoreState schedule its delayed prompt only once, until clearUpdate resets it.
     */
    private var resumePromptScheduled = false
    private var appContext: Context? = null

    /**
     * One daemon thread runs downloads, scheduled retries and installs in turn, so no two of these
     * tasks run at the same time.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "cyber-app-update").apply { isDaemon = true }
    }

    /**
     * يبدأ فحص التحديث وتحميله مرة واحدة، مع ثلاث محاولات متتالية إن فشل التحميل.
     */
    fun initialize(context: Context) {
        // The context is stored first so that checkForUpdate finds appContext set.
        setAppContext(context)
        checkOnce()
    }

    /**
     * يبدأ الفحص مرة واحدة فقط؛ لا يعمل إن سبق طلبه أو كان هناك عمل جارٍ.
     */
    fun checkOnce() {
        synchronized(lock) {
            if (updateRequested || installInProgress) return
            updateRequested = true
            checkForUpdate()
        }
    }

    private fun checkForUpdate() {
        val source = UpdateSourceHolder.updateSource
        if (source == null) {
            // With no source, stays Idle if no update is known yet, otherwise reports failure.
            state = if (pendingUpdate == null) UpdateState.Idle
            else UpdateState.Failed(FAILURE_MESSAGE)
            return
        }
        val context = appContext
        // Without a context there is no cache directory or package info, so this fails at once
        // without any download attempt.
        if (context == null) {
            state = UpdateState.Failed(FAILURE_MESSAGE)
            return
        }

        // Also set while downloading, which blocks checkOnce and retryIfFailed until publishState
        // clears it.
        installInProgress = true
        state = UpdateState.Checking

        // تحميل فوري لأول مرة
        executor.execute {
            downloadUpdate(context, source, attempt = 1)
        }
    }

    /**
     * Runs on the executor with attempt counting from 1; at most three attempts are made, all on
     * the same thread.
     */
    private fun downloadUpdate(context: Context, source: AttestationSource<HostUpdate?, HostUpdate>, attempt: Int) {
        // The part file is renamed to update.apk only after it passes verification; clearUpdate
        // deletes these same two paths.
        val root = File(context.cacheDir, "app-update")
        val partFile = File(root, "update.part")
        val readyFile = File(root, "update.apk")

        try {
            val update = synchronized(lock) { pendingUpdate } ?: source.createAttestation()
            // A null attestation means no update is offered, which ends in Idle with no retry.
            if (update == null) {
                publishState(UpdateState.Idle)
                return
            }
            synchronized(lock) { pendingUpdate = update }
            // These checks throw VerificationException, which stops further attempts.
            // pendingUpdate is already set by now, so the outcome is Failed, not Idle.
            requireCondition(update.bytes > 0 && update.bytes <= Int.MAX_VALUE)
            requireCondition(update.sha256.matches(Regex("[0-9a-fA-F]{64}")))
            requireCondition(update.versionCode > getVersionCode(context))

            if (!root.isDirectory && !root.mkdirs()) throw IOException("cache")
            // An apk left from an earlier run is verified again and reused without downloading. If
            // it fails, the catch block deletes it and the next attempt downloads afresh.
            if (readyFile.isFile) {
                verifyApk(context, readyFile, update)
            } else {
                partFile.delete()
                // Requires the declared size plus 4 MiB of headroom: a 50 MiB update needs 54 MiB
                // usable. A shortfall is an IOException, so it is retried.
                if (root.usableSpace < update.bytes + 4L * 1024L * 1024L) {
                    throw IOException("space")
                }
                state = UpdateState.Downloading(0, update.bytes)
                source.openStream(update).use { input ->
                    FileOutputStream(partFile).use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 16)
                        var copied = 0L
                        var lastProgressAt = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // A zero-byte read counts as a broken stream, which prevents an
                            // endless loop.
                            if (read == 0) throw IOException("empty read")
                            // More data than declared is a verification failure and is not
                            // retried: with bytes 1000 and copied 900, a 200-byte read fails.
                            requireCondition(read <= update.bytes - copied)
                            output.write(buffer, 0, read)
                            copied += read
                            val now = SystemClock.elapsedRealtime()
                            // Progress is sent at most every 200 ms, and the final byte is always
                            // reported so listeners see the full size.
                            if (now - lastProgressAt >= 200 || copied == update.bytes) {
                                state = UpdateState.Downloading(copied, update.bytes)
                                lastProgressAt = now
                            }
                        }
                        // Syncs to disk before the length check and rename, so a ready file is
                        // fully written.
                        output.fd.sync()
                        if (copied != update.bytes) throw IOException("incomplete")
                    }
                }
                verifyApk(context, partFile, update)
                // A failed rename is an IOException, so it is retried, and because the part file
                // is then deleted the download runs again.
                if (!partFile.renameTo(readyFile)) throw IOException("rename")
            }

            synchronized(lock) { downloadedFile = readyFile }
            publishState(UpdateState.Ready(update))
        } catch (exception: Exception) {
            // Both files are removed on any failure, so neither a partial nor a rejected file can
            // be reused by a later attempt.
            partFile.delete()
            readyFile.delete()
            synchronized(lock) { downloadedFile = null }

            val isVerificationError = exception is VerificationException
            // If attempt 1 fails, attempt 2 is scheduled, and if attempt 2 fails, attempt 3 is
            // scheduled; a failure of attempt 3 ends the chain.
            if (!isVerificationError && attempt < 3) {
                // إعادة المحاولة الأولى سريعة (ثانيتان)، ثم (5 ثوانٍ)
                val delay = if (attempt == 1) 2L else 5L
                executor.schedule({
                    downloadUpdate(context, source, attempt + 1)
                }, delay, TimeUnit.SECONDS)
                return
            }

            // A failure after an update was attested is Failed; if nothing was attested it falls
            // back to Idle.
            val hasPending = synchronized(lock) { pendingUpdate != null }
            publishState(
                when {
                    isVerificationError -> UpdateState.Failed(FAILURE_MESSAGE)
                    hasPending -> UpdateState.Failed(FAILURE_MESSAGE)
                    else -> UpdateState.Idle
                }
            )
        }
    }

    /**
     * The current state is delivered once the posted task runs, unless the listener has been
     * removed by then. A listener can receive the same state twice if a change notification is
     * already queued.
     */
    fun addListener(listener: (UpdateState) -> Unit): () -> Unit {
        listeners += listener
        mainHandler.post {
            if (listener in listeners) listener(state)
        }
        return { listeners -= listener }
    }

    /**
     * A weak reference stops this singleton from keeping a finished activity alive.
     */
    fun bindActivity(activity: Activity) {
        synchronized(lock) { activityRef = WeakReference(activity) }
        setAppContext(activity)
    }

    fun setAppContext(context: Context) {
        synchronized(lock) { appContext = context.applicationContext }
    }

    /**
     * Acts only from Ready with a downloaded file and nothing in progress; otherwise it returns
     * without any effect.
     */
    fun startInstall(activity: Activity) {
        val contextToUse: Context
        val file: File
        val update: HostUpdate
        synchronized(lock) {
            val ready = state as? UpdateState.Ready ?: return
            if (installInProgress) return
            contextToUse = appContext ?: activity.applicationContext
            file = downloadedFile ?: return
            update = ready.update
            // Recorded before the permission check, so onActivityResumed does not prompt again for
            // this update unless the user was sent to settings.
            lastSha256 = update.sha256
            if (!activity.packageManager.canRequestPackageInstalls()) {
                isUnknownSourcesBlocked = true
                // Reassigning the same Ready notifies listeners again while the settings screen
                // opens.
                state = ready
                mainHandler.post { openUnknownSourcesSettings(activity) }
                return
            }
            isUnknownSourcesBlocked = false
            // The flag and Complete are set before the lock is released, so a second call, for
            // example from a resume, returns early.
            installInProgress = true
            state = UpdateState.Complete
        }
        executor.execute { installInBackground(contextToUse, file, update) }
    }

    /**
     * Coming back with permission now granted continues the install. A differing lastSha256 means
     * this update was never offered. Coming back with permission still denied does nothing, so
     * settings are not reopened in a loop.
     */
    fun onActivityResumed(activity: Activity) {
        bindActivity(activity)
        val ready = state as? UpdateState.Ready ?: return
        if (isUnknownSourcesBlocked && activity.packageManager.canRequestPackageInstalls()) {
            isUnknownSourcesBlocked = false
            startInstall(activity)
        } else if (lastSha256 != ready.update.sha256) {
            startInstall(activity)
        }
    }

    fun launchPendingIntent(activity: Activity) {
        // Starts a copy, leaving the stored intent unchanged; a failure to launch is ignored.
        pendingIntent?.let { intent ->
            runCatching { activity.startActivity(Intent(intent)) }
        }
    }

    /**
     * يعيد المحاولة إن كانت الحالة فشلًا ولا يوجد تحميل أو تثبيت جارٍ.
     */
    fun retryIfFailed() {
        synchronized(lock) {
            // Unlike checkOnce, this ignores updateRequested, so a failed check can be run again
            // any number of times.
            if (installInProgress || state !is UpdateState.Failed) return
            checkForUpdate()
        }
    }

    fun onInstallConfirmationRequired(context: Context, confirmation: Intent) {
        pendingIntent = confirmation
        mainHandler.post { launchConfirmation(confirmation, context) }
    }

    // يفتح شاشة التأكيد من النشاط الحالي إن وُجد، وإلا من سياق التطبيق في مهمة جديدة.
    private fun launchConfirmation(confirmation: Intent, context: Context) {
        // Finishing or destroyed activities are skipped, and the application context is used
        // instead.
        val activity = activityRef?.get()?.takeUnless { it.isFinishing || it.isDestroyed }
        if (activity != null &&
            runCatching { activity.startActivity(Intent(confirmation)) }.isSuccess
        ) {
            return
        }
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
            // context; if this also fails, the state becomes Failed.
            context.startActivity(Intent(confirmation).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { reportFailure() }
    }

    /**
     * Background outcomes end here, so installInProgress is cleared together with the new state;
     * Ready also queues an immediate install prompt.
     */
    private fun publishState(newState: UpdateState) {
        synchronized(lock) {
            installInProgress = false
            state = newState
        }
        if (newState is UpdateState.Ready) {
            mainHandler.post { promptInstallOnResume() }
        }
    }

    /**
     * With no live activity bound, the install waits for onActivityResumed.
     */
    private fun promptInstallOnResume() {
        val activity = activityRef?.get()
            ?.takeUnless { it.isFinishing || it.isDestroyed }
            ?: return
        startInstall(activity)
    }

    private fun installInBackground(
        context: Context,
        file: File,
        update: HostUpdate
    ) {
        try {
            // Verified again right before it is handed on, since the file can change between
            // download and install.
            verifyApk(context, file, update)
            ApkInstaller.installUpdate(context, file, update)
        } catch (_: Exception) {
            // Deleting the file means a later restoreState finds nothing to restore and reports
            // failure.
            file.delete()
            reportFailure()
        }
    }

    private fun openUnknownSourcesSettings(activity: Activity) {
        runCatching {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.packageName))
            )
        }
    }

    /**
     * Runs 500 ms after restoreState and goes on only if state still equals the captured Ready, so
     * any change in between cancels the prompt.
     */
    private fun resumeInstallPrompt(state: UpdateState.Ready) {
        val activity = activityRef?.get()?.takeUnless { it.isFinishing || it.isDestroyed }
        if (activity != null && this.state == state) {
            startInstall(activity)
        }
    }

    /**
     * Rebuilds Ready from memory without going through publishState, so instead of an immediate
     * prompt it schedules one delayed prompt. A missing update or file leads to Failed.
     */
    fun restoreState() {
        pendingIntent = null
        val ready = synchronized(lock) {
            installInProgress = false
            val update = pendingUpdate ?: return@synchronized null
            val file = downloadedFile ?: return@synchronized null
            if (!file.isFile) return@synchronized null
            UpdateState.Ready(update).also { state = it }
        } ?: run {
            reportFailure()
            return
        }
        if (!resumePromptScheduled) {
            resumePromptScheduled = true
            mainHandler.postDelayed({ resumeInstallPrompt(ready) }, 500)
        }
    }

    fun reportFailure() {
        pendingIntent = null
        publishState(UpdateState.Failed(FAILURE_MESSAGE))
    }

    fun getVersionCode(context: Context): Long {
        return context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
    }

    /**
     * Deletes both cache files and resets to Idle. updateRequested stays set, so checkOnce will
     * not start a new check afterwards.
     */
    fun clearUpdate(context: Context) {
        File(context.cacheDir, "app-update/update.part").delete()
        File(context.cacheDir, "app-update/update.apk").delete()
        pendingIntent = null
        synchronized(lock) {
            pendingUpdate = null
            downloadedFile = null
            installInProgress = false
            resumePromptScheduled = false
            state = UpdateState.Idle
        }
    }

    private fun notifyListeners() {
        val current = state
        listeners.forEach { it(current) }
    }

    // يتحقق من الحجم والبصمة والحزمة والإصدار وتوقيع الناشر قبل التثبيت.
    private fun verifyApk(context: Context, file: File, update: HostUpdate) {
        // The size is checked before hashing, so a file of the wrong length is rejected without
        // being read.
        requireCondition(file.isFile && file.length() == update.bytes && update.bytes > 0)
        requireCondition(PayloadCodec.sha256Hex(file).equals(update.sha256, ignoreCase = true))

        val packageManager = context.packageManager
        // From API 33 the PackageInfoFlags overload is used; older versions pass the same flag to
        // the deprecated int overload.
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageArchiveInfo(
                file.absolutePath,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageArchiveInfo(
                file.absolutePath,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
        }
        requireCondition(info != null)

        // Each signer certificate becomes the SHA-256 hex of its encoded bytes. Missing signing
        // info gives an empty list, which matchesExpected rejects.
        val certificates = info!!.signingInfo?.apkContentsSigners?.map { signature ->
            PayloadCodec.sha256Hex(signature.toByteArray())
        } ?: emptyList()

        requireCondition(
            matchesExpected(
                expectedUpdate = update,
                packageName = info.packageName,
                ownPackage = context.packageName,
                versionCode = info.longVersionCode,
                installedVersionCode = getVersionCode(context),
                signers = certificates,
                pinnedSigner = "82f5d628ad093c0c41438652a07c8f97c80e8e24ebb33d2bbca7aacff9eba4aa"
            )
        )
    }

    /**
     * A separate type lets downloadUpdate tell rejected content apart from I/O failures and skip
     * retries.
     */
    private class VerificationException : SecurityException()

    private fun requireCondition(value: Boolean) {
        if (!value) throw VerificationException()
    }

    /**
     * Example: archive package equal to its own, archive and attested versionCode 42, installed
     * 41, and exactly one signer equal to the pin ignoring case gives true. Two signers, even if
     * one matches, give false, and so does installed 42.
     */
    fun matchesExpected(
        expectedUpdate: HostUpdate,
        packageName: String?,
        ownPackage: String,
        versionCode: Long,
        installedVersionCode: Long,
        signers: List<String>,
        pinnedSigner: String
    ): Boolean {
        return packageName == ownPackage &&
                versionCode == expectedUpdate.versionCode &&
                versionCode > installedVersionCode &&
                pinnedSigner.matches(Regex("[0-9a-fA-F]{64}")) &&
                signers.size == 1 &&
                signers.single().equals(pinnedSigner, ignoreCase = true)
    }
}
