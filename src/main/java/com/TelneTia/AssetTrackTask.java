package com.TelneTia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a track shipped in the app's assets.
 */
public class AssetTrackTask extends UrlTrackTask {

    public AssetTrackTask(TrackInfoListener callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, Object source) {
        AssetFileDescriptor afd = (AssetFileDescriptor) source;
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        finally {
            try {
                afd.close();
            }
            catch (IOException e) {
                // the retriever has what it needs
            }
        }
    }
}
