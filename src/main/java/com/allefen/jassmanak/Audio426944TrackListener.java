package com.allefen.jassmanak;

final class Audio426944TrackListener implements HtmlFetchTask.TrackListener {
    final Audio426944 activity;
    final AudioItem item;
    Audio426944TrackListener(Audio426944 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onInfoFetched(ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }
    /**
     * Only a bad URL or a page that is no status page keeps the stream URL for the screen; all
     * other codes are ignored.
     */
    @Override
    public final void onFetchFailed(final String url, final int code) {
        switch (code) {
            case HtmlFetchTask.ERROR_NOT_STATUS_PAGE:
            case HtmlFetchTask.ERROR_BAD_URL:
                activity.lastBadUrl = url;
        }
    }
}
