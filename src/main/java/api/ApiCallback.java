package api;

import network.ApiResponse;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** A Retrofit callback that answers the data of a successful ApiResponse, or the failure. */
public abstract class ApiCallback<T> implements Callback<ApiResponse<T>> {
    public abstract void onSuccess(T response);

    public abstract void onFail(int code, String msg, Throwable t);

    @Override
    public void onResponse(Call<ApiResponse<T>> call, Response<ApiResponse<T>> response) {
        ApiResponse<T> body = response.body();
        if (!response.isSuccessful() || body == null) onFail(response.code(), response.message(), null);
        else if (body.code != 0 || body.data == null) onFail(body.code, body.msg, null);
        else onSuccess(body.data);
    }

    @Override
    public void onFailure(Call<ApiResponse<T>> call, Throwable t) {
        onFail(-1, t.getMessage(), t);
    }
}
