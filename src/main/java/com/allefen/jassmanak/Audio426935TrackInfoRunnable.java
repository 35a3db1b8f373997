/*
 * Opens the track-info dialog for an item with no looked-up data. It closes the progress dialog,
 * ends the lookup and drops the pending item. It fills title and description from the item and
 * blanks the artist, album, year and Shoutcast fields.
 */
package com.allefen.jassmanak;

final class Audio426935TrackInfoRunnable implements Runnable {
  final Audio426935 activity;
  final AudioItem item;

  Audio426935TrackInfoRunnable(Audio426935 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(Audio426935.DIALOG_GETTING_TRACK_INFO);
    Audio426935.endTrackInfoLookup(this.activity);
    Audio426935.clearPendingItem(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio426935.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio426935.DIALOG_TRACK_INFO);
  }
}
