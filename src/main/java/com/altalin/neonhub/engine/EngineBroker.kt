package com.altalin.neonhub.engine

import android.content.Context
import android.os.SystemClock
import com.altalin.cyber.CyberCore

/** Stops the guest game inside the engine and remembers why it was last revoked, for diagnostics. */
object EngineBroker {
    private const val GAME_PACKAGE = "com.miniclip.eightballpool"

    @Volatile private var revokeReason: String? = null

    /** Stops the game for the engine's user 0; records the revocation when something was stopped. */
    fun stopGuest(context: Context) {
        EngineInitializer.initialize(context)
        if (CyberCore.get().stopPackage(GAME_PACKAGE, 0)) {
            revokeReason = "guest stopped by device guard at ${SystemClock.elapsedRealtime()}"
        }
    }

    /** Null until a guest was stopped in this process. */
    fun getRevokeReason(): String? = revokeReason
}
