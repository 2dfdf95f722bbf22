package com.ixrator.funklips;

import android.content.Context;

import com.google.android.exoplayer2.e.a.a_2;
import com.google.android.exoplayer2.l.f_2;
import com.ixrator.funklips.network.ApiClient;

import okhttp3.v;

public class MediaSourceHolder {

    public static final String TAG = "a";

    private Context context;

    private f_2 mediaSourceFactory;

    public MediaSourceHolder(Context context) {

        this.context = context;

        initSourceFactory();
    }

    private void initSourceFactory() {

        v okHttpClient = ApiClient.getHttpClient(context);

        // Built once per holder from the client ApiClient returns, so every source from this
        // factory uses that client.
        mediaSourceFactory = new a_2(okHttpClient, null, null, null);
    }

    public f_2 getMediaSourceFactory() {
        return mediaSourceFactory;
    }
}
