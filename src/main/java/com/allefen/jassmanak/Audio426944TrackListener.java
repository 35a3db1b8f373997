package com.allefen.jassmanak;

final class Audio426944TrackListener implements HtmlFetchTask.TrackListener {
    final Audio426944 outer;
    final AudioItem item;
    Audio426944TrackListener(Audio426944 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void onInfoFetched(ShoutcastInfo icecastMetadata) {
        outer.showTrackInfo(item, icecastMetadata);
    }
    /**
     * Only codes -3 and -1 keep the HTML for the outer screen; all other codes are ignored.
     */
    @Override
    public final void onFetchFailed(final String html, final int code) {
        switch (code) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
        }
    }
}
