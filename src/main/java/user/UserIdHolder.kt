package user

import android.content.Context
import java.util.UUID

object UserIdHolder {
    private const val PREFS = "user_id"
    private const val KEY = "user_id"

    /**
     * An id made on first use and kept on the device, so every call and every restart gives the same.
     */
    @Synchronized
    fun getUserId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY, it).commit()
        }
    }
}
