/*
 * Runs one lookup off the main thread. doInBackground fetches and parses the page and records any
 * failure as an error code in a field. onPostExecute runs on the main thread, reports the error
 * first and then always passes the result to onTrackInfo. A failure yields TrackInfo.empty()
 * rather than null, so listeners recognise it by identity.
 */
package com.TelneTia;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Looks up a live stream's statistics on the 7.html page at its server's root and hands them to
 * its listener. Subclasses look up other kinds of track information.
 */
public class TrackInfoLoader extends AsyncTask<Object, Void, Object> {

    /**
     * Codes given to onError.
     */
    static final int ERROR_CONNECTION = -1;
    static final int ERROR_FORMAT = -3;

    public interface TrackListener {
        void onTrackInfo(TrackInfo track);

        void onError(String url, int type);
    }

    private final TrackListener listener;
    private String url;
    private int error;

    /**
     * Leaves the listener null; a subclass using this constructor overrides onPostExecute so the
     * listener is never called.
     */
    protected TrackInfoLoader() {
        this(null);
    }

    public TrackInfoLoader(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        url = (String) params[0];
        String body;
        try {
            // Resolving "/7.html" against the stream url drops any path it has and keeps its
            // scheme, host and port.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Stream servers answer 7.html only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // A cancel stops the read early, and the partial body is still parsed.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) bytes.write(buffer, 0, n);
                body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            // Bad urls, timeouts and HTTP error responses all reach here as IOExceptions.
            error = ERROR_CONNECTION;
            return TrackInfo.empty();
        }
        try {
            return TrackInfo.parse(body);
        }
        catch (IllegalArgumentException e) {
            // A non-numeric field throws NumberFormatException, which is an
            // IllegalArgumentException, so it lands here as well.
            error = ERROR_FORMAT;
            return TrackInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // error stays 0 only after a success, since both codes are negative.
        if (error != 0) listener.onError(url, error);
        listener.onTrackInfo((TrackInfo) result);
    }
}
