/*
 * Wraps one shared Gson instance that turns objects into JSON and back, returning null instead of
 * throwing when the input is empty or cannot be parsed.
 */
package com.android.library.common.billinglib.gson

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object GsonUtil {
    private val gson = Gson()

    fun toJsonString(value: Any?): String = gson.toJson(value)

    /**
     * JvmName keeps these extension forms from clashing on the JVM with the plain functions of the
     * same name.
     */
    @JvmName("toJsonStringOf")
    fun Any.toJsonString(): String = gson.toJson(this)

    /** Null for null, empty or unreadable JSON. */
    fun <T> parseObject(json: String?, clazz: Class<T>): T? =
        if (json.isNullOrEmpty()) null else runCatching { gson.fromJson(json, clazz) }.getOrNull()

    @JvmName("parseObjectOf")
    fun <T> String.parseObject(clazz: Class<T>): T? = parseObject(this, clazz)

    fun <T> parseArray(json: String, clazz: Class<T>): List<T>? =
        if (json.isEmpty()) null
        else runCatching { gson.fromJson<List<T>>(json, TypeToken.getParameterized(List::class.java, clazz).type) }.getOrNull()
}
