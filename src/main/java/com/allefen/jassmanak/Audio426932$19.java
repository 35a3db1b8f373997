package com.allefen.jassmanak;

import android.widget.Toast;

    /**
     * Closes the progress dialog and tells the user the track info could not be fetched.
     */
    final class Audio426932$19 implements Runnable {
    	final Audio426932 this$0;

    	@Override
    	public final void run() {
            // 3 = track info progress dialog
            this$0.removeDialog(3);
    		// The activity is used as the Context for the toast.
    		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}

    	Audio426932$19(Audio426932 audio426932) {
    		this$0 = audio426932;
    	}
    }
