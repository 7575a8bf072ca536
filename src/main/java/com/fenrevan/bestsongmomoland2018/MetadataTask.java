package com.fenrevan.bestsongmomoland2018;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a SHOUTcast server for the status page of a live stream, /7.html on the stream's host and
 * port. Its body holds, comma-separated: current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate and the song title.
 */
public class MetadataTask extends CacheTask2<String> {
    public interface Callback {
        void onTrackInfo(TrackInfo trackInfo);

        void onFilenameStatus(String filename, int status);
    }

    /** The server could not be reached. */
    static final int STATUS_UNREACHABLE = -1;
    /** The page was not the status list. */
    static final int STATUS_NOT_A_LIST = -3;

    private final Callback callback;
    private String url;
    private int status;

    public MetadataTask(final Callback callback) {
        super(new CacheTaskCallback2() {
            @Override
            public void callback(TrackInfo trackInfo) {
                callback.onTrackInfo(trackInfo);
            }
        });
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast answers the status page to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                page = Playlist.readText(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            status = STATUS_UNREACHABLE;
            return TrackInfo.empty();
        }
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.totalListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.description = fields[6].trim();
            return info;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            status = STATUS_NOT_A_LIST;
            return TrackInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onFilenameStatus(url, status);
        super.onPostExecute(trackInfo);
    }
}
