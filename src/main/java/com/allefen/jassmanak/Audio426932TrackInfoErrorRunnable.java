/*
 * Ends a failed track-info lookup by removing the activity's progress dialog and showing a long
 * toast saying the info could not be fetched.
 */
package com.allefen.jassmanak;

import android.widget.Toast;

    final class Audio426932TrackInfoErrorRunnable implements Runnable {
    	/**
    	 * Serves as both the dialog owner and the toast's Context; set once by the constructor.
    	 */
    	final Audio426932 activity;

    	@Override
    	public final void run() {
            activity.removeDialog(Audio426932.DIALOG_GETTING_TRACK_INFO);
    		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}

    	Audio426932TrackInfoErrorRunnable(Audio426932 activity) {
    		this.activity = activity;
    	}
    }
