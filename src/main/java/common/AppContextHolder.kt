package common

import android.app.Application
import java.io.Closeable

/** Holds the application for the sources while they start; closing it lets go. */
class AppContextHolder(application: Application) : Closeable {
    init {
        held = application
    }

    override fun close() {
        held = null
    }

    companion object {
        @Volatile
        private var held: Application? = null

        fun current(): Application? = held
    }
}
