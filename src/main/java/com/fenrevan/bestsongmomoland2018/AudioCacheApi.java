package com.fenrevan.bestsongmomoland2018;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String itemKey, CacheItem.CacheState state);
    }
}
