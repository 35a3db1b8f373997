package com.allefen.jassmanak;

    /**
     * Receives stream info for one track and forwards it to the activity along with the item it
     * belongs to.
     */
    final class Audio426932$16 implements HtmlFetchTask.TrackListener {
        final Audio426932 this$0;
        final AudioItem val$item;

        @Override
        public final void onInfoFetched(ShoutcastInfo info) {
            // The captured item is passed along so the update is tied to the track that was
            // queried.
            this$0.showTrackInfo(val$item, info);
        }

        @Override
        public final void onFetchFailed(String error, int code) {
            // Only codes -3 and -1, where asking again would not help, record the stream URL;
            // every other code is ignored.
            if (code == -3 || code == -1)
                this$0.lastBadHtml = error;
        }

        Audio426932$16(Audio426932 audio426932, AudioItem audioItem) {
            this$0 = audio426932;
            val$item = audioItem;
        }
    }
