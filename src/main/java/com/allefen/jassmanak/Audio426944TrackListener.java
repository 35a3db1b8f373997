package com.allefen.jassmanak;

final class Audio426944TrackListener implements HtmlFetchTask.TrackListener {
    final Audio426944 activity;
    final AudioItem item;
    Audio426944TrackListener(Audio426944 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onInfoFetched(ShoutcastInfo icecastMetadata) {
        activity.showTrackInfo(item, icecastMetadata);
    }
    /**
     * Only codes -3 and -1 keep the HTML for the activity screen; all other codes are ignored.
     */
    @Override
    public final void onFetchFailed(final String html, final int code) {
        switch (code) {
            case -3:
            case -1:
                activity.lastBadHtml = html;
        }
    }
}
