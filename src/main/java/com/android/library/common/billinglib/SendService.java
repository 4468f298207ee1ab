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
        // The service is rebuilt only when the host changes; setting the same host keeps the
        // existing instance.
        if (this.host == null || !this.host.equals(host)) {
            this.host = host;
            mApiService = network.ServiceFactory.getRetrofit(host).create(ApiService.class);
        }
    }


    public void sendBillingVerify(Context context, PurchaseInfo skuDetails) {
        // A null purchase is logged and dropped; no request is sent.
        if (skuDetails == null) {
            Log.e("SendService", "skuDetails == null");
            return;
        }

        FacebookSdk.sdkInitialize(context);

        String bodyStr = generateRequestBody(skuDetails);
        // The full request body is logged only when the debug flag is set.
        if (Billing.getInstance().isDebug)
            Log.e("SendService", "bodyStr = " + bodyStr);

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"), bodyStr);

        Call<ResponseBody> call = mApiService.sendSubscribeInfo(body);
        // Both outcomes are only logged; nothing is reported back to the caller and no retry is
        // made.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response != null) {
                    try {
                        // A failure while reading the body is caught so the response line below is
                        // still logged.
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
    private String generateRequestBody(PurchaseInfo skuDetails) {
        // If a put throws, the fields added before it are still sent.
        JSONObject object = new JSONObject();
        try {
            object.put("orderId", skuDetails.orderId);
            object.put("productId", skuDetails.productId);
            object.put("price", skuDetails.price);
            object.put("productNum", skuDetails.productNum);
            object.put("currency", skuDetails.currency);
            object.put("ifBuyOut", skuDetails.ifBuyOut);
            object.put("purchaseTime", skuDetails.purchaseTime);
            object.put("purchaseToken", skuDetails.purchaseToken);
            object.put("token", skuDetails.token);
            object.put("revenue", skuDetails.revenue);
            object.put("quantity", skuDetails.quantity);
            // Optional ids are left out entirely when null or empty rather than sent as empty
            // strings.
            if (!TextUtils.isEmpty(skuDetails.idfa))
                object.put("idfa", skuDetails.idfa);

            if (!TextUtils.isEmpty(skuDetails.firebaseid))
                object.put("firebaseid", skuDetails.firebaseid);

            if (!TextUtils.isEmpty(skuDetails.afid))
                object.put("afid", skuDetails.afid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }


    public String getHost() {
        return host;
    }

    public interface ApiService {

        /**
         * 发送计费求情到Server，收集流水
         */
        @POST("/new/billing/inAppBillingVerify/android/report")
        Call<ResponseBody> sendSubscribeInfo(@Body RequestBody body);
    }
}
