/*
 * Starts the two playlist manager services, Audio410220_PlaylistManager and
 * Audio410216_PlaylistManager, with LOAD, SAVE, EXPAND and CANCEL intents, and checks the local
 * broadcasts they answer with, in order. Action and extra names are built from PREFIX and EXTRA;
 * the second manager's names come from replacing 410220 with 410216 in PREFIX. The receiver turns
 * each broadcast into its last action segment, followed by the STATUS extra when present, so a
 * whole exchange is compared as one list string. Each manager class holds its current playlist
 * statically, and the tests set or clear it directly between steps.
 */
package com.fenrevan.bestsongmomoland2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.fenrevan.bestsongmomoland2018.Audio410220.PlaylistManager.";
    private static final String EXTRA = "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.";
    private static final String FILE = "Audio410220_playlist.json";
    private AppHost host;
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // Every answer action is registered for both managers, so replies from either one land in
        // answers.
        for (String answer : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + answer);
            filter.addAction(PREFIX.replace("410220", "410216") + "broadcast." + answer);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The greedy .*\. drops everything up to the last dot. For example, an action
                // ending in broadcast.ERROR with STATUS CANCELLED_LOADING is recorded as "ERROR
                // CANCELLED_LOADING".
                answers.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private Intent intent(String action, String fileName) {
        return new Intent(PREFIX + "action." + action, null, host.app, Audio410220_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent secondIntent(String action, String fileName) {
        return new Intent(PREFIX.replace("410220", "410216") + "action." + action, null, host.app,
                Audio410216_PlaylistManager.class).putExtra(EXTRA + "FILENAME", fileName);
    }

    private void start(Intent intent) {
        host.start(intent);
        host.run();
    }

    private Intent expandIntent(Intent intent) {
        // Expansion fills the playlist from four parallel resource arrays. SAVE_AFTER_EXPANDING
        // makes the manager write the file as well, which is why each successful expand here is
        // followed by PLAYLIST_SAVED.
        return intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio410220_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio410220_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio410220_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio410220_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Builds an empty playlist carrying only its id and storage key; loaded playlists later report
     * folder "Audio410220", the part of this key before the slash.
     */
    private static Playlist shell(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.storageKey = "Audio410220/playlist";
        builder.id = id;
        return builder.build();
    }

    @Test
    public void expandsSavesAndLoadsFresh() {
        Playlist playlist = shell("list");
        playlist.title = "Best";
        Audio410220_PlaylistManager.setCurrentPlaylist(playlist);
        // The title set on the shell survives the expand, the save and the later load.
        start(expandIntent(intent("EXPAND", FILE)));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", answers.toString());

        Audio410220_PlaylistManager.setCurrentPlaylist(null);
        // A 60000 ms maximum age accepts the file just written, so the status reads FRESH.
        start(intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        Playlist loaded = Audio410220_PlaylistManager.getCurrentPlaylist();
        assertEquals(LoadStatus.FRESH, Audio410220_PlaylistManager.readStatus(host.app));
        assertEquals(3, loaded.size());
        assertEquals("list", loaded.playlistId);
        assertEquals("Audio410220", loaded.folder);
        assertEquals("Best", loaded.title);
        assertEquals("Tone C", loaded.get(1).title);
        assertEquals(AudioItem.Source.ASSET, loaded.get(1).source);
    }

    @Test
    public void aStaleOrMissingFileIsNotLoaded() throws Exception {
        // No file exists yet, so this first load answers NOT_FOUND.
        start(intent("LOAD", FILE));
        Audio410220_PlaylistManager.setCurrentPlaylist(shell("list"));
        start(intent("SAVE", FILE));
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age, so the load answers
        // STALE.
        Thread.sleep(5);
        start(intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_SAVED, PLAYLIST_NOT_LOADED STALE]",
                answers.toString());
    }

    @Test
    public void aCancelStopsTheWorkThatFollows() {
        Audio410220_PlaylistManager.setCurrentPlaylist(shell("list"));
        // After CANCEL, SAVE still completes, but the LOAD and EXPAND that follow answer
        // CANCELLED_LOADING and CANCELLED_EXPANDING. The second manager's CANCEL likewise stops
        // its own EXPAND.
        start(intent("CANCEL", null));
        start(intent("SAVE", FILE));
        start(intent("LOAD", FILE));
        start(expandIntent(intent("EXPAND", FILE)));
        Audio410216_PlaylistManager.setCurrentPlaylist(shell("second"));
        start(secondIntent("CANCEL", null));
        start(expandIntent(secondIntent("EXPAND", "second.json")));
        assertEquals("[PLAYLIST_SAVED, ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING, ERROR CANCELLED_EXPANDING]",
                answers.toString());
    }

    @Test
    public void theServiceWaitingForTheListPlaysItExpanded() {
        Audio410220_PlaylistManager.setCurrentPlaylist(shell("list"));
        // The PLAY intent carries playlist id "list", which matches the shell, track index 1, and
        // a PendingIntent wrapping the expand intent. The service ends on Tone C, index 1 of the
        // expanded list.
        PendingIntent expand = PendingIntent.getService(host.app, 1, expandIntent(intent("EXPAND", FILE)),
                PendingIntent.FLAG_IMMUTABLE);
        start(new Intent("com.fenrevan.bestsongmomoland2018.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.fenrevan.bestsongmomoland2018.extra.TRACK_INDEX", 1)
                .putExtra("com.fenrevan.bestsongmomoland2018.extra.PLAYLIST_ID", "list")
                .putExtra("com.fenrevan.bestsongmomoland2018.extra.PLAYLIST_LOAD_INTENT", expand));
        AudioService player = host.service(AudioService.class.getName());
        assertEquals("Tone C", player.getCurrentTitle());
    }

    @Test
    public void errorsAreReported() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE. The text is not a playlist, and both managers read it,
        // since they share the app's files directory.
        try (FileOutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write("not a playlist".getBytes());
        }
        start(intent("LOAD", FILE));
        start(secondIntent("LOAD", FILE));
        // Traced answers: both loads of the bad file give PLAYLIST_NOT_LOADED ERROR_LOADING, the
        // empty file name gives ERROR ERROR_LOADING, the expand gives ERROR ERROR_EXPANDING and
        // the save gives ERROR ERROR_SAVING. None of these leaves a current playlist.
        start(intent("LOAD", ""));
        start(expandIntent(intent("EXPAND", FILE)));
        start(intent("SAVE", FILE));
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING, PLAYLIST_NOT_LOADED ERROR_LOADING,"
                + " ERROR ERROR_LOADING, ERROR ERROR_EXPANDING, ERROR ERROR_SAVING]",
                answers.toString());
        assertNull(Audio410220_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void theSecondManagerWorksByIntents() {
        Audio410216_PlaylistManager.setCurrentPlaylist(shell("second"));
        // The second manager expands with the first manager's resource arrays and saves to its own
        // file, then loads it back with three tracks.
        start(expandIntent(secondIntent("EXPAND", "second.json")));
        Audio410216_PlaylistManager.setCurrentPlaylist(null);
        start(secondIntent("LOAD", "second.json"));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", answers.toString());
        assertEquals(3, Audio410216_PlaylistManager.getCurrentPlaylist().size());
        assertEquals("Audio410220", Audio410216_PlaylistManager.getCurrentPlaylist().folder);
    }
}
