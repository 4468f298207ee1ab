package common

import android.app.Application

object GlobalConfig {
    /** Whether app events go through the tracker, or straight to Firebase. */
    @Volatile
    var useTracker: Boolean = false
    lateinit var application: Application
}
