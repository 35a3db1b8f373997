/*
 * Handles a failed track-info lookup: it removes dialog 3 and shows a long toast saying the info
 * could not be fetched.
 */
package com.allefen.jassmanak;

import android.widget.Toast;

final class Audio426942TrackInfoErrorRunnable implements Runnable {
  final Audio426942 activity;

  Audio426942TrackInfoErrorRunnable(Audio426942 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
