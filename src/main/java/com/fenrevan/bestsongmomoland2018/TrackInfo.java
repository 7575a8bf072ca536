package com.fenrevan.bestsongmomoland2018;

/**
 * What a track-info task found out about a track: a stream server's figures, or a file's tags.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    public int status;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String description;

    /** The one instance that stands for no info. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getDescription() {
        return description != null ? description : "";
    }
}
