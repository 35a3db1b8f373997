package com.allefen.jassmanak;

/**
 * Receives the tags read by {@link MetadataFetchTask} or {@link AssetMetadataTask}, on the main
 * thread. The argument is null when the tags could not be read.
 */
public interface InfoCallback {
    /**
     * Check trackInfo for null before reading any tag.
     */
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
