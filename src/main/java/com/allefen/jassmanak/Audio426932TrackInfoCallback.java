package com.allefen.jassmanak;

    /**
     * Fills the track info fields and shows the track info dialog once the info lookup for an item
     * returns.
     */
    final class Audio426932TrackInfoCallback implements InfoCallback {
        final Audio426932 activity;
        final AudioItem item;

        @Override
        public final void onTrackInfoLoaded(TrackInfo ti) {
            // removeDialog drops the cached progress dialog, so the next showDialog builds it
            // again.
            activity.removeDialog(Audio426932.DIALOG_GETTING_TRACK_INFO);
            
            // Ends the lookup: the task and the pending item are let go.
            activity.endTrackInfoLookup();
            
            // The title always comes from the item, never from the tags.
            activity.trackInfoTitle = item.title;
            
            // A null result still shows the dialog, with empty artist, album and year fields.
            if (ti != null) {
                activity.trackInfoArtist = ti.artist;
                activity.trackInfoAlbum = ti.album;
                activity.trackInfoYear = ti.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }

            // Cleared so a stream status from an earlier lookup does not show with this track.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;

            activity.resetTrackInfoScroll();
            
            // Set only after every field is filled, just before the dialog opens.
            activity.showingTrackInfo = true;

            // Lets the pending item go; the fields set above stay, since the dialog shows them.
            activity.clearPendingItem();

            // Shown last, so the dialog is prepared with the fields set above.
            activity.showDialog(Audio426932.DIALOG_TRACK_INFO);
        }

        Audio426932TrackInfoCallback(Audio426932 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    }
