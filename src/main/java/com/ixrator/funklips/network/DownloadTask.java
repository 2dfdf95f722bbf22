/*
 * Streams an HTTP response body into a file on AsyncTask's background thread and reports byte
 * progress to a listener. doInBackground returns the file's absolute path on success and null
 * otherwise. onPostExecute forwards only a non-null result, while onCancelled removes the file.
 * The caller supplies the client, destination and listener, then runs the task with one URL.
 */
package com.ixrator.funklips.network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a url into the destination file, publishing (bytes so far, total). A failed or
 * cancelled download deletes the file and completes nothing.
 */
public class DownloadTask extends AsyncTask<String, Long, String> {

    public interface DownloadListener {
        void onDownloadComplete(String filePath);

        void onProgressUpdate(Long... values);
    }

    private final OkHttpClient client;
    private final File destination;
    private final DownloadListener listener;

    public DownloadTask(OkHttpClient client, File destination, DownloadListener listener) {
        this.client = client;
        this.destination = destination;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        // With no destination nothing is requested and null is returned, so the listener is never
        // called.
        if (destination == null) return null;
        // Only urls[0] is read. Running the task with no URL throws
        // ArrayIndexOutOfBoundsException.
        Request request = new Request.Builder().url(urls[0]).build();
        // try-with-resources closes the response and the file stream on every path. The file is
        // opened before the status check, so a failed response still creates it, and the delete
        // below then removes it.
        try (Response response = client.newCall(request).execute();
             OutputStream out = new FileOutputStream(destination)) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            InputStream in = response.body().byteStream();
            // OkHttp reports -1 when the length is unknown, and then total is -1 in every progress
            // update.
            long total = response.body().contentLength();
            long done = 0;
            byte[] buffer = new byte[8192];
            // Cancellation is checked before each read, so after a cancel at most one more
            // 8192-byte chunk is written.
            for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                // done += n updates the running count and publishes it in one step. Chunks of 8192
                // and 100 bytes publish 8192, then 8292.
                publishProgress(done += n, total);
            }
            if (!isCancelled()) return destination.getAbsolutePath();
        } catch (IOException e) {
            Log.e("DownloadTask", "Download failed", e);
        }
        destination.delete();
        return null;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // Runs on the UI thread and passes the (done, total) pair to the listener unchanged.
        listener.onProgressUpdate(values);
    }

    /** A cancel that comes after the bytes are written still removes the file. */
    @Override
    protected void onCancelled(String filePath) {
        if (destination != null) destination.delete();
    }

    @Override
    protected void onPostExecute(String filePath) {
        if (filePath != null) listener.onDownloadComplete(filePath);
    }
}
