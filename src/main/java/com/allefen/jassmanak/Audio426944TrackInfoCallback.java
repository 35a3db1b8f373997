/*
 * When a track info lookup finishes, closes dialog 3, copies artist, album and year from the
 * result into the activity, or blanks them when the result is null, and adds the item's title and
 * description. It then stores these values and opens dialog 2 to show them.
 */
package com.allefen.jassmanak;

final class Audio426944TrackInfoCallback implements InfoCallback {
    final Audio426944 activity;
    final AudioItem item;
    Audio426944TrackInfoCallback(Audio426944 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.endTrackInfoLookup();
        // The title and description always come from the item, whatever the lookup returned.
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is blanked on both paths, so no earlier value is shown.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The track info is stored before the dialog is shown, so the track holds the same values
        // the dialog displays.
        activity.saveTrackInfo();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoScroll();
        activity.showDialog(2);
    }
}
