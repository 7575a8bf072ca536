/*
 * Plays a playlist's tracks through one MediaPlayer at a time, keeps its state both in a field and
 * in the playlist, and announces each change as a local broadcast. PLAY either plays at once or,
 * for a playlist not yet held, stores the wanted id and sends the supplied load intent; a manager
 * later calls onPlaylistLoaded or onPlaylistExpanded, and the waiting service receives the
 * playlist on the main thread. Preparation is asynchronous: a track moves from Preparing to
 * Playing in onPrepared, and completion asks the playlist to advance. Position, duration and
 * seeking reach the player only while it is prepared.
 */
package com.fenrevan.bestsongmomoland2018;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. It is bound by the playlist screen and started
 * with the play, pause, stop, previous and next actions, and tells of its state by local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.fenrevan.bestsongmomoland2018.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";

    // The service that waits for a playlist from a playlist manager
    private static AudioService instance;

    /** The index that PLAY starts without a TRACK_INDEX, and that autoplay starts. */
    public int startIndex;
    /**
     * Set by a deferred PLAY or by setAutoPlay; setPlaylist clears it before playing, so one
     * delivered playlist starts playback once.
     */
    private boolean autoPlay;
    /**
     * deliverPlaylist accepts only a playlist whose playlistId equals this value and then clears
     * it, so later deliveries are ignored.
     */
    private String pendingPlaylistId;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Starts as Stopped, so pause and seek do nothing before the first play.
     */
    private PlaybackState playbackState = PlaybackState.Stopped;
    private LocalBroadcastManager broadcaster;

    /**
     * Both manager callbacks go through deliverPlaylist, which posts the handover to the main
     * looper, the thread that runs the service's lifecycle callbacks.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /** Hands a playlist that a manager made ready to the service waiting for it. */
    private static void deliverPlaylist(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instance is read when the runnable runs, not when it was posted, so a destroyed
                // service or one not waiting for this id drops the playlist.
                AudioService service = instance;
                if (service != null && service.pendingPlaylistId != null && playlist != null
                        && service.pendingPlaylistId.equals(playlist.playlistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    /**
     * Each action is the ACTION prefix plus a verb, and start intents must use exactly these
     * strings to be recognised.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Makes this the service that deliverPlaylist hands playlists to.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the reference so deliverPlaylist no longer reaches a destroyed service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and falls through to the return.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without TRACK_INDEX the stored startIndex is used; for example, after a deferred
            // PLAY of index 4, a later bare PLAY also starts index 4.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", startIndex);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Deferral needs both the id and the load intent, plus a held playlist that is missing
            // or has another id; otherwise the held playlist plays, which does nothing when none
            // is held.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // Play the track once a playlist manager hands over its playlist
                pendingPlaylistId = playlistId;
                startIndex = index;
                autoPlay = true;
                try {
                    // If sending fails, the wait is dropped but autoPlay stays set, so the next
                    // setPlaylist call starts startIndex.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Pause acts only while Playing; during Preparing it is ignored, and onPrepared still
            // starts the track.
            if (playbackState == PlaybackState.Playing) {
                player.pause();
                setPlaybackState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // Only a true result from previous() or advance() plays the playlist's new current
            // index.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed until a new start intent arrives.
        return START_NOT_STICKY;
    }

    /** Plays a track of the playlist; the paused current track resumes. */
    private void play(int index) {
        // An empty or missing playlist leaves the state unchanged, and an index that isValidIndex
        // rejects falls back to the first track.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Resume applies only to the same index while Paused; any other case, including the same
        // track while Playing, releases the player and starts over.
        if (index == playlist.getCurrentIndex() && playbackState == PlaybackState.Paused) {
            player.start();
            setPlaybackState(PlaybackState.Playing);
            return;
        }
        // The old player is released before a new one is built, so at most one MediaPlayer is
        // alive.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.get(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets are looked up under the playlist folder when one is set; for example,
                // folder music and url a.mp3 give music/a.mp3. Remote and live items are handed
                // over as their URL.
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.url : item.url;
                // The offset and length select the track inside the packed asset file, and the
                // descriptor is closed once setDataSource has taken it.
                try (AssetFileDescriptor file = getAssets().openFd(path)) {
                    player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                }
            } else {
                player.setDataSource(item.url);
            }
            // Listeners see Preparing, TRACK_CHANGED and the new title before onPrepared moves the
            // state to Playing.
            setPlaybackState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
        }
    }

    private void stop() {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                message != null ? message : getString(R.string.unable_to_play)));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setPlaybackState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            // A track that plays again starts over
            playbackState = PlaybackState.Stopped;
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        fail(null);
        return true;
    }

    private void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // Copied into the playlist so both hold the same state after every change made through
            // this method.
            playlist.playbackState = state;
        }
        // PLAYER_TYPE is 0 in every state broadcast from this class.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // Each broadcast gets CATEGORY_DEFAULT, so receivers that filter on that category match.
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes a playlist; with autoplay set, it plays the start index at once. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay) {
            autoPlay = false;
            play(startIndex);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    private boolean isPrepared() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /** The position in milliseconds, -1 when unknown. */
    public int getCurrentPosition() {
        // isPrepared keeps these calls away from a player that has not finished preparing or has
        // been released; -1 tells callers no value exists.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The duration in milliseconds, -1 when unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    /** Playing a track from the network. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // False while Preparing or Paused, even for a remote item.
        return isPlaying() && item != null && item.isRemote();
    }

    public boolean hasTrack() {
        // True in Preparing, Playing or Paused when the playlist has a current item.
        return playbackState != PlaybackState.Stopped && getCurrentItem() != null;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrent() : null;
    }

    public String getCurrentTitle() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : "";
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // POSITION_CHANGED is sent only when a seek is actually issued; outside Playing and
            // Paused the call is ignored.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, SEQUENTIAL and OFF are reported, and setRepeatMode has nothing to
        // change.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
