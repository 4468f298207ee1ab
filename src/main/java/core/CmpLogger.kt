/*
 * Writes messages to Logcat under the CmpLogger tag at three levels.
 */
package core

import android.util.Log

object CmpLogger {
    private const val TAG = "CmpLogger"

    fun debug(message: String) { Log.d(TAG, message) }
    fun info(message: String) { Log.i(TAG, message) }
    fun error(message: String) { Log.e(TAG, message) }
}
