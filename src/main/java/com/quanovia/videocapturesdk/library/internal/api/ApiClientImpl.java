/*
 * Builds the HTTP requests for the two ApiClient operations and hands them to ApiCallExecutor,
 * which parses each response into an ApiResponseMap. The upload is a multipart POST of capture
 * metadata as form fields plus the capture file. The status check is a GET to a URL assembled from
 * the same protocol, host, version and detect path constants, with the detection id and status
 * path as further segments.
 */
package com.quanovia.videocapturesdk.library.internal.api;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.quanovia.videocapturesdk.library.ApiResponseMap;
import com.quanovia.videocapturesdk.library.LocationCoordinates;
import com.quanovia.videocapturesdk.library.internal.constants.ApiConstants;
import com.quanovia.videocapturesdk.library.internal.constants.FfmpegConstants;

import java.io.File;
import java.util.HashMap;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Implementation of {@link ApiClient} on top of OkHttp.
 *
 * @see ApiClient
 */
public final class ApiClientImpl implements ApiClient {

    /**
     * Shared by both operations; it holds the OkHttp client and Gson passed to the constructor.
     */
    private final ApiCallExecutor apiCaller;

    /**
     * Parsed once and used as the content type of the capture file part in every upload.
     */
    private static final MediaType MOV_MEDIA_TYPE = MediaType
            .parse(FfmpegConstants.MOV_MIME_TYPE);

    public ApiClientImpl(OkHttpClient httpClient, Gson gson) {
        apiCaller = new ApiCallExecutor(httpClient, gson);
    }

    @Override
    public ApiClient.CallHandle uploadDetection(double captureTimestamp, double sentTimestamp,
                long captureSize, double clockDiff, boolean isAutoFocused, boolean isFocusLocked, String deviceId, File captureFile,
                @Nullable LocationCoordinates location, HashMap hashMapExtras, ApiClient.ResponseCallback<ApiResponseMap> callback) {

        // Double.toString switches to exponent form for values of ten million or more, so a sent
        // time of 1700000000.5 seconds is sent as 1.7000000005E9.
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("capture_ts", Double.toString(captureTimestamp))
                .addFormDataPart("sent_ts", Double.toString(sentTimestamp))
                .addFormDataPart("size", Long.toString(captureSize))
                .addFormDataPart("clock_diff", Double.toString(clockDiff));

        // Latitude and longitude are sent together and only when a location is given.
        if (location != null) {
            multipartBuilder.addFormDataPart("latitude", Double.toString(location.latitude));
            multipartBuilder.addFormDataPart("longitude", Double.toString(location.longitude));
        }

        if (hashMapExtras != null) {
            // The map is sent in its toString form, such as {a=1}, not as JSON.
            multipartBuilder.addFormDataPart("extras",hashMapExtras.toString());
        }

        // The booleans are sent as the strings true or false under these field names.
        multipartBuilder.addFormDataPart("continousAutoExposure", Boolean.toString(isAutoFocused));
        multipartBuilder.addFormDataPart("lockExposure", Boolean.toString(isFocusLocked));
        multipartBuilder.addFormDataPart("device_id", deviceId);

        // OkHttp reads the file from disk when the request body is written, so the file must still
        // exist then; the part always carries the filename capture.bin.
        multipartBuilder.addFormDataPart(
                "capture", "capture.bin",
                RequestBody.create(MOV_MEDIA_TYPE, captureFile));

        // BASE_URL already ends with a slash, so appending DETECT_PATH gives a path ending in
        // /v1.1/detect.
        Request request = new Request.Builder()
                .url(ApiConstants.BASE_URL + ApiConstants.DETECT_PATH)
                .post(multipartBuilder.build())
                .build();

        return apiCaller.enqueueRequest(request, callback, ApiResponseMap.class);
    }

    @Override
    public ApiClient.CallHandle fetchStatus(String detectionId, long sentTimestamp,
            ApiClient.ResponseCallback<ApiResponseMap> callback) {
        HttpUrl url = new HttpUrl.Builder()
                .scheme(ApiConstants.PROTOCOL)
                .host(ApiConstants.HOST)
                .addPathSegment(ApiConstants.API_VERSION)
                .addPathSegment(ApiConstants.DETECT_PATH)
                .addPathSegment(detectionId)
                .addPathSegment(ApiConstants.STATUS_PATH)
                .addQueryParameter("ts", Long.toString(sentTimestamp))
                .build();

        // With no method set, OkHttp sends a GET.
        Request request = new Request.Builder()
                .url(url)
                .build();

        return apiCaller.enqueueRequest(request, callback, ApiResponseMap.class);
    }

}
