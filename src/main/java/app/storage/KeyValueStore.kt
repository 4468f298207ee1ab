/*
 * Declares a typed key-value storage contract: for each value type a getter without a default, a
 * getter with a fallback, and a setter, plus key queries, removal and one-time migration from
 * named preference files.
 */
package app.storage

import android.os.Parcelable

interface KeyValueStore {
    /**
     * Keys are nullable throughout, so callers may pass null where a key is expected.
     */
    fun getBoolean(key: String?): Boolean
    fun getBoolean(key: String?, defaultValue: Boolean): Boolean
    fun putBoolean(key: String?, value: Boolean)

    fun getBytes(key: String?): ByteArray?
    fun getBytes(key: String?, defaultValue: ByteArray?): ByteArray?
    fun putByte(key: String?, value: ByteArray?)

    fun getDouble(key: String?): Double
    fun getDouble(key: String?, defaultValue: Double): Double
    fun putDouble(key: String?, value: Double)

    fun getFloat(key: String?): Float
    fun getFloat(key: String?, defaultValue: Float): Float
    fun putFloat(key: String?, value: Float)

    fun getInt(key: String?): Int
    fun getInt(key: String?, defaultValue: Int): Int
    fun putInt(key: String?, value: Int)

    fun getLong(key: String?): Long
    fun getLong(key: String?, defaultValue: Long): Long
    fun putLong(key: String?, value: Long)

    /**
     * The Parcelable getters take the target Class, which the implementation passes on to rebuild
     * a value of that type.
     */
    fun <T : Parcelable?> getParcelable(key: String?, clazz: Class<T>): T?
    fun <T : Parcelable?> getParcelable(key: String?, clazz: Class<T>, defaultValue: T?): T?
    fun <T : Parcelable?> putParcelable(key: String?, value: T?)

    fun getString(key: String?): String?
    fun getString(key: String?, defaultValue: String?): String?
    fun putString(key: String?, value: String?)

    fun getStringSet(key: String?): MutableSet<String>?
    fun getStringSet(key: String?, defaultValue: MutableSet<String>?): MutableSet<String>?
    fun putStringSet(key: String?, value: MutableSet<String>?)

    fun contains(key: String?): Boolean
    fun remove(key: String?)
    fun clear()
    fun getAllKeys(): Array<String>?
    fun migrate(name: String, keyValues: Map<String, Any?>)
    fun migrate(name: String)
    fun migrateWithoutClear(name: String)
}
