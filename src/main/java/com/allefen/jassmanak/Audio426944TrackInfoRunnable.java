/*
 * Shows dialog 2 for an item without any lookup result. After closing dialog 3, it fills the
 * activity's fields from the item's title and description and blanks artist, album, year and
 * shoutcast, then stores and displays them.
 */
package com.allefen.jassmanak;

final class Audio426944TrackInfoRunnable implements Runnable {
    final Audio426944 activity;
    final AudioItem item;
    Audio426944TrackInfoRunnable(Audio426944 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.endTrackInfoLookup();
        activity.resetTrackInfoScroll();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The values are stored before showDialog, so the dialog shows the same values that were
        // saved.
        activity.saveTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
