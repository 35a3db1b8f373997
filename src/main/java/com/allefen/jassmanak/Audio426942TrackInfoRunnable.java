/*
 * Shows dialog 2 for an item with no looked-up data. It removes dialog 3, ends the lookup and
 * clears the pending item. It takes title and description from the item and leaves the artist,
 * album, year and Shoutcast fields empty.
 */
package com.allefen.jassmanak;

final class Audio426942TrackInfoRunnable implements Runnable {
  final Audio426942 activity;
  final AudioItem item;

  Audio426942TrackInfoRunnable(Audio426942 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Audio426942.endTrackInfoLookup(this.activity);
    Audio426942.clearPendingItem(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio426942.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
