package com.allefen.jassmanak;

/**
 * Receives the outcome of a track-info page fetch for one item and hands it back to the owning
 * activity.
 */
final class Audio426942TrackListener implements HtmlFetchTask.TrackListener {
  final Audio426942 activity;
  final AudioItem item;

  Audio426942TrackListener(Audio426942 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onInfoFetched(ShoutcastInfo info) {
    // Success delegates to the activity's dialog helper with both the item and the parsed
    // info.
    this.activity.showTrackInfoDialog(this.item, info);
  }

  @Override
  public final void onFetchFailed(String html, int code) {
    // Only the error codes -3 and -1 (no status page to be had) keep the stream URL, for isNewBadHtml.
    if ((code != -3) && (code != -1))
      return;
    this.activity.lastBadHtml = html;
  }
}
