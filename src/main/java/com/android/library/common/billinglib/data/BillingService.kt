/*
 * Declares the Retrofit endpoints for the billing backend: user report, purchase verification,
 * purchase failure report, restore, upgrade strategy lookup and order completion. Every method
 * takes a map of shared query parameters, and every POST also takes a prebuilt request body. Each
 * returns an unexecuted Call whose payload is wrapped in ApiResponse, so the caller chooses
 * whether to run it synchronously or to enqueue it.
 */
package com.android.library.common.billinglib.data

import network.ApiResponse

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface BillingService {
    /**
     * Returns IapResult directly, the same type that the verify and restore responses are mapped
     * into.
     */
    @POST("/new/billing/property/userReport")
    fun syncUserInfo(@QueryMap defaultMap: Map<String, String>, @Body params: RequestBody): Call<ApiResponse<IapResult>>

    @POST("/new/billing/property/issuePrivilegeV2")
    fun verifyPurchaseOrder(
        @QueryMap defaultMap: Map<String, String>,
        @Body params: RequestBody
    ): Call<ApiResponse<IapVerifyOrderResponse>>

    @POST("/new/billing/property/purchaseFailReport")
    fun requestPurchaseFailReport(
        @QueryMap defaultMap: Map<String, String>,
        @Body params: RequestBody
    ): Call<ApiResponse<Boolean>>

    @POST("/new/billing/property/restore")
    fun restoreOrder(
        @QueryMap defaultMap: Map<String, String>,
        @Body params: RequestBody
    ): Call<ApiResponse<IapOrderRestoreResponse>>

    /**
     * The Int parameter named productId is sent as the flag query parameter, next to uid.
     */
    @GET("/new/billing/property/getUpgradeInfo")
    fun receiveIapGradeStrategy(
        @QueryMap defaultMap: Map<String, String>,
        @Query("flag") productId: Int,
        @Query("uid") uid: String
    ): Call<ApiResponse<IapGradeStrategy>>

    @POST("/new/billing/property/complete")
    fun orderComplete(
        @QueryMap defaultMap: Map<String, String>,
        @Body params: RequestBody
    ): Call<ApiResponse<IapOrderCompleteResponse>>
}
