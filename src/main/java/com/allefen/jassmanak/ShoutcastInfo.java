package com.allefen.jassmanak;

/**
 * What a live stream's Shoutcast status page (7.html) reports. {@link #empty()} is the one shared
 * "nothing found" instance; callers compare it by identity.
 */
public class ShoutcastInfo {
    /**
     * The only instance empty() returns; callers test for it with ==, so an equal copy would not
     * be taken as empty.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    private final String streamName;
    /** STREAMSTATUS: non-zero when the stream is online. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    ShoutcastInfo(String streamName) {
        this.streamName = streamName;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The stream's current title (SONGTITLE); never null. */
    public String getStreamName() {
        return streamName;
    }
}
