/*
 * Drives the Audio410220 screen through AppHost. A first start must expand the bundled playlist to
 * three tracks, save it with status SAVED, write the playlist file and show the rows. Refresh must
 * show a spinner in the menu until the reload ends. A track asked for through the AutoPlayTrack
 * launch extra must start playing on AudioService once the list is ready.
 */
package com.fenrevan.bestsongmomoland2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio410220Test {
    @Test
    public void firstStartExpandsSavesAndListsTheTracks() {
        AppHost host = new AppHost();
        ActivityController<Audio410220> screen = Robolectric.buildActivity(Audio410220.class).setup();
        // run hands over the started service intents and delivers broadcasts, so the assertions
        // below see a finished load.
        host.run();

        RecyclerView list = screen.get().findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(LoadStatus.SAVED, Audio410220_PlaylistManager.readStatus(host.app));
        assertTrue(new File(host.app.getFilesDir(), "Audio410220_playlist.json").exists());
        // Measuring and laying out give the list a size, so it creates the child rows read next.
        list.measure(0, 0);
        list.layout(0, 0, 320, 470);
        assertEquals("Tone A", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Best Songs", screen.get().getTitle().toString());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() {
        AppHost host = new AppHost();
        Audio410220 screen = Robolectric.buildActivity(Audio410220.class).setup().get();
        host.run();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the reload runs, the refresh item's action view is a ProgressBar.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.run();
        // After the reload, the spinner is removed again.
        assertNull(refresh.getActionView());
        assertEquals(LoadStatus.SAVED, Audio410220_PlaylistManager.readStatus(host.app));
        assertEquals(3, Audio410220_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void aTrackAskedForAtLaunchPlaysOnceTheListIsReady() {
        AppHost host = new AppHost();
        // The screen reads the extra at launch, but playback can only begin once run has loaded
        // the list.
        Intent launch = new Intent(host.app, Audio410220.class).putExtra("AutoPlayTrack", 1);
        Robolectric.buildActivity(Audio410220.class, launch).setup();
        host.run();
        // AppHost keeps one instance per service class, so this is the player the screen bound to.
        AudioService player = host.service(AudioService.class.getName());
        assertTrue(player.isPlaying());
        assertEquals("Tone C", player.getCurrentTitle());
    }
}
