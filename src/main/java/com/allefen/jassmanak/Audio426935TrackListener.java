package com.allefen.jassmanak;

/**
 * Receives the outcome of a track-info page fetch for one item and hands it back to the owning
 * activity.
 */
final class Audio426935TrackListener implements HtmlFetchTask.TrackListener {
  final Audio426935 activity;
  final AudioItem item;

  Audio426935TrackListener(Audio426935 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onInfoFetched(ShoutcastInfo info) {
    // Success delegates to the activity's helper, which receives both the item and the
    // parsed info.
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onFetchFailed(String url, int code) {
    // Only a bad URL or a page that is no status page, where asking again would not help, keeps
    // the stream URL, so that the same URL is not fetched again.
    if ((code != HtmlFetchTask.ERROR_NOT_STATUS_PAGE) && (code != HtmlFetchTask.ERROR_BAD_URL))
      return;
    // Only one URL is kept: a newer bad URL replaces the older one, so two bad streams used in
    // turn are fetched each time.
    this.activity.lastBadUrl = url;
  }
}
