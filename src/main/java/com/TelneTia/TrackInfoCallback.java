/*
 * Listener that passes a loaded TrackInfo and its AudioItem to the activity's showTrackInfo, and
 * on a format or connection error stores the url in mLastUrl.
 */
package com.TelneTia;

final class TrackInfoCallback implements TrackInfoLoader.TrackListener {

  final Audio195666 activity;

  final AudioItem item;

  TrackInfoCallback(final Audio195666 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo track) {
    activity.showTrackInfo(item, track);
  }

  @Override
  public final void onError(final String url, final int type) {
    // Only these error codes keep the url
    switch(type) {
      case TrackInfoLoader.ERROR_FORMAT:
      case TrackInfoLoader.ERROR_CONNECTION:
        activity.mLastUrl = url;
        break;
      // Any other error type leaves mLastUrl as it was.
      default:
        break;
    }
  }
}
