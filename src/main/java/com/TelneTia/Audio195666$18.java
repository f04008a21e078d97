package com.TelneTia;

final class Audio195666$18 implements Runnable {

  final Audio195666 activity;

  final AudioItem item;

  Audio195666$18(final Audio195666 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Fallback with no track details: only title and duration come from the item, and every other
   * field is blank.
   */
  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.resetTrackInfoDialog();
    activity.title     = item.title;
    activity.artist    = "";
    activity.album     = "";
    activity.genre     = "";
    activity.comment   = "";
    activity.duration  = item.duration;
    activity.updateTrackInfo();
    activity.trackInfoReady = true;
    activity.showDialog(2);
  }
}
