package app.track

import android.util.Log

object TrackLogger {
    fun debug(tag: String, message: String) { Log.d(tag, message) }
    fun info(tag: String, message: String) { Log.i(tag, message) }
    fun warn(tag: String, message: String) { Log.w(tag, message) }
    fun error(tag: String, message: String) { Log.e(tag, message) }
}
