package com.allefen.jassmanak;

import android.media.MediaMetadataRetriever;

/**
 * Tags read from a track; a field is null when the track has no such tag.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    /** The artist, album and year tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        // The retriever's data source must already be set; extractMetadata returns null for a
        // missing tag.
        this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
