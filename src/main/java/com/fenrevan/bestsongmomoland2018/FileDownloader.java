/*
 * Downloads files in an IntentService, whose single worker thread handles the queued intents one
 * after another, and reports each step as a local broadcast carrying every extra of the starting
 * intent. A cancel intent is caught in onStartCommand on the main thread, which stores its
 * TIMESTAMP under its FROM_URI in a concurrent map. The worker checks that map before connecting
 * and before writing each buffer, so a download whose own TIMESTAMP is no later than the cancel
 * stops. Progress is sent at most once per 250 ms, and a cancelled or failed download deletes its
 * file at TO_PATH.
 */
package com.fenrevan.bestsongmomoland2018;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one file at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each echoing the extras it was started with. CANCEL stops the
 * download of FROM_URI, whether running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.fenrevan.bestsongmomoland2018.extra.";
    private static final String BROADCAST = "com.fenrevan.bestsongmomoland2018.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.fenrevan.bestsongmomoland2018.FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL_MS = 250;

    // When each URL was last cancelled; downloads asked for before then stop
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it reaches the download the worker is busy with
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP stores 0, which stops only downloads whose TIMESTAMP is 0
            // or missing.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        // The cancel intent is still queued by super, so onHandleIntent also receives it and
        // returns at once.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
        // For example, a cancel stamped 1000 stops a download stamped 900 or 1000, but a download
        // stamped 1200, asked for after the cancel, runs.
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void broadcast(Intent intent, String answer, String extra, Object value) {
        // The answer's action ends in its name, and the copied extras let a receiver match the
        // answer to its request.
        Intent broadcast = new Intent(BROADCAST + answer).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        // A Long keeps its type as an extra, any other non-null value is sent as its string, and a
        // null value adds no extra.
        if (value instanceof Long) {
            broadcast.putExtra(extra, (Long) value);
        } else if (value != null) {
            broadcast.putExtra(extra, value.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        try {
            if (isCancelled(intent)) {
                broadcast(intent, "CANCELLED", null, null);
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                // Any status other than 200 goes to the ERROR path below, with the status in the
                // message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any ';' parameters is compared, so "text/html;
                // charset=utf-8" matches an entry "text/html".
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    throw new IOException("Unacceptable content type " + type);
                }
                broadcast(intent, "DOWNLOADING", null, null);
                // getContentLength gives -1 when the server sends no length, and that -1 is passed
                // on as TOTAL_BYTES.
                long total = connection.getContentLength();
                long done = 0;
                long lastProgress = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        if (isCancelled(intent)) {
                            // The stream is closed before the delete; the close at the end of the
                            // try then has no effect on a closed stream.
                            out.close();
                            file.delete();
                            broadcast(intent, "CANCELLED", null, null);
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // lastProgress starts at 0, so the first buffer normally reports at once,
                        // then at most one PROGRESS per 250 ms of uptime.
                        if (SystemClock.uptimeMillis() - lastProgress >= PROGRESS_INTERVAL_MS) {
                            lastProgress = SystemClock.uptimeMillis();
                            // A copy carries TOTAL_BYTES, so the start intent echoed by the later
                            // answers stays unchanged.
                            Intent progress = new Intent(intent).putExtra(EXTRA + "TOTAL_BYTES", total);
                            broadcast(progress, "PROGRESS", EXTRA + "PROGRESS_BYTES", done);
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            // Reached only after the whole body has been read, because the cancel path returns
            // from inside the loop.
            broadcast(intent, "DOWNLOADED", null, null);
        } catch (IOException e) {
            // Deleting here leaves no partly written file at TO_PATH after a failure.
            file.delete();
            broadcast(intent, "ERROR", EXTRA + "ERROR_MESSAGE", e.getMessage());
        }
    }
}
