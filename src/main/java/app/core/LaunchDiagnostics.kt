/*
 * Records per-process trace lines and crash reports under the app's no-backup directory, and posts
 * a bounded text summary of them to a diagnostic endpoint, together with exit reasons and recent
 * warning logcat lines. install must run first, because it sets the directory that appendTrace,
 * collectTimeline and the crash-file steps read; trace entries made before then are dropped.
 * report and startRuntimeTrace queue upload on one daemon thread, so uploads scheduled through
 * them run one at a time and share lastUploadedDetail. clearTraceFiles moves sessionStartMillis
 * forward, and collectTimeline then leaves out older lines.
 */
package app.core

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.SystemClock
import com.altalin.cyber.utils.CoreDiagnostic
import com.altalin.neonhub.engine.EngineBroker
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

object LaunchDiagnostics {
    /**
     * A single daemon thread, so queued uploads never overlap and the thread does not keep the
     * process alive.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "launch-diagnostics").apply { isDaemon = true }
    }
    @Volatile private var diagnosticsDir: File? = null
    /**
     * Trace lines whose leading elapsedRealtime stamp is below this value are left out of the
     * timeline.
     */
    @Volatile private var sessionStartMillis: Long = SystemClock.elapsedRealtime()
    /**
     * Body of the last successful upload, compared only for stages starting with runtime- so that
     * repeats are skipped.
     */
    @Volatile private var lastUploadedDetail: String = ""
    private val traceLock = Any()
    /**
     * captureLogcat drops any logcat line that matches one of these alternatives.
     */
    private val noiseFilter = Regex(
        "InputConnection|ImeBackCallback|PackageParsing|qdgralloc|Access denied finding property|Adreno-AppProfiles",
    )

    fun install(context: Context) {
        val directory = File(context.noBackupFilesDir, "launch-diagnostics").also { it.mkdirs() }
        diagnosticsDir = directory
        CoreDiagnostic.install { kind, detail -> appendTrace(kind, detail) }
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The handler chains to the previously installed one, so the existing crash behaviour
        // still runs after the report is written.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            onUncaughtCrash(previous, directory, thread, error)
        }
    }

    fun report(context: Context, token: String, device: String, stage: String, error: Throwable?, since: Long) {
        executor.execute {
            upload(context.applicationContext, token, device, stage, error, since)
        }
    }

    fun clearTraceFiles() {
        sessionStartMillis = SystemClock.elapsedRealtime()
        lastUploadedDetail = ""
        diagnosticsDir?.listFiles()?.filter { it.name.startsWith("trace-") }?.forEach { it.delete() }
        // Crash reports are left in place; upload deletes them once sent.
    }

    private fun onUncaughtCrash(previous: Thread.UncaughtExceptionHandler?, directory: File, thread: Thread, error: Throwable) {
        runCatching {
            val report = File(directory, "crash-${Process.myPid()}.txt")
            // The report is written synchronously because the process is about to end, and it is
            // capped at 1,500 chars. runCatching swallows write errors so the previous handler is
            // still reached.
            report.writeText(Redactor.redact(summarizeError(error)).take(1500))
        }
        previous?.uncaughtException(thread, error)
    }

    fun appendTrace(kind: String, detail: String) {
        runCatching {
            // Before install there is no directory, so the entry is silently dropped.
            val directory = diagnosticsDir ?: return@runCatching
            val cleanDetail = Redactor.redact(detail).take(800)
            // The leading elapsedRealtime stamp is what collectTimeline filters and sorts on.
            val line = "${SystemClock.elapsedRealtime()} pid=${Process.myPid()} $kind $cleanDetail\n"
            synchronized(traceLock) {
                val file = File(directory, "trace-${Process.myPid()}.txt")
                // Once a file passes 24,000 chars it is cut to its last 12,000 chars, keeping the
                // newest lines. The lock keeps this rewrite and the append from interleaving
                // between threads of this process.
                if (file.length() > 24_000) file.writeText(file.readText().takeLast(12_000))
                file.appendText(line)
            }
        }
    }

    fun startRuntimeTrace(context: Context, token: String, device: String, since: Long, active: () -> Boolean) {
        // The task needs its own future in order to cancel itself, but that future exists only
        // after scheduling, so it is handed over through this reference.
        val handleRef = AtomicReference<ScheduledFuture<*>?>()
        val future = executor.scheduleWithFixedDelay({
            if (!active()) {
                // Cancelling with false lets the current run finish and stops later runs.
                handleRef.get()?.cancel(false)
                return@scheduleWithFixedDelay
            }
            upload(context, token, device, "runtime-trace", null, since)
        }, 15L, 45L, TimeUnit.SECONDS)
        handleRef.set(future)
    }

    fun upload(context: Context, token: String, device: String, stage: String, error: Throwable?, since: Long) {
        runCatching {
            val timeline = collectTimeline()
            // Sections with null or blank text are dropped. Each kept section becomes a [name]
            // header line followed by its text, and the joined body is redacted and capped at
            // 5,500 chars.
            val body = listOf(
                "error" to error?.let(::summarizeError),
                "game" to EngineBroker.getRevokeReason(),
                "timeline" to timeline,
                "crash" to drainCrashReports(),
                "exits" to collectExitReasons(context, since),
                "log" to captureLogcat(),
            ).filter { it.second?.isNotBlank() == true }
                .joinToString("\n") { "[${it.first}]\n${it.second}" }
                .let(Redactor::redact).take(5500)
            if (body.isBlank()) return@runCatching
            // Runtime samples identical to the last upload are skipped.
            if (stage.startsWith("runtime-") && body == lastUploadedDetail) return@runCatching
            // A device value that is not exactly 64 lowercase hex characters is sent as an empty
            // string.
            val stableDevice = device.takeIf { it.matches(Regex("[0-9a-f]{64}")) }
            val payload = JSONObject()
                .put("device", stableDevice ?: "")
                .put("stage", stage.take(40))
                .put("model", Build.MODEL.take(40))
                .put("android", Build.VERSION.RELEASE.take(10))
                .put("detail", body)
            // If postJson throws, runCatching skips the lines below, and lastUploadedDetail and
            // the crash files stay as they were.
            ApiClient().postJson("/v3/device/diagnostic", payload, token)
            lastUploadedDetail = body
            // Crash reports go only once sent, including any that failed to read, so the next
            // upload does not repeat them and a failed one keeps them.
            diagnosticsDir?.listFiles()?.filter { it.name.startsWith("crash-") }?.forEach { it.delete() }
        }
    }

    fun summarizeError(error: Throwable): String {
        // Walks to the innermost cause; for example, a RuntimeException wrapping an IOException is
        // reported as the IOException. The identity check stops a cause that points to itself.
        var current = error
        while (true) {
            val next = current.cause
            if (next == null || next === current) break
            current = next
        }
        // Takes up to 12 frames written as SimpleClass.method:line and joined with " < ",
        // innermost call first.
        val frames = current.stackTrace.take(12).joinToString(" < ") {
            "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}"
        }
        return "${current.javaClass.name}: ${current.message?.take(200).orEmpty()} @ $frames"
    }

    fun collectTimeline(): String {
        val directory = diagnosticsDir ?: return ""
        // At most 16 trace files are read, in listFiles order, and only the last 24,000 chars of
        // each are used.
        return directory.listFiles()
            ?.filter { it.name.startsWith("trace-") }
            ?.take(16)
            ?.flatMap { file -> runCatching { file.readText().takeLast(24_000).lines() }.getOrDefault(emptyList()) }
            ?.filter {
                // A line without a numeric stamp counts as 0, which falls below any positive
                // sessionStartMillis, so the line is dropped.
                val timestamp = it.substringBefore(' ').toLongOrNull() ?: 0L
                timestamp >= sessionStartMillis
            }
            ?.sortedBy { it.substringBefore(' ').toLongOrNull() ?: 0L }
            ?.takeLast(48)
            ?.joinToString("\n")
            ?.takeLast(3_700) ?: ""
    }

    fun drainCrashReports(): String {
        // Each file contributes at most 2,000 chars, and an unreadable file contributes an empty
        // string.
        val files = diagnosticsDir?.listFiles()?.filter { it.name.startsWith("crash-") }.orEmpty()
        return files.joinToString(separator = "\n") { file -> runCatching { file.readText().take(2_000) }.getOrDefault("") }
    }

    fun collectExitReasons(context: Context, since: Long): String = runCatching {
        val manager = requireNotNull(context.getSystemService(ActivityManager::class.java))
        // A null package and pid 0 ask for records of the app's own processes, up to the 6 most
        // recent; only those at or after since are kept.
        manager.getHistoricalProcessExitReasons(null, 0, 6)
            .filter { it.timestamp >= since }
            .joinToString("\n") { each ->
                "${each.processName} reason=${reasonName(each.reason)} status=${each.status} ${each.description?.take(160).orEmpty()}"
            }
    }.getOrDefault("")

    /**
     * Reasons not listed here are sent as their raw integer.
     */
    fun reasonName(value: Int): String = when (value) {
        ApplicationExitInfo.REASON_ANR -> "not-responding"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "native-crash"
        ApplicationExitInfo.REASON_CRASH -> "java-crash"
        ApplicationExitInfo.REASON_EXIT_SELF -> "exit"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "start-failed"
        ApplicationExitInfo.REASON_SIGNALED -> "signal"
        ApplicationExitInfo.REASON_OTHER -> "system"
        else -> value.toString()
    }

    fun captureLogcat(): String = runCatching {
        // Dumps the last 600 buffered lines at warning level or above in tag format and then
        // exits; stderr is merged into the same stream.
        val process = ProcessBuilder("logcat", "-d", "-t", "600", "-v", "tag", "*:W")
            .redirectErrorStream(true)
            .start()
        val stdout = StringBuilder()
        // Reading on a separate thread lets the caller bound its wait. The buffer is trimmed the
        // same way as trace files, from over 24,000 chars down to the last 12,000.
        val reader = Thread({
            runCatching {
                process.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        synchronized(stdout) {
                            stdout.append(line.take(1_200)).append('\n')
                            if (stdout.length > 24_000) stdout.delete(0, stdout.length - 12_000)
                        }
                    }
                }
            }
        }, "bounded-logcat")
        reader.isDaemon = true
        reader.start()
        // Waits at most 2 seconds for logcat to finish and kills it otherwise, then gives the
        // reader 300 ms to drain what is left.
        if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly()
        reader.join(300)
        val raw = synchronized(stdout) { stdout.toString() }
        // Blank and noise lines are removed after redaction, then the newest 70 lines are kept,
        // capped at 3,500 chars.
        Redactor.redact(raw).lines()
            .filterNot { it.isBlank() || noiseFilter.containsMatchIn(it) }
            .takeLast(70)
            .joinToString("\n")
            .takeLast(3_500)
    }.getOrDefault("")
}
