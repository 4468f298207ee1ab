package com.android.library.common.billinglib

import okhttp3.Interceptor

/** The billing server: the language sent with each request, its host, and extra interceptors. */
class DioInfo(val language: String, val host: String, val interceptors: List<Interceptor>?)
