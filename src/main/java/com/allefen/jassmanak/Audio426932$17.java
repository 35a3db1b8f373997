package com.allefen.jassmanak;

    /**
     * Fills the track info fields and shows the track info dialog once the info lookup for an item
     * returns.
     */
    final class Audio426932$17 implements InfoCallback {
        final Audio426932 this$0;
        final AudioItem val$item;

        @Override
        public final void onTrackInfoLoaded(TrackInfo ti) {
            // 3 = track info progress dialog
            this$0.removeDialog(3);
            
            // Ends the lookup: the task and the pending item are let go.
            this$0.resetTrackInfoDialog();
            
            this$0.trackInfoTitle = val$item.title;
            
            // A null result still shows the dialog, with empty artist, album and year fields.
            if (ti != null) {
                this$0.trackInfoArtist = ti.artist;
                this$0.trackInfoAlbum = ti.album;
                this$0.trackInfoYear = ti.year;
            } else {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }

            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;

            // Must run after all the fields are set, and before the dialog is shown.
            this$0.loadTrackInfoForDialog();
            
            this$0.showingTrackInfo = true;

            // Lets the pending item go; the fields set above stay, since the dialog shows them.
            this$0.clearTrackInfoCoverArt();

            // 2 = track info dialog
            this$0.showDialog(2);
        }

        Audio426932$17(Audio426932 audio426932, AudioItem audioItem) {
            this$0 = audio426932;
            val$item = audioItem;
        }
    }
