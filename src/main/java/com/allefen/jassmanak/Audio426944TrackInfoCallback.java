package com.allefen.jassmanak;

final class Audio426944TrackInfoCallback implements InfoCallback {
    final Audio426944 outer;
    final AudioItem item;
    Audio426944TrackInfoCallback(Audio426944 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.dismissTrackInfo();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The database is updated before the dialog is shown, so it holds the same values the
        // dialog displays.
        outer.updateDatabase();
        outer.showingTrackInfo = true;
        outer.resetTrackInfoDialog();
        outer.showDialog(2);
    }
}
