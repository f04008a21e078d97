/*
 * Callback that fills the track fields of an Audio195666 activity from looked-up TrackDetails,
 * then removes dialog 3 and shows dialog 2. The title and duration always come from the AudioItem
 * and the comment is always cleared. Artist, album and genre fall back to empty strings when the
 * details are null.
 */
package com.TelneTia;

final class AssetInfoCallback implements TrackInfoListener {

  final Audio195666 activity;

  final AudioItem item;

  AssetInfoCallback(final Audio195666 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails trackDetails) {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.mTrackTitle = item.title;
    if(trackDetails!=null) {
      activity.mTrackArtist = trackDetails.artist;
      activity.mTrackAlbum = trackDetails.album;
      activity.genre   = trackDetails.genre;
    }
    else {
      activity.mTrackArtist = "";
      activity.mTrackAlbum = "";
      activity.genre   = "";
    }
    activity.comment   = "";
    activity.duration  = item.duration;
    activity.updateTrackInfo();
    // mShowingTrackInfo is set and the dialog reset before showDialog(2), so the dialog is built from
    // the new fields.
    activity.mShowingTrackInfo = true;
    activity.resetTrackInfoDialog();
    activity.showDialog(2);
  }
}
