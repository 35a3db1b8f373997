package com.allefen.jassmanak;

import android.widget.Toast;

    /**
     * Closes the progress dialog and tells the user the track info could not be fetched.
     */
    final class Audio426932TrackInfoErrorRunnable implements Runnable {
    	final Audio426932 activity;

    	@Override
    	public final void run() {
            // 3 = track info progress dialog
            activity.removeDialog(3);
    		// The activity is used as the Context for the toast.
    		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}

    	Audio426932TrackInfoErrorRunnable(Audio426932 activity) {
    		this.activity = activity;
    	}
    }
