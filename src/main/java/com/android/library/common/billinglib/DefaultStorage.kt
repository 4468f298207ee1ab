/*
 * Keeps billing strings in a private SharedPreferences file; each read calls back before getString
 * returns.
 */
package com.android.library.common.billinglib

import android.content.Context

/** IapStorage on the app's SharedPreferences; reads answer at once. */
open class DefaultStorage(context: Context) : IapStorage {
    private val prefs = context.getSharedPreferences("iap_storage", Context.MODE_PRIVATE)

    override fun getString(key: String?, defaultValue: String?, callBack: (value: String) -> Unit) {
        // A missing value with a null default reaches the callback as an empty string.
        callBack(prefs.getString(key, defaultValue) ?: "")
    }

    override fun putString(key: String?, value: String?) {
        prefs.edit().putString(key, value).apply()
    }
}
