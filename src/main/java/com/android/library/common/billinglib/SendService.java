/*
 * Reports a completed purchase to a billing server. The constructor points a Retrofit ApiService
 * at a default host. sendBillingVerify serializes a PurchaseInfo into JSON and posts it
 * asynchronously, and the response or failure is only logged. setHost rebuilds the service only
 * when the host string changes, so a host switch must happen before sending.
 */
package com.android.library.common.billinglib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import retrofit2.http.Body;
import retrofit2.http.POST;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import com.facebook.FacebookSdk;

/**
 * 调用接口向服务器提交采集数据
 *
 */

public class SendService {
    private ApiService mApiService;

    private String host;

    public SendService() {
        setHost("https://api.billing.example");
    }

    public void setHost(String host) {
        // An equal host skips rebuilding Retrofit, so repeated calls with the same value are
        // cheap.
        if (this.host == null || !this.host.equals(host)) {
            this.host = host;
            mApiService = network.ServiceFactory.getRetrofit(host).create(ApiService.class);
        }
    }


    public void sendBillingVerify(Context context, PurchaseInfo purchaseInfo) {
        // A null purchase is logged and dropped, so no request is made.
        if (purchaseInfo == null) {
            Log.e("SendService", "purchaseInfo == null");
            return;
        }

        // The Facebook SDK is initialized with the caller's context before each send.
        FacebookSdk.sdkInitialize(context);

        String bodyStr = generateRequestBody(purchaseInfo);
        // The JSON body is logged only when the Billing singleton's debug flag is set.
        if (Billing.getInstance().isDebug)
            Log.e("SendService", "bodyStr = " + bodyStr);

        // Without a charset in the media type, OkHttp encodes the string as UTF-8.
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"), bodyStr);

        Call<ResponseBody> call = mApiService.sendSubscribeInfo(body);
        // enqueue returns at once, so the method never reports success or failure to its caller;
        // the outcome only reaches the log.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response != null) {
                    try {
                        // string() reads and closes the body; a null body for an error status ends
                        // in the catch, and the response line is still logged.
                        Log.e("SendService", "body " + response.body().string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.e("SendService", "response " + response.toString());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("SendService", "onFailure " + t.toString());
            }
        });
    }


    @NonNull
    private String generateRequestBody(PurchaseInfo purchaseInfo) {
        JSONObject object = new JSONObject();
        // If any put throws, the fields added before it stay in the returned object, so a partial
        // body can be sent.
        try {
            object.put("orderId", purchaseInfo.orderId);
            object.put("productId", purchaseInfo.productId);
            object.put("price", purchaseInfo.price);
            object.put("productNum", purchaseInfo.productNum);
            object.put("currency", purchaseInfo.currency);
            object.put("ifBuyOut", purchaseInfo.ifBuyOut);
            object.put("purchaseTime", purchaseInfo.purchaseTime);
            object.put("purchaseToken", purchaseInfo.purchaseToken);
            object.put("token", purchaseInfo.token);
            object.put("revenue", purchaseInfo.revenue);
            object.put("quantity", purchaseInfo.quantity);
            // The three optional identifiers are left out of the JSON when null or empty.
            if (!TextUtils.isEmpty(purchaseInfo.idfa))
                object.put("idfa", purchaseInfo.idfa);

            if (!TextUtils.isEmpty(purchaseInfo.firebaseid))
                object.put("firebaseid", purchaseInfo.firebaseid);

            if (!TextUtils.isEmpty(purchaseInfo.afid))
                object.put("afid", purchaseInfo.afid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }


    public String getHost() {
        return host;
    }

    /**
     * The path starts with "/", so Retrofit resolves it from the root of the host and drops any
     * path in the base URL.
     */
    public interface ApiService {

        /**
         * 发送计费求情到Server，收集流水
         */
        @POST("/new/billing/inAppBillingVerify/android/report")
        Call<ResponseBody> sendSubscribeInfo(@Body RequestBody body);
    }
}
