package com.allefen.jassmanak;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}. For an asset the url is the path under the playlist's folder in
 * the app's assets; otherwise it is the http URL of a remote file or of a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the item's audio comes from (the track type of the resource arrays).
     */
    public enum SourceType {
        /** A file under the app's assets (track type "asset"). */
        ASSET,
        /** A remote audio file (track type "url"). */
        FILE,
        /** A live stream (track type "live"). */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * One instance is shared by every empty() call. Its url is null, so it matches another item
     * only by being the same object.
     */
    private static final AudioItem EMPTY = new AudioItem(SourceType.FILE, null, null, null);

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public SourceType source;

    AudioItem(SourceType source, String url, String title, String description) {
        this.source = source;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    /**
     * Shared item with no url, standing in as "current" when nothing may match.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Remote files can be cached and downloaded; assets and live streams cannot.
     */
    public boolean isDownloadable() {
        return source == SourceType.FILE;
    }

    public boolean isAsset() {
        return source == SourceType.ASSET;
    }

    /**
     * Stations show their URL in the share and now-playing texts.
     */
    public boolean showsUrl() {
        return source == SourceType.LIVE;
    }

    public boolean matches(AudioItem other) {
        return sameTrack(this, other);
    }

    /**
     * The same object, or two items with the same url; false when either is null or has no url.
     */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        // Identity is checked first, so an item matches itself even with a null url. Otherwise the
        // urls must be equal as strings, case included.
        return a == b || (a.url != null && a.url.equals(b.url));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must equal the read order in createFromParcel: source, url, title,
        // description, artist, album, year.
        dest.writeString(source.name());
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads take source, url, title
            // and description in written order.
            AudioItem item = new AudioItem(SourceType.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
