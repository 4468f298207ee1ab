/*
 * Offers static entry points to start the storage SDK and obtain stores.
 */
package app.storage

import android.content.Context

class Storage {
    companion object {
        fun getStore(): KeyValueStore = StorageSdk.getSdk().createStore()

        fun init(context: Context) {
            StorageSdk.getSdk().init(context)
        }
    }
}
