package com.allefen.jassmanak;

/**
 * Tags read from a track; a field is null when the track has no such tag.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
