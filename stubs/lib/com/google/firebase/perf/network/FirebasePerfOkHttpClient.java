package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Stand-in for Firebase Performance Monitoring's OkHttp wrapper (the served firebase-perf cannot
 * run here: its dependencies do not resolve). It runs the call and measures nothing.
 */
public class FirebasePerfOkHttpClient {
    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}
