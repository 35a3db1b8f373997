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
  public final void onFetchFailed(String url, int code) {
    // Only a bad URL or a page that is no status page, where asking again would not help, keeps
    // the stream URL, for isNotLastBadUrl.
    if ((code != HtmlFetchTask.ERROR_NOT_STATUS_PAGE) && (code != HtmlFetchTask.ERROR_BAD_URL))
      return;
    // Only one URL is kept: a newer bad URL replaces the older one, so two bad streams used in
    // turn are fetched each time.
    this.activity.lastBadUrl = url;
  }
}
