/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be had.
 */
package com.TelneTia;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {

  final Audio195666 activity;

  NoItemRunnable(final Audio195666 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
