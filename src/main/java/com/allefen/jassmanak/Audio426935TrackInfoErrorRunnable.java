/*
 * Handles a failed track-info lookup: it closes the progress dialog and shows a long toast saying
 * the info could not be fetched.
 */
package com.allefen.jassmanak;

import android.widget.Toast;

final class Audio426935TrackInfoErrorRunnable implements Runnable {
  final Audio426935 activity;

  Audio426935TrackInfoErrorRunnable(Audio426935 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(Audio426935.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
