package com.fenrevan.bestsongmomoland2018;

/**
 * The cache entry of one track: its state, whether its downloaded file is kept, how far it was
 * played and where its file is.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED,
        CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean keep;
    public CacheState state = CacheState.NONE;
    public String filePath = "";
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
