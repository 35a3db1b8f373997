/*
 * Handles a finished track-info lookup for one AudioItem. It removes dialog 3, ends the lookup and
 * fills the activity's title and description from the item, and its artist, album and year from
 * the result. It then shows dialog 2, which reads those fields.
 */
package com.allefen.jassmanak;

final class Audio426942TrackInfoCallback implements InfoCallback {
  final Audio426942 activity;
  final AudioItem item;

  Audio426942TrackInfoCallback(Audio426942 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    this.activity.removeDialog(3);
    Audio426942.endTrackInfoLookup(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio426942.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    // Only the pending item is let go here; the fields stay for dialog 2 to show.
    Audio426942.clearPendingItem(this.activity);
    this.activity.showDialog(2);
  }
}
