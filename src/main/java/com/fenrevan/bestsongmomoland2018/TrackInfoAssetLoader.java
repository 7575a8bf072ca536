/*
 * Runs as the background step of a CacheTask2. It points a MediaMetadataRetriever at the byte
 * range of the first asset descriptor and turns the tags into a TrackInfo through readTags. If the
 * retriever throws, it returns the shared empty TrackInfo instead.
 */
package com.fenrevan.bestsongmomoland2018;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track. */
public class TrackInfoAssetLoader extends CacheTask2<AssetFileDescriptor> {
    public TrackInfoAssetLoader(CacheTaskCallback2 callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                    files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            // Runs on success and on failure alike, and a failing close is ignored.
            try {
                retriever.release();
                files[0].close();
            } catch (IOException ignored) {
            }
        }
    }
}
