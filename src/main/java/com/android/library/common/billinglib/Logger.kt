package com.android.library.common.billinglib

import android.util.Log

enum class LogLevel { DEBUG, INFO, NONE }

/** The billing library's log (tag "IAP"), from the level set on. */
class Logger {
    private var level = LogLevel.INFO

    fun setLogLevel(logLevel: LogLevel) {
        level = logLevel
    }

    fun debug(message: String) {
        if (level <= LogLevel.DEBUG) Log.d("IAP", message)
    }

    fun info(message: String) {
        if (level <= LogLevel.INFO) Log.i("IAP", message)
    }
}
