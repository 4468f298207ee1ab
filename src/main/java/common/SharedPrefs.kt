package common

import android.content.Context
import app.storage.Storage

/** Writes and reads the app's key-value store (Storage), where the sources keep their state. */
object SharedPrefs {
    fun put(context: Context, key: String, value: Any) {
        val store = Storage.getStore()
        when (value) {
            is Boolean -> store.putBoolean(key, value)
            is Int -> store.putInt(key, value)
            is Long -> store.putLong(key, value)
            else -> store.putString(key, value.toString())
        }
    }

    fun readHasFetch(context: Context): Boolean = Storage.getStore().getBoolean("hasFetch", false)
}
