// Stand-in for Firebase Performance's OkHttp wrapper (a monitoring service that no registry here
// serves). It records no trace: enqueue hands the call straight to OkHttp.
package com.google.firebase.perf.network;

import okhttp3.Call;
import okhttp3.Callback;

public class FirebasePerfOkHttpClient {

    public static void enqueue(Call call, Callback callback) {
        // Callback passes unwrapped here; Firebase's version wraps it to record request timing.
        call.enqueue(callback);
    }
}
