/*
 * Checks a track's URL on a background thread: one GET gives either the response's content type or
 * an error code and message. onPostExecute hands the result to the listener on the main thread,
 * telling any error first and always calling onTrackMetadata afterwards. Each task runs once, and
 * its error fields carry the result from the background step to the main thread.
 */
package com.bralevio.pasrah;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends an HTTP GET for a track's file in the background and hands what the response tells of
 * it to the listener on the main thread.
 */
final class StreamInfoTask
    extends AsyncTask<Void, Void, TrackMetadata> {

    interface Listener {
        void onTrackMetadata(TrackMetadata metadata);

        void onError(String message, int code);
    }

    /**
     * The connection or the read failed.
     */
    static final int ERROR_CONNECTION = -1;
    /**
     * The server answered with an error status.
     */
    static final int ERROR_STATUS = -3;

    private final String url;
    private final Listener listener;
    private String errorMessage;
    /**
     * 0 means no error; ERROR_CONNECTION and ERROR_STATUS are both nonzero, which is how
     * onPostExecute tells failure apart.
     */
    private int errorCode;

    StreamInfoTask(final String url,
                   final Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(final Void... params) {
        HttpURLConnection connection = null;
        try {
            // A plain GET; HttpURLConnection follows redirects on the same protocol by itself, so
            // the status seen is the final one.
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            final int status = connection.getResponseCode();
            // Only 400 and above counts as an error, so a 3xx that is not followed still returns
            // metadata.
            if (status >= 400) {
                this.errorCode = ERROR_STATUS;
                // For a 404 the message is like "404 Not Found", with the server's reason text.
                this.errorMessage = status + " " + connection.getResponseMessage();
                return(null);
            }
            // The content type may be null when the response gives none.
            return(new TrackMetadata(connection.getContentType()));
        } catch (final IOException ex) {
            this.errorCode = ERROR_CONNECTION;
            this.errorMessage = ex.toString();
            return(null);
        } finally {
            // Runs on every path, releasing the connection after the status and headers are read.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * An error is told first; onTrackMetadata always follows, with null on failure, so that the
     * request always ends.
     */
    @Override
    protected void onPostExecute(final TrackMetadata metadata) {
        // The fields were set in doInBackground; AsyncTask makes them visible here on the main
        // thread.
        if (this.errorCode != 0) {
            this.listener.onError(this.errorMessage, this.errorCode);
        }
        this.listener.onTrackMetadata(metadata);
    }

}
