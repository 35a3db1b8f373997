/*
 * Ends a track-info lookup for Audio426932 without any tags: it drops the progress dialog, clears
 * the lookup and the pending item, and fills the dialog fields from the item's title and
 * description only. Artist, album, year and the stream status stay empty.
 */
package com.allefen.jassmanak;

    final class Audio426932TrackInfoRunnable implements Runnable {
    	final Audio426932 activity;
    	final AudioItem item;

    	@Override
    	public final void run() {
    		activity.removeDialog(Audio426932.DIALOG_GETTING_TRACK_INFO);
    		
    		activity.endTrackInfoLookup();
    		activity.clearPendingItem();
            
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            
            activity.resetTrackInfoScroll();
            
            activity.showingTrackInfo = true;
            
            activity.showDialog(Audio426932.DIALOG_TRACK_INFO);
    	}

    	Audio426932TrackInfoRunnable(Audio426932 activity, AudioItem item) {
    		this.activity = activity;
    		this.item = item;
    	}
    }
