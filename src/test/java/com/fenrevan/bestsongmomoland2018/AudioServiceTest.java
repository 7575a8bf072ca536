/*
 * Drives the Audio410220 screen the way a user would, through row taps, button clicks, context
 * items and menu items, then checks the AudioService it binds to and the views it updates. Every
 * helper ends with host.run(), so the assertions see the state after the host has run. setUp
 * installs a media info provider before the activity is built, so every source the player opens
 * reports 90000 ms. That figure is behind the "1:30" total and behind the 91000 ms waits that play
 * a track to its end. The rows are Tone A, Tone C and Tone E at positions 0, 1 and 2.
 */
package com.fenrevan.bestsongmomoland2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private AppHost host;
    private ActivityController<Audio410220> controller;
    private Audio410220 screen;
    private AudioService service;

    @Before
    public void setUp() {
        host = new AppHost();
        // MediaInfo(90000, 0) gives each source 90000 ms of length and no preparation delay; 90000
        // ms is one minute thirty seconds, shown as "1:30".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        controller = Robolectric.buildActivity(Audio410220.class).setup();
        screen = controller.get();
        host.run();
        service = host.service(AudioService.class.getName());
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tapRow(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView has no child rows until it is measured and laid out. The 320 by 470 box
        // holds all three rows, so getChildAt(position) matches the adapter position.
        list.measure(0, 0);
        list.layout(0, 0, 320, 470);
        list.getChildAt(position).performClick();
        host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void contextItem(int group, int position) {
        // PopupMenu only supplies a Menu to build a MenuItem from; the group id selects the action
        // and the item id names the row.
        screen.onContextItemSelected(new PopupMenu(screen, null).getMenu().add(group, position, 0, ""));
        host.run();
    }

    private void idleFor(long milliseconds) {
        // Moves the main looper's clock forward, so callbacks posted with a delay run as if that
        // much time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
        host.run();
    }

    @Test
    public void tappingARowPlaysItAndPauseBlinksTheTime() {
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        idleFor(2000);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks, so its visibility read at two points 500 ms apart
        // must differ.
        idleFor(500);
        int first = screen.findViewById(R.id.time_current).getVisibility();
        idleFor(500);
        assertTrue(first != screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        // Play resumes the paused track at index 1 rather than starting another, and the time is
        // left visible.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void transportButtonsAndTheStopItem() {
        tapRow(0);
        // From row 0, next gives Tone C at index 1; the following next and prev go to index 2 and
        // back to index 1.
        click(R.id.next);
        assertEquals("Tone C", service.getCurrentTitle());
        click(R.id.next);
        click(R.id.prev);
        assertEquals("Tone C", service.getCurrentTitle());
        assertTrue(service.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(90000, seekBar.getMax());
        // Calls the listener as a user drag (fromUser true) to 61000 ms, which reads "1:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        host.run();
        assertEquals(61000, service.getCurrentPosition());
        assertEquals("1:01", text(R.id.time_current));
    }

    @Test
    public void contextMenuGroupsPlayPauseStopAndRestart() {
        // Group 14 selects row 2 (Tone E), group 16 plays with item 1 and pauses with item 2,
        // group 18 brings the position back under a second after five seconds have passed, and
        // group 17 stops.
        contextItem(14, 2);
        assertEquals("Tone E", service.getCurrentTitle());
        contextItem(16, 1);
        assertTrue(service.isPlaying());
        contextItem(16, 2);
        assertTrue(service.isPaused());
        contextItem(15, 2);
        idleFor(5000);
        contextItem(18, 2);
        assertTrue(service.getCurrentPosition() < 1000);
        contextItem(17, 2);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void shuffleAndRepeatReachTheService() {
        tapRow(0);
        // One click turns the starting repeat mode into ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The menu items set both modes directly, whatever the indicators chose before.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void onReconnectingTheScreenAdoptsTheServicesMatchingPlaylist() {
        tapRow(0);
        // With the screen stopped, the manager reloads the playlist from its file into a Playlist
        // object distinct from the screen's, and the service is handed that copy.
        controller.pause().stop();
        Audio410220_PlaylistManager.setCurrentPlaylist(null);
        host.start(Audio410220_PlaylistManager.createLoadIntent(screen, "Audio410220_playlist.json"));
        Playlist copy = Audio410220_PlaylistManager.getCurrentPlaylist();
        service.setPlaylist(copy);
        controller.restart();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // After restart the adapter must hold the very item objects of the service's playlist;
        // assertSame compares identity.
        assertSame(copy.get(0), ((PlaylistAdapter) list.getAdapter()).getItem(0));
    }

    @Test
    public void repeatModesDecideWhatFollowsTheLastTrack() {
        tapRow(2);
        // 91000 ms passes the 90000 ms length, so the last row ends; with repeat off, playback
        // stops.
        idleFor(91000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        click(R.id.indicator_repeat);
        // Under ONE_TRACK the ended Tone E starts again; a second click gives ALL_TRACKS, and the
        // end of Tone E then wraps to Tone A.
        tapRow(2);
        idleFor(91000);
        assertEquals("Tone E", service.getCurrentTitle());
        assertTrue(service.isPlaying());
        click(R.id.indicator_repeat);
        idleFor(91000);
        assertEquals("Tone A", service.getCurrentTitle());
    }

    @Test
    public void aFailingSourceIsReported() {
        // Opening the asset source throws IOException, so playback never starts and the
        // exception's message takes the title's place.
        ShadowMediaPlayer.addException(DataSource.toDataSource(AppHost.ASSET_SOURCE), new IOException("Broken file"));
        tapRow(0);
        assertFalse(service.isPlaying());
        assertEquals("Broken file", text(R.id.track_title));
    }
}
