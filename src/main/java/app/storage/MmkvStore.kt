/*
 * Implements the key-value contract on the default MMKV instance, which is held in a nullable
 * field that is filled only once the storage SDK reports a root path. Every getter and setter goes
 * through that field with a safe call. Before the SDK is ready, writes are therefore dropped and
 * reads fall back to the given default, or to zero, false or null. The migrate methods copy a
 * named SharedPreferences file into the same store and record that they finished under a per-name
 * flag kept in that store.
 */
package app.storage

import android.content.Context
import android.os.Parcelable

import com.tencent.mmkv.MMKV

class MmkvStore : KeyValueStore {
    private var store: MMKV? = null
    /**
     * Prefixed to a preference-file name to form its done flag, so the name "settings" gives the
     * key hasMigrate_settings.
     */
    private var migrationPrefix: String = "hasMigrate_"

    init {
        if (StorageSdk.getSdk().isReady()) {
            store = MMKV.defaultMMKV()
        } else {
            // whenReady runs init again at once with the context stored earlier and reports the
            // result synchronously. The store is therefore opened during construction or not at
            // all, and this object never tries again later.
            StorageSdk.getSdk().whenReady { ready ->
                if (ready) {
                    store = MMKV.defaultMMKV()
                }
            }
        }
    }

    /**
     * Without a store, the one-argument getters return false, 0, 0L, 0.0 or null, so a missing key
     * and an unopened store look the same.
     */
    override fun getBoolean(key: String?): Boolean = store?.getBoolean(key, false) ?: false
    override fun getBoolean(key: String?, defaultValue: Boolean): Boolean = store?.getBoolean(key, defaultValue) ?: defaultValue
    override fun putBoolean(key: String?, value: Boolean) {
        store?.putBoolean(key, value)
    }

    override fun getBytes(key: String?): ByteArray? = store?.decodeBytes(key, null)
    override fun getBytes(key: String?, defaultValue: ByteArray?): ByteArray? = store?.decodeBytes(key, defaultValue)
    override fun putByte(key: String?, value: ByteArray?) {
        store?.encode(key, value)
    }

    override fun getDouble(key: String?): Double = store?.decodeDouble(key) ?: 0.0
    override fun getDouble(key: String?, defaultValue: Double): Double = store?.decodeDouble(key, defaultValue) ?: defaultValue
    override fun putDouble(key: String?, value: Double) {
        store?.encode(key, value)
    }

    override fun getFloat(key: String?): Float = store?.getFloat(key, 0.0f) ?: 0.0f
    override fun getFloat(key: String?, defaultValue: Float): Float = store?.getFloat(key, defaultValue) ?: defaultValue
    override fun putFloat(key: String?, value: Float) {
        store?.putFloat(key, value)
    }

    override fun getInt(key: String?): Int = store?.getInt(key, 0) ?: 0
    override fun getInt(key: String?, defaultValue: Int): Int = store?.getInt(key, defaultValue) ?: defaultValue
    override fun putInt(key: String?, value: Int) {
        store?.putInt(key, value)
    }

    override fun getLong(key: String?): Long = store?.getLong(key, 0L) ?: 0L
    override fun getLong(key: String?, defaultValue: Long): Long = store?.getLong(key, defaultValue) ?: defaultValue
    override fun putLong(key: String?, value: Long) {
        store?.putLong(key, value)
    }

    override fun <T : Parcelable?> getParcelable(key: String?, clazz: Class<T>): T? = store?.decodeParcelable<T>(key, clazz)
    override fun <T : Parcelable?> getParcelable(key: String?, clazz: Class<T>, defaultValue: T?): T? = store?.decodeParcelable<T>(key, clazz, defaultValue)
    override fun <T : Parcelable?> putParcelable(key: String?, value: T?) {
        store?.encode(key, value)
    }

    override fun getString(key: String?): String? = store?.getString(key, null)
    override fun getString(key: String?, defaultValue: String?): String? = store?.getString(key, defaultValue)
    override fun putString(key: String?, value: String?) {
        store?.putString(key, value)
    }

    override fun getStringSet(key: String?): MutableSet<String>? = store?.getStringSet(key, null)
    override fun getStringSet(key: String?, defaultValue: MutableSet<String>?): MutableSet<String>? = store?.getStringSet(key, defaultValue)
    override fun putStringSet(key: String?, value: MutableSet<String>?) {
        store?.putStringSet(key, value)
    }

    /**
     * Reports false both for an absent key and when no store was opened.
     */
    override fun contains(key: String?): Boolean = store?.containsKey(key) ?: false
    override fun remove(key: String?) {
        store?.remove(key)
    }

    override fun clear() {
        store?.clearAll()
    }

    /**
     * Returns null when no store was opened.
     */
    override fun getAllKeys(): Array<String>? = store?.allKeys()

    /**
     * Moves the listed keys out of the named preference file, then imports the whole file; this
     * happens once per name.
     */
    override fun migrate(
        name: String,
        keyValues: Map<String, Any?>
    ) {
        val migrateKey = migrationPrefix + name

        // 检查是否已经迁移过
        val hasMigrate = getBoolean(migrateKey, false)
        if (hasMigrate) return

        // Returns before the flag is written, so a later call retries. Without a started store
        // nothing is copied, so nothing is removed from the source either.
        if (store == null) return
        val context = StorageSdk.getSdk().getAppContext() ?: return
        val sp = context.getSharedPreferences(name, Context.MODE_PRIVATE)
            ?: return

        val editor = sp.edit()
        // The runtime type of each default decides which typed getter reads the key. A value is
        // copied and queued for removal only when it differs from the default. For example, with
        // "count" to 0 and a stored 5, putInt writes 5 and "count" is queued for removal, while a
        // stored 0 is left in the file. Strings are tested for being non-empty instead, so a
        // missing key with a non-empty default writes that default into the store. Defaults of
        // other types, null included, are skipped here.
        for ((key, defaultValue) in keyValues) {
            when (defaultValue) {
                is String -> {
                    val value = sp.getString(key, defaultValue)
                    if (!value.isNullOrEmpty()) {
                        putString(key, value)
                        editor.remove(key)
                    }
                }
                is Int -> {
                    val value = sp.getInt(key, defaultValue)
                    if (value != defaultValue) {
                        putInt(key, value)
                        editor.remove(key)
                    }
                }
                is Long -> {
                    val value = sp.getLong(key, defaultValue)
                    if (value != defaultValue) {
                        putLong(key, value)
                        editor.remove(key)
                    }
                }
                is Float -> {
                    val value = sp.getFloat(key, defaultValue)
                    if (value != defaultValue) {
                        putFloat(key, value)
                        editor.remove(key)
                    }
                }
                is Boolean -> {
                    val value = sp.getBoolean(key, defaultValue)
                    if (value != defaultValue) {
                        putBoolean(key, value)
                        editor.remove(key)
                    }
                }
            }
        }

        // 执行全量迁移
        store?.importFromSharedPreferences(sp)
        // The queued removals are applied only after the import, and SharedPreferences edits are
        // not visible in sp before apply, so the import still copies every key, including the ones
        // just moved.
        editor.apply()
        // This is reached only with a store, a context and a file; any earlier return leaves the
        // flag unset, so the next call tries again.
        putBoolean(migrateKey, true)
    }

    /**
     * Imports the whole named file and then empties it; this happens once per name.
     */
    override fun migrate(name: String) {
        val migrateKey = migrationPrefix + name

        // 检查是否已经迁移过
        val hasMigrate = getBoolean(migrateKey, false)
        if (hasMigrate) return

        // Without a started store nothing could be imported, so the source is kept.
        if (store == null) return
        val context = StorageSdk.getSdk().getAppContext() ?: return
        val sp = context.getSharedPreferences(name, Context.MODE_PRIVATE) ?: return
        
        // 执行全量迁移
        store?.importFromSharedPreferences(sp)

        // The clear runs after the import, so the file is emptied only once its contents have been
        // handed to the store; apply writes the emptied file asynchronously.
        sp.edit().clear().apply()

        // 标记为已迁移
        putBoolean(migrateKey, true)
    }

    /**
     * Imports the whole named file and leaves it untouched; this happens once per name.
     */
    override fun migrateWithoutClear(name: String) {
        val migrateKey = migrationPrefix + name

        // 检查是否已经迁移过
        val hasMigrate = getBoolean(migrateKey, false)
        if (hasMigrate) return

        val context = StorageSdk.getSdk().getAppContext() ?: return
        val sp = context.getSharedPreferences(name, Context.MODE_PRIVATE) ?: return
        
        // 执行全量迁移
        store?.importFromSharedPreferences(sp)
        // If the store is null here, the import is skipped and putBoolean does nothing, so the
        // flag also stays unset.
        putBoolean(migrateKey, true)
    }
}
