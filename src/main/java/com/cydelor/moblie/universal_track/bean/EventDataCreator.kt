/*
 * Builds EventData instances, created as CustomEventData, for three tracking targets using one
 * shared pattern. Each sets the token as eventKey, starts a fresh Bundle, adds price and currency
 * only as a pair, adds the order id if present, and copies any extra parameters last. The variants
 * differ only in their bundle keys: Adjust uses price and order_Id, Facebook uses price and
 * order_num, and Firebase uses value and order_num and also adds source.
 */
package com.cydelor.moblie.universal_track.bean

import android.os.Bundle
import android.text.TextUtils

import androidx.annotation.NonNull
import androidx.annotation.Nullable

object EventDataCreator {

    const val ORDER_ID_KEY = "order_Id"
    const val PRICE_KEY = "price"
    const val CURRENCY_KEY = "currency"

    /**
     * Price and currency are stored only when the price is non-null and above zero and the
     * currency is non-empty. The default 0.00 therefore stores neither. Example: 9.99 with "USD"
     * stores both; 9.99 with a null currency stores nothing.
     */
    fun createAdjustEventData(
        @NonNull eventToken: String,
        @Nullable price: Double? = 0.00,
        @Nullable currency: String? = null,
        @Nullable orderId: String? = null,
        @Nullable extParams: Map<String, String>? = null
    ): EventData {
        val eventData = CustomEventData()
        eventData.eventKey = eventToken
        eventData.eventData = Bundle()
        if (price != null && price > 0 && !TextUtils.isEmpty(currency)) {
            eventData.eventData!!.putDouble(PRICE_KEY, price)
            eventData.eventData!!.putString(CURRENCY_KEY, currency)
        }
        if (!TextUtils.isEmpty(orderId)) {
            eventData.eventData!!.putString(ORDER_ID_KEY, orderId)
        }

        // The extra parameters are written last, so a key that matches an earlier one replaces it.
        // For example, a "price" entry here turns the stored Double into a String. An empty or
        // null map adds nothing.
        extParams?.let {
            if (it.isNotEmpty()) {
                it.keys.forEach { key ->
                    eventData.eventData!!.putString(key, it[key])
                }
            }
        }
        return eventData
    }

    /**
     * Follows the same rules as createAdjustEventData, except the order id goes under "order_num".
     */
    fun createFaceBookEventData(
        @NonNull eventToken: String,
        @Nullable price: Double? = 0.00,
        @Nullable currency: String? = null,
        @Nullable orderId: String? = null,
        @Nullable extParams: Map<String, String>? = null
    ): EventData {
        val eventData = CustomEventData()
        eventData.eventKey = eventToken
        eventData.eventData = Bundle()
        if (price != null && price > 0 && !TextUtils.isEmpty(currency)) {
            eventData.eventData!!.putDouble(PRICE_KEY, price)
            eventData.eventData!!.putString(CURRENCY_KEY, currency)
        }
        if (!TextUtils.isEmpty(orderId)) {
            eventData.eventData!!.putString("order_num", orderId)
        }

        extParams?.let {
            if (it.isNotEmpty()) {
                it.keys.forEach { key ->
                    eventData.eventData!!.putString(key, it[key])
                }
            }
        }
        return eventData
    }


    /**
     * Stores the price under "value", the order id under "order_num", and adds a non-empty source.
     */
    fun createFireBaseEventData(
        @NonNull eventToken: String,
        @Nullable price: Double? = 0.00,
        @Nullable currency: String? = null,
        @Nullable orderId: String? = null,
        @Nullable source: String? = null,
        @Nullable extParams: Map<String, String>? = null
    ): EventData {
        val eventData = CustomEventData()
        eventData.eventKey = eventToken
        eventData.eventData = Bundle()
        if (price != null && price > 0 && !TextUtils.isEmpty(currency)) {
            eventData.eventData!!.putDouble("value", price)
            eventData.eventData!!.putString(CURRENCY_KEY, currency)
        }
        if (!TextUtils.isEmpty(orderId)) {
            eventData.eventData!!.putString("order_num", orderId)
        }

        if (!TextUtils.isEmpty(source)) {
            eventData.eventData!!.putString("source", source)
        }

        // As in the other builders, the extra parameters overwrite any key set above, including
        // "value" and "source".
        extParams?.let {
            if (it.isNotEmpty()) {
                it.keys.forEach { key ->
                    eventData.eventData!!.putString(key, it[key])
                }
            }
        }
        return eventData
    }

}
