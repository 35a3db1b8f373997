/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained, leaving
 * every track field unchanged.
 */
package com.allefen.jassmanak;

import android.widget.Toast;

final class Audio426944TrackInfoErrorRunnable implements Runnable {
    final Audio426944 activity;
    Audio426944TrackInfoErrorRunnable(Audio426944 activity) {
        this.activity = activity;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
