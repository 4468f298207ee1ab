/*
 * Writes messages to Logcat at info level under the caller's tag.
 */
package logging

import android.util.Log

object Logger {
    fun log(tag: String, message: String) {
        Log.i(tag, message)
    }
}
