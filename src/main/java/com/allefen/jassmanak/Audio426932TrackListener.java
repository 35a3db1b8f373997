package com.allefen.jassmanak;

    /**
     * Receives stream info for one track and forwards it to the activity along with the item it
     * belongs to.
     */
    final class Audio426932TrackListener implements HtmlFetchTask.TrackListener {
        final Audio426932 activity;
        final AudioItem item;

        @Override
        public final void onInfoFetched(ShoutcastInfo info) {
            // The captured item is passed along so the update is tied to the track that was
            // queried.
            activity.showTrackInfo(item, info);
        }

        /**
         * Only one URL is kept: a later bad URL replaces the earlier one, so two bad streams used
         * in turn are both fetched again.
         */
        @Override
        public final void onFetchFailed(String url, int code) {
            // Only a bad URL or a page that is no status page, where asking again would not help,
            // records the stream URL; every other code is ignored.
            if (code == HtmlFetchTask.ERROR_NOT_STATUS_PAGE || code == HtmlFetchTask.ERROR_BAD_URL)
                activity.lastBadUrl = url;
        }

        Audio426932TrackListener(Audio426932 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    }
