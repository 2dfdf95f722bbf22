/*
 * Lazily creates one OkHttpClient held in a static field and returns it on every later call.
 * synchronized keeps concurrent first calls from creating two. The context argument is unused.
 */
package com.ixrator.funklips.network;

import android.content.Context;

import okhttp3.OkHttpClient;

public class ApiClient {

    private static OkHttpClient httpClient;

    public static synchronized OkHttpClient getHttpClient(Context context) {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }
}
