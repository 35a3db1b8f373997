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

        @Override
        public final void onFetchFailed(String error, int code) {
            // Only codes -3 and -1, where asking again would not help, record the stream URL;
            // every other code is ignored.
            if (code == -3 || code == -1)
                activity.lastBadHtml = error;
        }

        Audio426932TrackListener(Audio426932 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    }
