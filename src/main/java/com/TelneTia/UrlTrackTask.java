/*
 * Reads artist, album and genre from a track's url with MediaMetadataRetriever off the main
 * thread, then passes them, or null on failure, to its TrackInfoListener. It extends
 * TrackInfoLoader but overrides both steps, so it makes no 7.html request.
 */
package com.TelneTia;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a track's metadata from its address.
 */
public class UrlTrackTask extends TrackInfoLoader {
    private final TrackInfoListener callback;

    public UrlTrackTask(TrackInfoListener callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, params[0]);
            return details(retriever);
        }
        catch (RuntimeException e) {
            // A url that MediaMetadataRetriever cannot open throws a RuntimeException such as
            // IllegalArgumentException, and the listener then gets null.
            return null;
        }
        finally {
            try {
                // release runs after both success and failure, and any error it throws is ignored.
                retriever.release();
            }
            catch (Exception e) {
                // nothing more to free
            }
        }
    }

    void setSource(MediaMetadataRetriever retriever, Object source) {
        // The empty header map sends no extra request headers.
        retriever.setDataSource((String) source, new HashMap<String, String>());
    }

    /**
     * Metadata that the track lacks is left blank.
     */
    static TrackDetails details(MediaMetadataRetriever retriever) {
        TrackDetails details = new TrackDetails();
        details.artist = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        details.album = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        details.genre = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        return details;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackDetails((TrackDetails) result);
    }
}
