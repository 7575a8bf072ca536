/*
 * Tests AudioCacheService against a loopback HTTP server that serves a 40000-byte track and an
 * HTML page with no body. Most tests save a one-track playlist pointing at the server, open the
 * screen, and trigger cache actions by calling the screen's context-item handler with a menu group
 * id. AppHost then hands the started intents to their services. The tests cover downloading,
 * deleting, cancelling a queued or running download, download-and-play, saving and reloading the
 * map file, switching map files, merging a map saved under the old file name, and failures.
 * Failures are reported through the local ERROR broadcast that setUp collects.
 */
package com.fenrevan.bestsongmomoland2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.PopupMenu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Only its length is checked: the cached file must hold exactly these 40000 bytes.
     */
    private static final byte[] SONG = new byte[40000];
    private AppHost host;
    private HttpServer server;
    private Audio410220 screen;
    private AudioCacheService cache;
    /**
     * The file extra of each ERROR broadcast received, in arrival order.
     */
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        server = AppHost.serve("/song.mp3", "audio/mpeg", SONG);
        // Answers 200 with an HTML content type and no body (length -1), and the test expects a
        // download of it to end in ERROR.
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        cache = host.service(AudioCacheService.class.getName());
        IntentFilter filter = new IntentFilter("com.fenrevan.bestsongmomoland2018.AudioCache.broadcast.ERROR");
        // Intents carrying the default category only match a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.FILE"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port before the next test.
        server.stop(0);
    }

    /**
     * Gives each test a fresh playlist whose only track is the given path on this server, and a
     * screen that has already settled through run.
     */
    private String open(String path) throws IOException {
        String url = AppHost.url(server, path);
        host.savePlaylist(url, AudioItem.Source.REMOTE);
        screen = Robolectric.buildActivity(Audio410220.class).setup().get();
        host.run();
        return url;
    }

    /**
     * Only the group matters to the handler: these tests use 11 for download-and-play, 12 for
     * download, 13 for cancel and 19 for delete.
     */
    private void select(int group) {
        // A PopupMenu with no anchor serves only as a source of a real MenuItem.
        screen.onContextItemSelected(new PopupMenu(screen, null).getMenu().add(group, 0, 0, ""));
    }

    /**
     * Later steps start from a finished download.
     */
    private void download(String url) {
        select(12);
        host.run();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
    }

    @Test
    public void aTrackIsDownloadedThenDeleted() throws IOException {
        String url = open("/song.mp3");
        download(url);
        // After another startDownload of the already cached track, the service must have left the
        // foreground.
        cache.startDownload(url);
        assertTrue(shadowOf(cache).isForegroundStopped());
        File file = new File(cache.getCachedPath(url));
        // The file holds the whole body.
        assertEquals(SONG.length, file.length());
        assertTrue(cache.hasCachedFile(url));

        select(19);
        host.run();
        assertFalse(file.exists());
        assertFalse(cache.hasCachedFile(url));
        // Deleting returns the item to READY instead of removing it from the map.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
    }

    @Test
    public void aDeleteEndingAfterTheServiceStopsStillClearsTheItem() throws IOException {
        String url = open("/song.mp3");
        download(url);
        select(19);
        // The service is destroyed before the delete is handled, so the check reads the static map
        // for audio_cache.dat rather than the service.
        cache.onDestroy();
        host.run();
        assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").hasCachedFile(url));
    }

    @Test
    public void downloadAndPlayWaitsForThePlaylist() throws IOException {
        String url = open("/song.mp3");
        AudioService player = host.service(AudioService.class.getName());
        // With no playlist on the player, download-and-play must wait until one arrives during
        // run, then play the cached track.
        player.setPlaylist(null);
        select(11);
        host.run();
        assertTrue(cache.hasCachedFile(url));
        assertTrue(player.isPlaying());
        assertEquals("Radio", player.getCurrentTitle());
    }

    @Test
    public void aQueuedDownloadIsCancelled() throws IOException {
        String url = open("/song.mp3");
        select(12);
        // No run has happened yet, so the download has not started and the item is still QUEUED
        // when the cancel arrives.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(url).state);
        select(13);
        host.run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
        assertFalse(new File(cache.getCachedPath(url)).exists());
    }

    @Test
    public void aDownloadIsCancelledMidway() throws IOException {
        String url = open("/slow.mp3");
        FileDownloader downloader = host.service(FileDownloader.class.getName());
        // Sends half of the body, cancels, then sends the rest, so the cancel arrives while the
        // transfer is running.
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, SONG.length / 2);
                out.flush();
                // Mid-way, the cancel reaches onStartCommand while the download runs
                downloader.onStartCommand(new Intent("com.fenrevan.bestsongmomoland2018.FileDownloader.action.CANCEL")
                        .putExtra("com.fenrevan.bestsongmomoland2018.extra.FROM_URI", url)
                        .putExtra("com.fenrevan.bestsongmomoland2018.extra.TIMESTAMP", Long.MAX_VALUE), 0, 1);
                out.write(SONG, SONG.length / 2, SONG.length / 2);
            }
        });
        select(12);
        host.run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
        // The partial file must not be left behind.
        assertFalse(new File(cache.getCachedPath(url)).exists());
    }

    @Test
    public void theMapIsSavedAndLoadedAcrossRestarts() throws IOException {
        String url = open("/song.mp3");
        download(url);
        // Destroying the service and running must leave audio_cache.dat on disk.
        cache.onDestroy();
        host.run();
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        // Clearing both the static map and the host's service instance forces the restarted
        // service to read the saved file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        host.services.remove(AudioCacheService.class.getName());
        AudioCacheService restarted = host.service(AudioCacheService.class.getName());
        restarted.switchFile("audio_cache.dat");
        host.run();
        assertTrue(restarted.hasCachedFile(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getItem(url).state);
    }

    @Test
    public void aDownloadForAnotherMapFileUpdatesThatFile() throws IOException {
        String url = open("/song.mp3");
        // The download starts and the map switches before run, so the download finishes while
        // other.dat is current.
        cache.startDownload(url);
        cache.switchFile("other.dat");
        host.run();
        // The current map does not gain the track; the result goes to the file that was current
        // when the download started.
        assertFalse(cache.hasItem(url));
        AudioCacheMap saved = AudioCacheMap.load(host.app, "audio_cache.dat");
        assertTrue(saved.hasCachedFile(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(url));
    }

    @Test
    public void aDownloadAskedForBeforeTheFirstSwitchIsKept() {
        String url = AppHost.url(server, "/song.mp3");
        // Sent before any switchFile has loaded a map, so the request must be held until the
        // switch and then carried out.
        host.start(new Intent("com.fenrevan.bestsongmomoland2018.AudioCache.action.DOWNLOAD", null, host.app,
                AudioCacheService.class).putExtra("com.fenrevan.bestsongmomoland2018.extra.FROM_URI", url));
        cache.switchFile("audio_cache.dat");
        host.run();
        assertTrue(cache.hasCachedFile(url));
    }

    @Test
    public void aChangeDuringASaveIsSavedNextTime() throws Exception {
        cache.switchFile("audio_cache.dat");
        host.run();
        Intent save = new Intent("com.fenrevan.bestsongmomoland2018.AudioCache.action.SAVE_CACHE", null, host.app,
                AudioCacheService.class);
        host.start(save);
        // Hands over at once the next intent that was started, so the save is under way before the
        // late change.
        host.start(shadowOf(host.app).getNextStartedService());
        // The short wait lets the save run, so setItemState lands while it is in progress.
        Thread.sleep(5);
        cache.setItemState("http://radio/late.mp3", CacheItem.CacheState.READY);
        host.run();
        // With ONLY_IF_CHANGED this save must still write, because the late change was missing
        // from the earlier save.
        host.start(save.putExtra("com.fenrevan.bestsongmomoland2018.extra.ONLY_IF_CHANGED", true));
        host.run();
        assertTrue(AudioCacheMap.load(host.app, "audio_cache.dat").hasItem("http://radio/late.mp3"));
    }

    @Test
    public void aFileLoadedAfterASwitchAwayCanBeLoadedAgain() throws IOException {
        cache.switchFile("audio_cache.dat");
        host.run();
        // other.dat is written empty, loaded by the switch, then overwritten with a new item, so
        // LOAD_CACHE must read the file again instead of keeping the earlier load.
        new AudioCacheMap(null).save(host.app, "other.dat");
        cache.switchFile("other.dat");
        cache.switchFile("audio_cache.dat");
        host.run();
        AudioCacheMap changed = new AudioCacheMap(null);
        changed.setFlag("http://radio/new.mp3", true);
        changed.save(host.app, "other.dat");
        host.start(new Intent("com.fenrevan.bestsongmomoland2018.AudioCache.action.LOAD_CACHE", null, host.app,
                AudioCacheService.class).putExtra("com.fenrevan.bestsongmomoland2018.extra.FILENAME", "other.dat"));
        host.run();
        assertTrue(AudioCacheService.getCacheMap("other.dat").hasItem("http://radio/new.mp3"));
    }

    @Test
    public void anOldMapFileIsMergedAndDeleted() throws IOException {
        // A map saved under Audio410220_cache.dat; opening the screen must merge its entries into
        // the service's map and delete that file.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFlag("http://old/track.mp3", true);
        old.setPath("http://old/track.mp3", "/cache/track.mp3");
        old.save(host.app, "Audio410220_cache.dat");
        open("/song.mp3");
        assertTrue(cache.hasCachedFile("http://old/track.mp3"));
        assertEquals("/cache/track.mp3", cache.getCachedPath("http://old/track.mp3"));
        assertFalse(host.app.getFileStreamPath("Audio410220_cache.dat").exists());
    }

    @Test
    public void failuresAreReported() throws IOException {
        String page = open("/page.html");
        select(12);
        host.run();
        // The bodiless HTML answer ends in ERROR and leaves no cached file.
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        assertFalse(new File(cache.getCachedPath(page)).exists());

        int port;
        // Binding a socket and closing it yields a port with nothing listening on it.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        String down = "http://127.0.0.1:" + port + "/song.mp3";
        cache.startDownload(down);
        host.run();
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(down).state);

        // Earlier failures may already have broadcast, so the list is cleared to count only the
        // load's error.
        errors.clear();
        host.start(new Intent("com.fenrevan.bestsongmomoland2018.AudioCache.action.LOAD_CACHE", null, host.app,
                AudioCacheService.class).putExtra("com.fenrevan.bestsongmomoland2018.extra.FILENAME", "unknown.dat"));
        host.run();
        // Loading a map file that does not exist must send exactly one ERROR broadcast.
        assertEquals(1, errors.size());
    }
}
