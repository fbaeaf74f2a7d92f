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
public final class VideoDetectRequestIds {

    /**
     * The request type is the sign-in token; every request of the returned client carries it in
     * the TOKEN header.
     */
    public static ApiClient fromType(final String requestType) {
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        return chain.proceed(chain.request().newBuilder()
                                .header(ApiConstants.TOKEN_KEY, requestType)
                                .build());
                    }
                })
                .build();
        // Without the adapter Gson cannot build an ApiResponseMap, which has no default constructor.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(ApiResponseMap.class, new ApiResponseMapTypeAdapter())
                .create();
        return new ApiClientImpl(httpClient, gson);
    }

    private VideoDetectRequestIds() {
    }
}
