/*
 * Opens the screen on a one-track playlist saved by AppHost, picks Track info from the row's own
 * context menu, and reads the dialog that follows. Live tracks are described from a status page
 * that a loopback HttpServer serves at /7.html beside the /stream URL the playlist holds. Asset
 * and remote tracks are described from the tags the metadata retriever shadow returns. The tests
 * also check that the screen remembers a rejected stream URL, keeps the fetched item across
 * recreation, and clears its fetch state when the progress dialog is cancelled or the asset is
 * missing.
 */
package com.fenrevan.bestsongmomoland2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private AppHost host;
    private Audio410220 screen;
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A stream server on loopback that answers its status page with the given body. */
    private String serve(String page) throws IOException {
        // Only /7.html has a body. The returned /stream URL shares its host and port, so the
        // screen must reach the status page starting from the stream URL.
        server = AppHost.serve("/7.html", "text/html", page.getBytes("UTF-8"));
        return AppHost.url(server, "/stream");
    }

    /** Starts the screen on a saved playlist of one track. */
    private void open(String url, AudioItem.Source source) throws IOException {
        host = new AppHost();
        host.savePlaylist(url, source);
        screen = Robolectric.buildActivity(Audio410220.class).setup().get();
        host.run();
    }

    /** Picks "Track info" in the row's context menu. */
    private void selectTrackInfo() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 320, 470);
        // The row builds the menu itself, so Track info is found by group 6 rather than by
        // position; if several items match, the last one wins.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getChildAt(0).createContextMenu(menu);
        MenuItem info = null;
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getGroupId() == 6) {
                info = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(info);
    }

    /** The info dialog's title text, once the track info is fetched. */
    private String trackInfo() {
        selectTrackInfo();
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Robolectric leaves a removed dialog on screen, so the info dialog is told by its view
        return dialog.findViewById(R.id.title_text) != null ? ((TextView) dialog.findViewById(R.id.title_text)).getText().toString() : null;
    }

    private int shoutcastVisibility() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility();
    }

    @Test
    public void aLiveStreamShowsItsServersFigures() throws IOException {
        // The body is comma separated: 12 listeners, 1 for online, 30 peak, 100 max, 9 unique, 128
        // kbps, and everything after that, commas included, is the song. The title reads "Radio",
        // then a blank line, then the song.
        open(serve("<html><body>12,1,30,100,9,128,Song, with a comma</body></html>"), AudioItem.Source.LIVE);
        assertEquals("Radio\n\nSong, with a comma", trackInfo());
        String figures = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
        assertEquals("Server is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                figures);
    }

    @Test
    public void anAssetShowsItsTags() throws IOException {
        open("tone_a.wav", AudioItem.Source.ASSET);
        // The tags are registered after the screen opens but before the info is fetched, and they
        // give the artist and year lines.
        DataSource asset = DataSource.toDataSource(AppHost.ASSET_SOURCE);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Momo");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        assertEquals("Radio\n\nArtist: Momo\nYear: 2018", trackInfo());
        // showingTrackInfo stays true while the dialog is up and clears when the positive button
        // closes it.
        assertTrue(screen.showingTrackInfo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void aRemoteTrackShowsItsTags() throws IOException {
        String url = "http://127.0.0.1:9/song.mp3";
        open(url, AudioItem.Source.REMOTE);
        // Remote tags are keyed by the plain URL string.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bboom");
        assertEquals("Radio\n\nAlbum: Bboom", trackInfo());
    }

    @Test
    public void aServerThatIsDownOrNoListIsRejectedOnce() throws IOException {
        int port;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so the fetch fails. The title shows only "Radio", the figures view is GONE, and the URL
        // is remembered as rejected.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        String down = "http://127.0.0.1:" + port + "/stream";
        open(down, AudioItem.Source.LIVE);
        assertEquals("Radio", trackInfo());
        assertEquals(View.GONE, shoutcastVisibility());
        assertEquals(down, screen.lastRejectedUrl);

        // A reachable page without the comma list is rejected the same way.
        String notAList = serve("<html>Not here</html>");
        open(notAList, AudioItem.Source.LIVE);
        assertEquals("Radio", trackInfo());
        assertEquals(notAList, screen.lastRejectedUrl);
    }

    @Test
    public void theRejectedUrlAndTheFetchedItemSurviveRecreation() throws IOException {
        open("tone_a.wav", AudioItem.Source.ASSET);
        screen.lastRejectedUrl = "http://rejected/stream";
        selectTrackInfo();
        // The state saved by onSaveInstanceState builds a new activity, which must restore
        // lastRejectedUrl and the item whose info was being fetched.
        Audio410220 recreated = Robolectric.buildActivity(Audio410220.class).setup(bundle(screen)).get();
        assertEquals("http://rejected/stream", recreated.lastRejectedUrl);
        // Android fetches the restored item again when it prepares the restored progress dialog,
        // which Robolectric, keeping dialogs of its own, does not restore
        assertEquals("tone_a.wav", recreated.trackInfoItem.url);
    }

    private static android.os.Bundle bundle(Audio410220 screen) {
        android.os.Bundle state = new android.os.Bundle();
        screen.onSaveInstanceState(state);
        return state;
    }

    @Test
    public void cancellingTheProgressEndsTheFetch() throws IOException {
        open("tone_a.wav", AudioItem.Source.ASSET);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(AppHost.ASSET_SOURCE),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Momo");
        selectTrackInfo();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Calling the progress dialog's cancel listener ends the fetch: the task is dropped and
        // showingTrackInfo is false.
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        host.run();
        assertNull(screen.trackInfoTask);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void aMissingAssetShowsNoInfo() throws IOException {
        // A missing asset yields no info dialog, so trackInfo returns null and no item is kept.
        open("missing.wav", AudioItem.Source.ASSET);
        assertNull(trackInfo());
        assertNull(screen.trackInfoItem);
        assertFalse(screen.showingTrackInfo);
    }
}
