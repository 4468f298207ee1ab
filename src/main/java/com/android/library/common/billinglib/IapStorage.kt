package com.android.library.common.billinglib

/** Where the billing library keeps its strings; reads answer through a callback. */
interface IapStorage {
    fun getString(key: String?, defaultValue: String?, callBack: (value: String) -> Unit)
    fun putString(key: String?, value: String?)
}
