/*
 * Builds a new Gson-backed Retrofit per call; Retrofit rejects base URLs whose path lacks a
 * trailing slash.
 */
package network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ServiceFactory {
    @JvmStatic
    fun getRetrofit(host: String): Retrofit =
        Retrofit.Builder().baseUrl(host).addConverterFactory(GsonConverterFactory.create()).build()
}
