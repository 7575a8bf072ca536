package com.fenrevan.bestsongmomoland2018;

/** Receives a track's tags once they are read, or null when there are none. */
public interface LoadCallback {
    void onLoaded(TrackMetadata metadata);
}
