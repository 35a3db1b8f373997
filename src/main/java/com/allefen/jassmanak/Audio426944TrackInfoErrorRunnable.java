package com.allefen.jassmanak;

import android.widget.Toast;

final class Audio426944TrackInfoErrorRunnable implements Runnable {
    final Audio426944 outer;
    Audio426944TrackInfoErrorRunnable(Audio426944 outer) {
        this.outer = outer;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
