package user

import android.content.Context
import app.storage.Storage
import java.util.UUID

object UserIdHolder {
    private const val KEY = "user_id"

    /**
     * An id made on first use and kept in the app's store, so every call and every restart gives the same.
     */
    @Synchronized
    fun getUserId(context: Context): String {
        val store = Storage.getStore()
        return store.getString(KEY) ?: UUID.randomUUID().toString().also { store.putString(KEY, it) }
    }
}
