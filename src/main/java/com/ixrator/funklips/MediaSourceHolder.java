package com.ixrator.funklips;

import android.content.Context;

import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.ixrator.funklips.network.ApiClient;

import okhttp3.OkHttpClient;

public class MediaSourceHolder {

    public static final String TAG = "a";

    private Context context;

    private DataSource mediaSourceFactory;

    public MediaSourceHolder(Context context) {

        this.context = context;

        initSourceFactory();
    }

    private void initSourceFactory() {

        OkHttpClient okHttpClient = ApiClient.getHttpClient(context);

        // Built once per holder from the client ApiClient returns, so every source from this
        // factory uses that client.
        mediaSourceFactory = new OkHttpDataSource(okHttpClient, null, null, null);
    }

    public DataSource getMediaSourceFactory() {
        return mediaSourceFactory;
    }
}
