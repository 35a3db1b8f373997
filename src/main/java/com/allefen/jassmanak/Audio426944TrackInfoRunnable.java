package com.allefen.jassmanak;

final class Audio426944TrackInfoRunnable implements Runnable {
    final Audio426944 outer;
    final AudioItem item;
    Audio426944TrackInfoRunnable(Audio426944 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    /**
     * This is the fallback when no track info exists: only the item's title and description are
     * shown, and the other fields are cleared.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.dismissTrackInfo();
        outer.resetTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateDatabase();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
