package com.quanovia.videocapturesdk.library.internal.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quanovia.videocapturesdk.library.ApiResponseMap;
import com.quanovia.videocapturesdk.library.internal.constants.ApiConstants;
import com.quanovia.videocapturesdk.library.internal.util.ApiResponseMapTypeAdapter;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Builds the ApiClient that a detection session uploads through.
 */
public final class ApiClientFactory {

    /**
     * Every request of the returned client carries the sign-in token in the TOKEN header.
     */
    public static ApiClient createClient(final String apiToken) {
        // The token is captured once, when the client is built; a later sign-in needs a new client
        // for its token to be sent. header() replaces any TOKEN header already on the request
        // rather than adding a second one.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        return chain.proceed(chain.request().newBuilder()
                                .header(ApiConstants.TOKEN_KEY, apiToken)
                                .build());
                    }
                })
                .build();
        // Without the adapter Gson cannot build an ApiResponseMap, which has no default constructor.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(ApiResponseMap.class, new ApiResponseMapTypeAdapter())
                .create();
        // The client applies the token header and the ApiResponseMap adapter to every call it
        // makes.
        return new ApiClientImpl(httpClient, gson);
    }

    private ApiClientFactory() {
    }
}
