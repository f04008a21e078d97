package com.TelneTia;

final class Audio195666$17 implements TrackInfoListener {

  final Audio195666 activity;

  final AudioItem item;

  Audio195666$17(final Audio195666 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails trackDetails) {
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.title = item.title;
    // Null details leave artist, album and genre empty instead of null.
    if(trackDetails!=null) {
      activity.artist  = trackDetails.artist;
      activity.album   = trackDetails.album;
      activity.genre   = trackDetails.genre;
    }
    else {
      activity.artist  = "";
      activity.album   = "";
      activity.genre   = "";
    }
    activity.comment   = "";
    activity.duration  = item.duration;
    activity.updateTrackInfo();
    // trackInfoReady is set and the dialog reset before showDialog(2), so the dialog is built from
    // the new fields.
    activity.trackInfoReady = true;
    activity.resetTrackInfoDialog();
    activity.showDialog(2);
  }
}
