package install

import android.content.Context
import com.altalin.neonhub.engine.SessionStore

/** Where the host's installs are made from: the account signed in on this device, if any. */
object InstallSources {
    class Source(private val userName: String) {
        fun account(): String = userName
    }

    /** The saved session's account, or null when nobody is signed in. */
    fun current(context: Context): Source? = SessionStore.loadSession(context)?.let { Source(it.userName) }
}
