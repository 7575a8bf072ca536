/*
 * Reads the tags of a remote track off the main thread. The URL goes to a MediaMetadataRetriever,
 * the shared readTags builds the info from it, and any runtime failure gives the empty info
 * instead.
 */
package com.fenrevan.bestsongmomoland2018;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote track from its URL. */
public class CoverTask extends CacheTask2<String> {
    public CoverTask(CacheTaskCallback2 callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            // The finally block releases the retriever after a success and after a failure alike.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
