/*
 * Stand-in for Firebase Performance's com.google.firebase.perf.network.FirebasePerfOkHttpClient (firebase-perf is
 * not taken: its calls throw without its dependencies, see README). There is no performance service here, so it
 * only runs the call.
 */
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public final class FirebasePerfOkHttpClient {
    private FirebasePerfOkHttpClient() {
    }

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}
