package com.allefen.jassmanak;

import android.widget.Toast;

/**
 * Drops dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio426935TrackInfoErrorRunnable implements Runnable {
  final Audio426935 activity;

  Audio426935TrackInfoErrorRunnable(Audio426935 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    // The duration argument 1 selects the long toast length.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
