/*
 * Sends an OkHttp request asynchronously through the Firebase performance wrapper and turns its
 * outcome into one call on a ResponseCallback. A 2xx body parsed by Gson into the requested class
 * goes to onSuccess, while network errors, JSON syntax errors and other status codes go to
 * onFailure. The returned handle wraps the callback, and cancelling it only clears that reference,
 * so results arriving later are dropped; the OkHttp call itself is not cancelled.
 */
package com.quanovia.videocapturesdk.library.internal.api;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Executes requests to the actual server, and uses Gson to parse the response.
 */
class ApiCallExecutor {

    private final Gson gson;
    private final OkHttpClient httpClient;

    ApiCallExecutor(OkHttpClient httpClient, Gson gson) {
        this.gson = gson;
        this.httpClient = httpClient;
    }

    <T> ApiClient.CallHandle enqueueRequest(Request request, final ApiClient.ResponseCallback<T> callback,
                                   final Class<T> clazz) {
        // Created before enqueueing so the same object is both the handle returned to the caller
        // and the source of the callback that the OkHttp thread reads.
        final CancelableCallback<T> cancelable = new CancelableCallback<>(callback);

        FirebasePerfOkHttpClient.enqueue(httpClient.newCall(request), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled handle drops the failure silently. The callback is read once, as the
                // main thread may cancel the handle meanwhile.
                final ApiClient.ResponseCallback<T> receiver = cancelable.getCallback();
                if (receiver != null) {
                    receiver.onFailure(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final ApiClient.ResponseCallback<T> receiver = cancelable.getCallback();
                if (receiver != null) {
                    // isSuccessful accepts any code from 200 to 299, so a 202 still reaches
                    // onSuccess with its parsed body.
                    if (response.isSuccessful()) {
                        T value;
                        try {
                            // Only JSON syntax errors are turned into onFailure here; an
                            // IOException while streaming the body leaves onResponse instead.
                            value = gson.fromJson(response.body().charStream(), clazz);
                        } catch (JsonSyntaxException ex) {
                            receiver.onFailure(ex);
                            return;
                        }
                        // The real status code is passed on so callers can tell 200 from 202.
                        receiver.onSuccess(response.code(), value);
                    } else {
                        receiver.onFailure(
                                new IllegalStateException("Bad response code: " + response.code()));
                    }
                }
            }
        });

        return cancelable;
    }

    /**
     * The only state is the callback reference: null means cancelled, so isCancelled and
     * getCallback read the same field.
     */
    private static class CancelableCallback<T> implements ApiClient.CallHandle {

        private ApiClient.ResponseCallback<T> callback;

        CancelableCallback(ApiClient.ResponseCallback<T> callback) {
            this.callback = callback;
        }

        @Override
        public void cancel() {
            callback = null;
        }

        @Override
        public boolean isCancelled() {
            return callback == null;
        }

        public final ApiClient.ResponseCallback<T> getCallback() {
            return callback;
        }
    }
}
