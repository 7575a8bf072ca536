package com.fenrevan.bestsongmomoland2018;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries by track URL, saved as a file of the app's files folder. The downloaded
 * files lie in the cache directory.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String itemId, String path, boolean success);
    }

    /** The map that stands for none. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    /** Tells the status listener of the new state. */
    public void setState(String url, CacheItem.CacheState state) {
        item(url).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(url, state);
        }
    }

    public void setFlag(String url, boolean keep) {
        item(url).keep = keep;
    }

    public void setPath(String url, String path) {
        item(url).filePath = path;
    }

    public CacheItem.CacheState getState(String url) {
        return getItem(url).state;
    }

    public CacheItem getItem(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasItem(String url) {
        return url != null && items.containsKey(url);
    }

    /** Whether the entry keeps a downloaded file. */
    public boolean hasCachedFile(String url) {
        return getItem(url).keep;
    }

    /** The file path of the entry of a URL; a path that is no entry's key is its own. */
    public String getCachedPath(String urlOrPath) {
        if (urlOrPath == null) {
            return "";
        }
        return hasItem(urlOrPath) ? getItem(urlOrPath).filePath : urlOrPath;
    }

    /** The folder of the downloaded files: the app's cache folder, which the system sets as tmpdir. */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** A file of the cache directory for the URL, named after its last path segment. */
    public String buildPath(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    /** Folds another map in; its entries win over this map's. */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /** Reads a map file; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        String text;
        try (InputStream in = context.openFileInput(fileName)) {
            text = Playlist.readText(in);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(text);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String url = keys.next();
                JSONObject entry = json.getJSONObject(url);
                CacheItem item = map.item(url);
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.keep = entry.getBoolean("keep");
                item.progress = entry.getInt("progress");
                item.filePath = entry.getString("path");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    void save(Context context, String fileName) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                        .put("keep", item.keep).put("progress", item.progress)
                        .put("path", item.filePath));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
