/*
 * Receives the track metadata that UrlTrackTask reads, or null when the read fails.
 */
package com.TelneTia;

public interface TrackInfoListener {
    void onTrackDetails(TrackDetails trackDetails);
}
