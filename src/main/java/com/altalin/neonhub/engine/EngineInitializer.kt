package com.altalin.neonhub.engine

import android.content.Context
import com.altalin.cyber.CyberCore

/** Starts the virtual-app engine once per process, with the application context. */
object EngineInitializer {
    @Volatile private var started = false

    @Synchronized
    fun initialize(context: Context) {
        if (started) return
        CyberCore.get().startUp(context.applicationContext)
        started = true
    }
}
