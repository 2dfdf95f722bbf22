package com.ixrator.funklips;

import android.content.Context;

import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.ixrator.funklips.network.ApiClient;

import okhttp3.OkHttpClient;

public class MediaSourceHolder {

    public static final String TAG = "a";

    private Context context;

    private DataSource dataSource;

    public MediaSourceHolder(Context context) {

        this.context = context;

        initDataSource();
    }

    private void initDataSource() {

        OkHttpClient okHttpClient = ApiClient.getHttpClient(context);

        // Built once per holder from the client ApiClient returns, so every media source built on
        // this data source uses that client.
        dataSource = new OkHttpDataSource(okHttpClient, null, null, null);
    }

    public DataSource getDataSource() {
        return dataSource;
    }
}
