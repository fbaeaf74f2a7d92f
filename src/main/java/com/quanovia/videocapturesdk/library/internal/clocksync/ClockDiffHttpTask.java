package com.quanovia.videocapturesdk.library.internal.clocksync;

import android.os.AsyncTask;

import com.quanovia.videocapturesdk.library.internal.constants.ApiConstants;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Measures the clock diff from the Date header of PROTOCOL://API_HOST/, against the midpoint of
 * sending and receiving. The listener is called on the main thread, blocked when no response with
 * a Date came in MAX_RETRIES tries.
 */
public class ClockDiffHttpTask extends AsyncTask<Void, Void, Double> {

    private final ClockDiffHttpListener listener;

    public ClockDiffHttpTask(ClockDiffHttpListener listener) {
        this.listener = listener;
    }

    /**
     * A new client per task, with the same timeout for connect and read.
     */
    @Override
    protected Double doInBackground(Void... params) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(ApiConstants.TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(ApiConstants.TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.PROTOCOL + "://" + ApiConstants.API_HOST + "/")
                .build();
        for (int i = 0; i < ApiConstants.MAX_RETRIES; i++) {
            // Taken before the call, so the midpoint below also counts the connection setup.
            long sent = System.currentTimeMillis();
            try (Response response = client.newCall(request).execute()) {
                long received = System.currentTimeMillis();
                // Any status code is accepted, as long as the response carries a Date header.
                Date serverDate = response.headers().getDate("Date");
                if (serverDate != null) {
                    // Server time minus the local midpoint, in seconds, positive when the server
                    // is ahead. For example: sent 1000, received 1400, Date 3000 ms gives (3000 -
                    // 1200) / 1000 = 1.8. The Date header has whole-second precision.
                    return (serverDate.getTime() - (sent + received) / 2.0) / 1000.0;
                }
            } catch (Exception ignore) {
                // No answer: the next try
            }
        }
        // null reaches onPostExecute as blocked.
        return null;
    }

    @Override
    protected void onPostExecute(Double clockDiff) {
        // A blocked result always carries a diff of 0.
        listener.onResult(clockDiff == null, clockDiff == null ? 0 : clockDiff);
    }

    public interface ClockDiffHttpListener {
        void onResult(boolean blockStatus, double clockDiffValue);
    }
}
