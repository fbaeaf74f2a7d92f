/*
 * Obtains an API token by posting the device id and key as a multipart form to an auth endpoint,
 * then stores it in a static field that the capture screen reads. init records the key and device
 * id and logs in when needed. login can also be called later with a listener to learn when a run
 * of attempts has ended. Requests run asynchronously through OkHttp, so callbacks and listeners
 * run on a background thread.
 */
package com.quanovia.videocapturesdk.library;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginProcess {

  private static String apiKey;
  private static int maxTryForLogin = 1;
  private static String deviceId;

  /**
   * Empty means no successful login yet; VideoCaptureActivity checks it to decide whether to log
   * in before starting detection.
   */
  static String apiToken = "";

  /**
   * Attempt numbers start at 0; with maxTryForLogin at 1, a failed attempt 0 leads to attempt 1,
   * and its outcome then goes to the listener, so at most two requests are sent.
   */
  public static void login(int attempt, LoginListener loginListener) {
    login(apiKey, new Callback() {
      @Override public void onFailure(Call call, IOException e) {
        if (attempt < maxTryForLogin) {
          login(attempt + 1, loginListener);
        } else {
          if (loginListener != null) {
            loginListener.onLoginFinished();
          }
        }
      }

      @Override public void onResponse(Call call, Response response) throws IOException {
        if (response.isSuccessful()) {
          try {
            // A parse error leaves the previous token in place, but the listener is still told
            // below.
            apiToken = new JSONObject(response.body().string()).getString("token");
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else if (attempt < maxTryForLogin) {
          // The retry tells the listener when it ends, so it is not told here.
          login(attempt + 1, loginListener);
          return;
        }
        if (loginListener != null) {
          loginListener.onLoginFinished();
        }
      }
    });
  }

  /**
   * The public overload passes apiKey as token, so the app_key and token fields carry the same
   * value.
   */
  private static void login(String token, Callback onResponse) {
    MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("device_id", deviceId)
        .addFormDataPart("app_key", apiKey)
        .addFormDataPart("token", token)
        .build();

    Request request = new Request.Builder()
        .url("https://api.capture-service.example/auth")
        .post(requestBody)
        .build();

    try {
      FirebasePerfOkHttpClient.enqueue(provideOkHttpClient().newCall(request), onResponse);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A new client is built for each request; the interceptor forwards an unchanged copy of each
   * request.
   */
  private static OkHttpClient provideOkHttpClient() {
    OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
    httpClient.interceptors().add(new Interceptor() {
      @Override public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().build());
      }
    });
    return httpClient.build();
  }

  public static void init(String mApiKey, String mDeviceId) {
    deviceId = mDeviceId;
    // Logs in again only when the key is new or changed, or when no token is held; the device id
    // is updated either way.
    if (apiKey == null || !apiKey.equals(mApiKey) || apiToken.length() == 0) {
      apiKey = mApiKey;
      login(0, null);
    }
  }

  interface LoginListener {
    void onLoginFinished();
  }
}
