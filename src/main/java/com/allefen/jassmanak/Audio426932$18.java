package com.allefen.jassmanak;

    /**
     * Shows the track info dialog with only the item's own title and description, with all fetched
     * fields left empty.
     */
    final class Audio426932$18 implements Runnable {
    	final Audio426932 this$0;
    	final AudioItem val$item;

    	@Override
    	public final void run() {
    		// 3 = track info progress dialog
    		this$0.removeDialog(3);
    		
    		this$0.resetTrackInfoDialog();
    		// Unlike the callback path, the pending item is let go here before the fields are filled.
    		this$0.clearTrackInfoCoverArt();
            
            this$0.trackInfoTitle = val$item.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            
            // Called only after every field has been assigned.
            this$0.loadTrackInfoForDialog();
            
            this$0.showingTrackInfo = true;
            
            // 2 = track info dialog
            this$0.showDialog(2);
    	}

    	Audio426932$18(Audio426932 audio426932, AudioItem audioItem) {
    		this$0 = audio426932;
    		val$item = audioItem;
    	}
    }
