package logging

import android.util.Log

/** Attribution logging: the active logger writes to Logcat, the silent one writes nothing. */
interface AppLogs {
    fun debug(tag: String, message: String) {}
    fun info(tag: String, message: String) {}
    fun error(tag: String, message: String) {}

    companion object {
        val active: AppLogs = object : AppLogs {
            override fun debug(tag: String, message: String) { Log.d(tag, message) }
            override fun info(tag: String, message: String) { Log.i(tag, message) }
            override fun error(tag: String, message: String) { Log.e(tag, message) }
        }
        val silent: AppLogs = object : AppLogs {}
    }
}
