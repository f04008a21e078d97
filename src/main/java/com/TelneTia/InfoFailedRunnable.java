/*
 * Runnable that fills an Audio195666 activity's track fields from the AudioItem alone, leaving
 * artist, album, genre and comment empty, then removes dialog 3 and shows dialog 2.
 */
package com.TelneTia;

final class InfoFailedRunnable implements Runnable {

  final Audio195666 activity;

  final AudioItem item;

  InfoFailedRunnable(final Audio195666 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.resetTrackInfoDialog();
    activity.mTrackTitle = item.title;
    activity.mTrackArtist = "";
    activity.mTrackAlbum = "";
    activity.genre     = "";
    activity.comment   = "";
    activity.duration  = item.duration;
    activity.updateTrackInfo();
    activity.mShowingTrackInfo = true;
    activity.showDialog(2);
  }
}
