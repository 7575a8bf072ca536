package com.fenrevan.bestsongmomoland2018;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Finds a track's info off the main thread and hands it to its callback on the main thread. A
 * cancelled task hands on nothing.
 */
public abstract class CacheTask2<Params> extends AsyncTask<Params, Void, TrackInfo> {
    public interface CacheTaskCallback2 {
        void callback(TrackInfo trackInfo);
    }

    private final CacheTaskCallback2 callback;

    protected CacheTask2(CacheTaskCallback2 callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.callback(trackInfo);
    }

    /** The tags found (artist, album, year) with the bitrate, or the empty info without tags. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String[] names = {"Artist", "Album", "Year"};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        StringBuilder description = new StringBuilder();
        for (int i = 0; i < keys.length; ++i) {
            String value = retriever.extractMetadata(keys[i]);
            if (value != null && value.length() > 0) {
                description.append(description.length() > 0 ? "\n" : "").append(names[i])
                        .append(": ").append(value);
            }
        }
        if (description.length() == 0) {
            return TrackInfo.empty();
        }
        TrackInfo info = new TrackInfo();
        info.status = 1;
        info.description = description.toString();
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            info.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return info;
    }
}
