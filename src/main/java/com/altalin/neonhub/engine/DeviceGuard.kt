/*
 * Guards the process against debuggers and instrumentation, and counts USB connections toward a
 * persistent device block. init must run first, since appContext is lateinit. It seeds the
 * debouncer from the saved "connected" flag, registers a USB_STATE receiver and starts a daemon
 * watch thread that polls detectTampering every 2 s. The "blocked", "reported" and "usb_strikes"
 * preferences are shared by countStrike, lockDevice, applyVerdict, checkState and postReport, and
 * server verdicts set or clear them. Tampering and USB connections invoke resetCallback and
 * schedule a process kill on the main looper.
 */
package com.altalin.neonhub.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaDrm
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import app.core.ApiClient
import app.core.ConnectionDebouncer
import app.core.PayloadCodec
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

object DeviceGuard {

    private lateinit var appContext: Context
    private var usbDebouncer: ConnectionDebouncer? = null
    @Volatile private var blockCallback: (() -> Unit)? = null
    @Volatile private var resetCallback: (() -> Unit)? = null

    private val drmUuid = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")

    /**
     * A single thread runs checkState, block reports and stopGuest one at a time, so their
     * preference read-modify-writes do not interleave with each other.
     */
    private val worker: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "device-guard").apply { isDaemon = true } }
    @Volatile private var cachedDeviceId = ""

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One shared Runnable instance lets removeCallbacks in resetWithTimeout cancel exactly this
     * pending kill and nothing else.
     */
    private val killProcess = Runnable {
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    fun init(context: Context) {
        appContext = context.applicationContext
        usbDebouncer = ConnectionDebouncer(prefs().getBoolean("connected", false))
        // registerReceiver returns the current sticky USB_STATE intent, if there is one. It is
        // handled with sticky = true, so it updates state without counting. A registration failure
        // is swallowed and USB tracking stays idle.
        runCatching {
            appContext.registerReceiver(
                usbReceiver,
                IntentFilter("android.hardware.usb.action.USB_STATE"),
                Context.RECEIVER_NOT_EXPORTED
            )?.let { handleUsbState(it, sticky = true) }
        }
        Thread({ startWatch() }, "device-watch").apply { isDaemon = true; start() }
    }

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            handleUsbState(intent ?: return)
        }
    }

    fun setBlockCallback(callback: () -> Unit) {
        blockCallback = callback
    }

    fun setResetCallback(callback: () -> Unit) {
        resetCallback = callback
    }

    fun isBlocked(context: Context): Boolean =
        context.applicationContext
            .getSharedPreferences("device-guard", Context.MODE_PRIVATE)
            .getBoolean("blocked", false)

    /**
     * An unsent local block is reported first. A true answer marks the device blocked and
     * reported. A false answer clears the block only if it was already reported. If the request
     * fails, serverBlocked is null, prefs stay unchanged and done receives null on the worker
     * thread.
     */
    fun checkState(done: (Boolean?) -> Unit) {
        worker.execute {
            val prefs = prefs()
            if (prefs.getBoolean("blocked", false) && !prefs.getBoolean("reported", false)) {
                postReport(SessionStore.loadSession(appContext)?.token)
            }
            val serverBlocked = runCatching {
                ApiClient()
                    .postJson("/v3/device/state", JSONObject(), null)
                    .getBoolean("blocked")
            }.getOrNull()
            if (serverBlocked == true) {
                prefs.edit().putBoolean("blocked", true).putBoolean("reported", true).commit()
            } else if (serverBlocked == false && prefs.getBoolean("blocked", false) &&
                prefs.getBoolean("reported", false)
            ) {
                prefs.edit()
                    .putBoolean("blocked", false)
                    .putBoolean("reported", false)
                    .putInt("usb_strikes", 0)
                    .commit()
            }
            done(serverBlocked)
        }
    }

    /**
     * The deep maps scan runs when tick is 0, 5, 10 and so on, which is about every 10 s. The loop
     * ends at the first detection, so onDetected runs once per watch thread.
     */
    private fun startWatch() {
        var tick = 0
        while (true) {
            val reason = detectTampering(deep = tick % 5 == 0)
            if (reason != null) { onDetected(reason); return }
            tick++
            try { Thread.sleep(2_000) } catch (_: InterruptedException) { return }
        }
    }

    private fun onDetected(reason: String) {
        resetCallback?.invoke()
        runCatching { EngineBroker.stopGuest(appContext) }
        Thread({
            SessionStore.loadSession(appContext)?.let { postReport(it.token, reason) }
        }, "device-report").apply { isDaemon = true; start() }
        // The delay gives the daemon report thread about 1.5 s before the process dies. A runnable
        // of its own, so resetWithTimeout's removal of killProcess cannot push this kill out.
        mainHandler.postDelayed({ killProcess.run() }, 1_500)
    }

    /**
     * A strike counts only while the debouncer currently reports an active connection.
     */
    fun strikeIfConnected() {
        if (isUsbConnected()) countStrike()
    }

    private fun countStrike() {
        val prefs = prefs()
        // Once the device is blocked, strikes stop accumulating.
        if (prefs.getBoolean("blocked", false)) return
        val next = prefs.getInt("usb_strikes", 0) + 1
        prefs.edit().putInt("usb_strikes", next).commit()
        // For example, with 2 strikes stored, next is 3 and the device locks.
        if (next >= 3) lockDevice()
    }

    private fun lockDevice() {
        // Setting reported to false marks the block as not yet sent. postReport sets it to true
        // after a successful post; otherwise checkState retries the report.
        prefs().edit().putBoolean("blocked", true).putBoolean("reported", false).commit()
        blockCallback?.invoke()
        worker.execute { reportBlocked() }
    }

    /**
     * A true verdict marks the device blocked and reported. A false verdict clears a block only
     * after it was reported, and also resets the debouncer. An unreported block is reported
     * instead of cleared. If the device was never blocked, the method returns without calling
     * blockCallback.
     */
    fun applyVerdict(blocked: Boolean, token: String) {
        val prefs = prefs()
        if (blocked) {
            prefs.edit().putBoolean("blocked", true).putBoolean("reported", true).commit()
        } else if (prefs.getBoolean("blocked", false)) {
            if (prefs.getBoolean("reported", false)) {
                prefs.edit()
                    .putBoolean("blocked", false)
                    .putBoolean("reported", false)
                    .putInt("usb_strikes", 0)
                    .commit()
                usbDebouncer?.reset()
            } else {
                // An empty token is treated as having no token, which selects the anonymous path.
                postReport(token.takeIf { it.isNotEmpty() })
            }
        } else {
            return
        }
        blockCallback?.invoke()
    }

    private fun reportBlocked() {
        runCatching { EngineBroker.stopGuest(appContext) }
        val stored = SessionStore.loadSession(appContext)
        postReport(stored?.token)
    }

    // Without a bearer token only "usb_repeat" is reported, anonymously.
    private fun postReport(bearer: String?, kind: String = "usb_repeat") {
        // The device value comes from the host enrollment. Any failure, including a throwing
        // identity check, yields "".
        val device = runCatching {
            val host = HostIdentity.createIdentity(
                appContext,
                "com.altalin.orbit",
                40030L,
                "82f5d628ad093c0c41438652a07c8f97c80e8e24ebb33d2bbca7aacff9eba4aa"
            )
            // Falls back to "" when the host identity is invalid or the check throws.
            if (host.hasKey()) host.readEnrollment().device else ""
        }.getOrDefault("")
        runCatching {
            if (bearer != null) {
                ApiClient().postJson(
                    "/v3/device/violation",
                    JSONObject().put("device", device).put("kind", kind),
                    bearer
                )
            } else {
                // runCatching is inline, so this return leaves postReport. Without a bearer,
                // reports of other kinds are never sent and the reported flag is left unchanged.
                if (kind != "usb_repeat") return
                ApiClient().postJson(
                    "/v3/device/report",
                    JSONObject().put("device", device).put("kind", kind),
                    null
                )
            }
            // This line is reached only if the post did not throw. Only "usb_repeat" sets
            // reported, so tamper reports never mark a USB block as delivered.
            if (kind == "usb_repeat") {
                prefs().edit().putBoolean("reported", true).commit()
            }
        }
    }

    private fun stopGuest() {
        runCatching { EngineBroker.stopGuest(appContext) }
    }

    /**
     * The guest stop runs on the worker, so the caller is not blocked. The 65 s kill applies if no
     * further connection event arrives to push it out.
     */
    fun resetWithTimeout() {
        resetCallback?.invoke()
        worker.execute { stopGuest() }
        // Removing first keeps at most one timeout kill pending, so repeated events move its
        // deadline instead of stacking; a tamper kill from onDetected stays as it is.
        mainHandler.removeCallbacks(killProcess)
        mainHandler.postDelayed(killProcess, 65_000)
    }

    private fun handleUsbState(intent: Intent, sticky: Boolean = false) {
        val debouncer = usbDebouncer ?: return
        if (intent.action != "android.hardware.usb.action.USB_STATE") return
        // A connection counts only when it is connected and configured and the device is not
        // acting as a USB host.
        val connected = intent.getBooleanExtra("connected", false) &&
            intent.getBooleanExtra("configured", false) &&
            !intent.getBooleanExtra("host_connected", false)
        // Counting a strike depends on the debouncer's verdict. The sticky state delivered at
        // registration (sticky) updates it but never counts, so a cable already attached at launch
        // costs nothing.
        val counted = debouncer.update(connected, SystemClock.elapsedRealtime())
        // apply() writes asynchronously. The value is read back by the next init to seed the
        // debouncer.
        prefs().edit().putBoolean("connected", debouncer.isActive()).apply()
        if (counted && !sticky) countStrike()
        // Every connection event pushes the pending timeout kill out to 65 s.
        if (connected) resetWithTimeout()
    }

    fun isUsbConnected(): Boolean = usbDebouncer?.isActive() ?: false

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun computeDeviceId(): String {
        if (cachedDeviceId.isNotEmpty()) return cachedDeviceId
        // If called before init, the method returns "" and nothing is cached.
        if (!::appContext.isInitialized) return ""
        val raw = runCatching {
            @Suppress("DEPRECATION")
            MediaDrm(drmUuid).use { drm ->
                drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
            }
        }.getOrNull()
        // The DRM device-unique ID is tried first, and ANDROID_ID is the fallback. Both are hashed
        // with the same tag prefix in front. An empty or failed DRM result goes to the fallback.
        if (raw != null && raw.isNotEmpty()) {
            val tag = "ARCADIA.hardware.v1\u0000".toByteArray(Charsets.US_ASCII)
            cachedDeviceId = PayloadCodec.sha256Hex(tag + raw)
            return cachedDeviceId
        }
        val aid = Settings.Secure.getString(
            appContext.contentResolver, Settings.Secure.ANDROID_ID
        ) ?: return ""
        val tag = "ARCADIA.hardware.v1\u0000".toByteArray(Charsets.US_ASCII)
        cachedDeviceId = PayloadCodec.sha256Hex(tag + aid.toByteArray(Charsets.US_ASCII))
        return cachedDeviceId
    }

    private fun prefs() =
        appContext.getSharedPreferences("device-guard", Context.MODE_PRIVATE)

    private fun detectTampering(deep: Boolean): String? {
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) return "debugger"
        runCatching {
            // A tracer PID starting with 1 to 9 means a process is attached, while "TracerPid: 0"
            // does not match. The return leaves detectTampering, and read errors are ignored.
            if (Regex("(?m)^TracerPid:\\s*[1-9]")
                    .containsMatchIn(java.io.File("/proc/self/status").readText())
            ) return "debugger"
        }
        runCatching {
            // Each thread's comm name is checked against known instrumentation thread names. An
            // unreadable task entry aborts the rest of this scan.
            java.io.File("/proc/self/task").listFiles()?.forEach { tid ->
                val comm = java.io.File(tid, "comm").readText().trim()
                if (comm == "gum-js-loop" || comm == "pool-frida" || comm.startsWith("frida-"))
                    return "instrumentation"
            }
        }
        if (deep) {
            runCatching {
                // The mapped-library scan reads the whole maps file, so it runs only on deep
                // ticks.
                java.io.File("/proc/self/maps").bufferedReader().useLines { lines ->
                    for (line in lines) {
                        if (line.contains("frida-agent") ||
                            line.contains("frida-gadget") ||
                            line.contains("gum-js")
                        ) return "instrumentation"
                    }
                }
            }
        }
        return null
    }
}
