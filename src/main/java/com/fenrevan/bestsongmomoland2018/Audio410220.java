/*
 * Shows a playlist of audio tracks in a RecyclerView with a bottom bar of transport controls, and
 * drives playback through a bound AudioService and per-track download state through a bound
 * AudioCacheService. onCreate either builds the playlist directly from array resources or asks the
 * playlist manager service to load or expand a saved JSON playlist; the results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three local
 * receivers, and onStop saves, cancels the cache sync, unbinds and unregisters them, so those
 * calls must stay paired. Player broadcasts update the seek bar, the play/pause buttons, the title
 * and a time display that blinks while paused. Shuffle and repeat modes are kept in shared
 * preferences and copied into both the screen's playlist and the service's playlist.
 */
package com.fenrevan.bestsongmomoland2018;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for row taps, row context menus and the control buttons;
 * refreshPlaylistView hands `this` to the adapter for all three roles.
 */
public class Audio410220 extends AndromoActivity
    implements
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener,
    View.OnClickListener {
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
   * soon as bindService is called, so onStart does not bind a second time while a connection is
   * still pending; onStop resets both.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * True when the track arrays pass Playlist.exists; such playlists are loaded, expanded and saved
   * through the playlist manager service, while the others are built in memory in onCreate.
   */
  private boolean playlistExpandable;
  boolean showingTrackInfo;

  private LocalBroadcastManager localBroadcastManager;

  /**
   * Codes 1 to 3 serve both as runtime permission request codes and as the values kept in
   * pendingPermissionRequest, and each maps to one RingtoneManager type.
   */
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_RINGTONE = 1;
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_NOTIFICATION = 2;
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_ALARM = 3;
  /**
   * Identifies the return from the system write-settings screen in onActivityResult.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Code of the ringtone request that is waiting on a permission step; -1 means nothing is
   * waiting.
   */
  private int pendingPermissionRequest = -1;
  /**
   * Holds the playlist index of the track chosen in the context menu while a permission step is
   * pending, because every caller passes the menu item id here; -1 means nothing is waiting.
   */
  private int pendingRingtoneType = -1;

  /**
   * Scroll offset of the track info dialog, saved in onSaveInstanceState and applied again by
   * onPrepareDialog after layout.
   */
  int trackInfoScrollY;
  /**
   * Set when the refresh spinner was requested before the options menu existed;
   * onCreateOptionsMenu starts the spinner once the refresh item is found.
   */
  private boolean refreshSpinning;
  /**
   * Decides whether the refresh item stays in the options menu; onCreateOptionsMenu removes it
   * when this is false.
   */
  private boolean refreshNeeded;
  private boolean retainingInstance;
  /**
   * -1 marks the colour as not chosen yet, and onCreate then replaces it with ColorHelper's
   * default.
   */
  int themeColor = -1;
  private int toolbarColor;
  /**
   * Both colours start as a translucent white (alpha 0xDF) until applyToolbarTheme computes the
   * themed values.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  /**
   * Track index requested through the "AutoPlayTrack" intent extra; it is consumed once, by
   * onServiceConnected or refreshPlaylistView, and reset to -1 afterwards.
   */
  private int autoPlayIndex = -1;
  private Playlist playlist;
  private AudioService audioService;
  private MenuItem refreshMenuItem;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Texts shown in the track info dialog (id 2); they are saved in the instance state, so a dialog
   * that is open survives recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched, paired with the running task; both are cleared when the
   * result arrives, when the progress dialog is cancelled, or in onDestroy.
   */
  AudioItem trackInfoItem;
  CacheTask2 trackInfoTask;
  /**
   * Visibility that the next blink tick applies to the current time view.
   */
  private boolean blinkOn = false;
  /**
   * When true, track 0 starts once both the playlist and the service are available; each consumer
   * resets it.
   */
  private boolean pendingPlaylistRefresh;
  /**
   * Last text written to the track title, kept even when the view is missing, so it can be saved
   * and restored.
   */
  private String statusText;
  private PlayerType playerType = PlayerType.STREAM;

  private static boolean firstLaunch = true;
  /**
   * One Toast is reused so that a new message replaces the text of the one on screen.
   */
  private Toast toast = null;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Shared by all instances; only isParentReachable reads it.
   */
  private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
  private int displayRotation = -1;

  /**
   * Created with the activity, so it posts to the main thread; callbacks from the track info tasks
   * use it to touch dialogs.
   */
  private final Handler handler = new Handler();

  // State -------------------------------------------------------------
  volatile String lastRejectedUrl;

  // UI elements
  private ImageButton playButton;
  /**
   * playButton and pauseButton are cached because updatePlayPauseButtons toggles their visibility
   * on each state change.
   */
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  /**
   * Root view of the track info dialog, kept so onPrepareDialog can fill it and
   * onSaveInstanceState can read its scroll position.
   */
  private View trackInfoView;

  /**
   * Brings the screen and the service into agreement on one playlist as soon as the service
   * connects.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
      // The binder carries a reference to the service; get() may return null, which is why the
      // code below tests audioService again.
      audioService = (AudioService) ((ServiceBinder) serviceBinder).service.get();
      serviceBound = true;
      updateFromService();

      // Resumes the paused-state blinking when the service is paused on this playlist, so the
      // indication survives leaving and returning.
      if (audioService != null && isPlayingCurrentPlaylist() &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // Update the playlist in the service if it's different
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // When the service already holds a matching playlist, the screen adopts the service's
          // instance, so the current index and playback state are shared, and the adapter is
          // switched to the same object.
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;

            // Service is already playing the same playlist - just update our UI
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Update the RecyclerView adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // Give the service our playlist
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        // A pending auto-play index from the intent takes priority over pendingPlaylistRefresh;
        // both are cleared after use so a later reconnect does not start the track again.
        if (autoPlayIndex >= 0) {
          playTrack(autoPlayIndex);
          autoPlayIndex = -1;
          pendingPlaylistRefresh = false;
        } else if (pendingPlaylistRefresh) {
          // Start the first track in the playlist
          playTrack(0);
          pendingPlaylistRefresh = false;
        }
      }

      // The indicators read the saved preferences, so they are refreshed once the service can also
      // answer.
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only serviceBound is cleared; audioService keeps its reference until onDestroy, and
      // serviceBindRequested stays set until onStop, so onStart will not bind again in between.
      serviceBound = false;
    }
  };

  private boolean cacheBound;
  private AudioCacheApi cacheTask;
  private AudioCacheService audioCacheService;
  /**
   * The sync needs the cache service, so it starts here; if the playlist is not built yet,
   * startCacheSync does nothing and refreshPlaylistView starts the sync later.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

      audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).service.get();
      cacheBound = true;

      // switchFile runs before loadIfNeeded, so the service works on the given cache file before
      // this screen's own cache file is loaded.
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.loadIfNeeded("Audio410220_cache.dat");
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // With no service there is nothing to sync against, so the reference to the cache work is
      // dropped as well.
      cacheBound = false;
      cacheTask = null;
    }
  };

  /**
   * Blinks the current time by toggling its visibility.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        // Each tick flips the visibility: with blinkOn false the first tick hides the time, the
        // next tick shows it, and so on.
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Runs every second while the service reports playing; it reschedules itself through the seek
   * bar, so it stops once playback stops or onStop has cleared seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // A position of -1 means the service has no position, and the time is then shown as
          // 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            String currentTime = TimeFormatter.format(position);
            setCurrentTimeText(currentTime);
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          // Only reschedules while playing; a pause or stop lets the loop end until
          // updateFromService posts it again.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
          return;
        }
      }
    }
  };

  // -------------------------------------------------------------------------------------------
  // Optional override methods

  @Override
  public String[] getParentClassNamesArray() {
    // Parent class names come from a string array resource, not from code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  // Return true to show the toolbar.
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  // Return our description for analytics tracking
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  // Return our title for analytics tracking
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio410220_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  // Return true if the parent of this class is reachable.
  @Override
  protected boolean isParentReachable() {
    // The parent screen is reachable only when the "material" theme is enabled.
    return themeHelper.isThemeEnabled(this, "material");
  }

  private static String getAnalyticsEventName() {
    // Yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  // -------------------------------------------------------------------------------------------
  // Override methods

  @Override
  protected void setContentView() {
    // Inflates audio_main, which holds the music_controls stub, the recycler and the ad layout
    // that onCreate looks up.
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Fetched first because onStart registers all receivers through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio410220_activity_title);

    // The controls are inflated from a stub; with the inflated id set to NO_ID the inflated root
    // keeps its own layout id, and the stub is hidden if nothing was inflated.
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      musicControls.setInflatedId(View.NO_ID);
      if (musicControls.inflate() == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    // Play button
    if (playButton == null) {
      // Looked up only when not already cached; updatePlayPauseButtons uses the same lazy lookup.
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    // Pause button
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    // Prev button
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    // Next button
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    // Shuffle indicator
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    // Repeat indicator
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // Find the recycler view
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The recycler is used without a null test here and in later methods, so the layout must
    // contain R.id.recycler.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Replaces the -1 sentinel with the default colour the first time only.
    if (themeColor == -1) {
      themeColor = ColorHelper.getDefaultColor(this);
    }

    // Becomes true when the track info dialog was open or when an info fetch was still running at
    // save time; either case forces maxAge 0 in the refresh below.
    boolean restoredShowingTrackInfo;
    if (savedInstanceState != null) {
      // Restore saved instance state
      restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoredShowingTrackInfo;
      lastRejectedUrl = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        restoredShowingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restores the title text immediately, so it shows before the service reconnects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoredShowingTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the extra is missing, which leaves auto-play off.
      autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
    }
    pendingPlaylistRefresh = false;

    // If a previous instance started an expansion that is still running, no new load is sent; the
    // state is recomputed only on a fresh launch, and the spinner is shown while the manager is
    // loading.
    if (Audio410220_PlaylistManager.isExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.exists(this,
            R.array.Audio410220_track_types, R.array.Audio410220_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Audio410220_PlaylistManager.isLoading(this)) {
        showRefreshProgress();
      }
    } else {
      // Decides between the managed JSON playlist and a playlist built in memory from the array
      // resources.
      playlistExpandable =
          Playlist.exists(this, R.array.Audio410220_track_types, R.array.Audio410220_track_files);
      if (playlistExpandable) {
        // Refresh it if it's been 24 hours since the last update
        refreshNeeded = true;
        // DAY_IN_MILLIS is 86,400,000 ms; with the track info dialog open the age becomes 0, so
        // the load is made with a max age of zero.
        long maxAge = DateUtils.DAY_IN_MILLIS;
        if (showingTrackInfo || restoredShowingTrackInfo) {
          maxAge = 0;
        }
        refreshPlaylist(maxAge);
      } else {
        // Create the playlist
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // The storage key, origin, modes and class-name id set here are repeated in
        // expandPlaylist, so both paths produce playlists with the same settings.
        playlistBuilder.storageKey = "Audio410220/playlist_849177_750743_410220";
        Playlist.PlaylistBuilder resourceBuilder = playlistBuilder
            .withResources(this, R.array.Audio410220_track_files,
                R.array.Audio410220_track_titles, R.array.Audio410220_track_descriptions,
                R.array.Audio410220_track_types);
        resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        // Modes come from the saved preferences, so a rebuilt playlist keeps the user's shuffle
        // and repeat choices.
        resourceBuilder.shuffleMode = getSavedShuffleMode();
        resourceBuilder.repeatMode = getSavedRepeatMode();
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    }

    // Allow hardware volume controls to adjust player volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Loads the ad into the content ad layout; onDelayedAdLoad repeats the call.
    AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      // Rotation is recorded only when a default display is returned; it stays -1 otherwise.
      displayRotation = display.getRotation();
    }

    // Color.WHITE means that no palette colour is known yet, so the controls take their colours
    // from the toolbar theme until onToolbarSwatchReady supplies one.
    applyToolbarTheme(Color.WHITE);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is forced into the toolbar with its icon, or removed entirely when sharing is
    // disabled.
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for refreshable playlists; a spinner requested before the menu
    // existed starts here.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Delegates to the parent's three-argument variant with false; its effect is decided there.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Check the player type preference setting
    playerType = PodcastPreferences.getPlayerType(this);

    // Connect to the audio service
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent playIntent =
          new Intent("com.fenrevan.bestsongmomoland2018.audio.action.START", null, this,
              AudioService.class);
      playIntent.putExtra("com.fenrevan.bestsongmomoland2018.extra.PLAYER_TYPE", 0);
      bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start while unbound; onStop unbinds it unconditionally,
    // which matches this call.
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Set up and register the audio service broadcast receiver
    if (audioServiceReceiver == null) {
      // Each receiver is registered only while its field is null, and onStop unregisters it and
      // nulls the field, so each start and stop pair registers it once.
      IntentFilter audioIntentFilter =
          new IntentFilter("com.fenrevan.bestsongmomoland2018.broadcast.STATE_CHANGED");
      audioIntentFilter.addAction("com.fenrevan.bestsongmomoland2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioIntentFilter.addAction("com.fenrevan.bestsongmomoland2018.broadcast.POSITION_CHANGED");
      audioIntentFilter.addAction("com.fenrevan.bestsongmomoland2018.broadcast.TRACK_CHANGED");
      audioIntentFilter.addAction("com.fenrevan.bestsongmomoland2018.broadcast.ERROR");
      audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
    }

    // Set up and register the set ringtone broadcast receiver
    if (setRingtoneReceiver == null) {
      IntentFilter setRingtoneIntentFilter =
          new IntentFilter("com.fenrevan.bestsongmomoland2018.SetRingtoneService.RINGTONE_SET");
      setRingtoneIntentFilter.addAction("com.fenrevan.bestsongmomoland2018.SetRingtoneService.ERROR");
      setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
    }

    // Set up and register the playlist manager broadcast receiver
    if (playlistManagerReceiver == null) {
      IntentFilter playlistManagerFilter = new IntentFilter(
          "com.fenrevan.bestsongmomoland2018.Audio410220.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerFilter.addAction(
          "com.fenrevan.bestsongmomoland2018.Audio410220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter.addAction(
          "com.fenrevan.bestsongmomoland2018.Audio410220.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter.addAction(
          "com.fenrevan.bestsongmomoland2018.Audio410220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerFilter.addAction(
          "com.fenrevan.bestsongmomoland2018.Audio410220.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
    }

    // Update the UI
    updateFromService();

  }

  @Override
  protected void onResume() {
    super.onResume();

  }

  @Override
  protected void onPause() {
    // Writes the list position and the playback state before the screen loses focus.
    super.onPause();

    // Save the current UI
    savePlaylistState();

    // Cleared here; onRetainCustomNonConfigurationInstance sets it again during a configuration
    // change.
    retainingInstance = false;
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Managed playlists are saved when the screen stops, unless the manager is already saving.
    if (playlistExpandable && !Audio410220_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    // Stops the cache sync, because its background loop reads the playlist and both services,
    // which are released next.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Disconnect from the service
    if (serviceBound || serviceBindRequested) {
      // A bind still pending is released too. Both flags are reset so onStart binds again.
      // audioService itself stays set until onDestroy.
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    // onStart has bound the cache service, whether or not it has connected yet
    unbindService(cacheServiceConnection);
    // Reset so the next onStart binds the cache service again.
    cacheBound = false;

    // Unregister the broadcast receivers
    if (audioServiceReceiver != null) {
      // The fields are nulled after unregistering, so onStart registers fresh receivers.
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Release resources
    trackTitleView = null;
    // The title view and the seek bar are dropped together; setTrackTitle and updateFromService
    // look them up again, and a null seekBar ends the progress loop.
    seekBar = null;

    // Also clears refreshSpinning, so no spinner is started later by onCreateOptionsMenu.
    hideRefreshProgress();
  }

  @Override
  protected void onDestroy() {

    // Stop the track information task
    if (trackInfoTask != null) {
      // Cancels a running info fetch with interruption before the activity goes away, so no dialog
      // is shown afterwards.
      trackInfoTask.cancel(true /* mayInterruptIfRunning*/);
      trackInfoTask = null;
    }
    trackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Save UI values
    if (trackInfoItem != null) {
      // Saving the item tells the next instance that a fetch was in progress; onCreate then treats
      // the dialog as open.
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastRejectedUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is open; otherwise no
    // offset is written and the restore defaults to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause clears the
    // mark again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only managed playlists are checked on restart, which also refreshes the ads.
    if (playlistExpandable) {

      AdHelper.refresh();

      // Refresh the playlist if needed
      LoadStatus loadStatus = Audio410220_PlaylistManager.readStatus(this);
      // EXPANDED triggers another expansion; SAVED reloads with a one-day age limit (1000 × 60 ×
      // 60 × 24 = 86,400,000 ms); any other status does nothing.
      if (loadStatus == LoadStatus.EXPANDED) {
        expandPlaylist();
      } else if (loadStatus == LoadStatus.SAVED) {
        long maxAge = 1000 * 60 * 60 * 24;
        refreshPlaylist(maxAge);
      }
    }
  }

  // -------------------------------------------------------------------------------------------
  // Activity implementation

  // Brings the cache states of the playlist items in line with the cached files and the player.
  private CacheSyncTask cacheSyncTask;

  /**
   * Runs off the main thread; startCacheSync sets the activity field before execute, and
   * doInBackground reads the playlist and both services through it.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    Audio410220 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object... params) {

      // FALSE tells onPostExecute that nothing changed, so the list is not redrawn.
      if (activity.playlist == null || activity.audioCacheService == null) {
        return Boolean.FALSE;
      }

      boolean itemsChanged = false;
      // Network permissions are read once per run and apply to every item in the loop.
      boolean cachingAllowed = NetworkUtils.isCacheAllowed();
      boolean downloadingAllowed = NetworkUtils.isDownloadAllowed();

      if (activity.audioService != null) {
        // When the service holds another playlist, currentItem is an empty item; any row match
        // against it is ignored below, because each play-state branch also requires
        // isCurrentPlaylist.
        boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
        AudioItem currentItem =
            (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
        final int playlistCount = activity.playlist.size();
        // Checks for cancellation before each item, so a cancel from onStop or a newer sync stops
        // the loop between items.
        for (int playlistItemIndex = 0; playlistItemIndex < playlistCount; ++playlistItemIndex) {
          if (isCancelled()) {
            break;
          }
          AudioItem playlistItem = activity.playlist.get(playlistItemIndex);
          if (playlistItem != null) {

            // Reset anything that's in the wrong state
            String itemUrl = playlistItem.url;
            boolean isCurrentItem = playlistItem.matches(currentItem);

            if (activity.audioCacheService.hasItem(itemUrl)) {
              // Check the cache item state
              CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
              // A kept item loses its keep flag when caching is off or its file is gone; a
              // DOWNLOADED item that is not kept gains the flag if its file exists and is reset to
              // NONE otherwise, and either case counts as a change.
              if (cacheItem.keep) {
                // Make sure the file is still there
                if (!(cachingAllowed && activity.isCachedFilePresent(cacheItem.filePath))) {
                  activity.audioCacheService.setItemFlag(itemUrl, false);
                  itemsChanged = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (cachingAllowed && activity.isCachedFilePresent(cacheItem.filePath)) {
                  activity.audioCacheService.setItemFlag(itemUrl, true);
                } else {
                  activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                }
                itemsChanged = true;
              }

              // Handle special states.
              CacheItem.CacheState cacheState = cacheItem.state;
              // QUEUED downloads are restarted only when downloading is allowed and the item is
              // remote and not live; a PLAYING or STREAMING state left on an item that is not the
              // current one becomes STOPPED.
              if (downloadingAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                // Restart the download
                if (playlistItem.isRemote() && !playlistItem.source.isLive()) {
                  activity.audioCacheService.startDownload(playlistItem.url);
                }
              } else if (
                  (cacheState == CacheItem.CacheState.PLAYING ||
                      cacheState == CacheItem.CacheState.STREAMING) &&
                      !(isCurrentPlaylist && isCurrentItem)
                  ) {
                activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                itemsChanged = true;
              }
            }

            // The current item takes its state from the player: STREAMING or PLAYING while
            // playing, PAUSED while paused; a stopped player leaves the cached state alone.
            if (isCurrentPlaylist && isCurrentItem) {

              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STREAMING);
                } else {
                  activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PLAYING);
                }
                itemsChanged = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
                itemsChanged = true;
              }
            }
          }
        }
      } else {
        // Check the playlist for invalid cache states
        final int playlistCount = activity.playlist.size();
        // Without the player, only the keep and downloaded checks run, because play states have
        // nothing to be compared with.
        for (int playlistItemIndex = 0; playlistItemIndex < playlistCount; ++playlistItemIndex) {
          if (isCancelled()) {
            break;
          }
          AudioItem playlistItem = activity.playlist.get(playlistItemIndex);
          if (playlistItem != null) {
            String itemUrl = playlistItem.url;
            if (activity.audioCacheService.hasItem(itemUrl)) {
              // Check the cache item state
              CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
              if (cacheItem.keep) {
                // Make sure the file is still there
                if (!(cachingAllowed && activity.isCachedFilePresent(cacheItem.filePath))) {
                  activity.audioCacheService.setItemFlag(itemUrl, false);
                  itemsChanged = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (cachingAllowed && activity.isCachedFilePresent(cacheItem.filePath)) {
                  activity.audioCacheService.setItemFlag(itemUrl, true);
                } else {
                  activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                }
                itemsChanged = true;
              }
            }
          }
        }
      }

      // Example: one DOWNLOADED item whose file is present gets its keep flag set and yields TRUE
      // even though its state stays DOWNLOADED.
      return Boolean.valueOf(itemsChanged);
    }

    @Override
    protected void onPostExecute(Object result) {
      // Update the UI
      if (!isCancelled() && (Boolean) result && activity.recyclerView != null) {
        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  // Starts the sync once the screen has both its playlist and the cache service.
  private void startCacheSync() {
    // Needs both the playlist and the cache service; otherwise nothing runs until the missing one
    // arrives.
    if (playlist != null && audioCacheService != null) {
      // Cancelling the previous sync before starting a new one means only the latest task's loop
      // continues.
      if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }

  private boolean isCachedFilePresent(String filePath) {
    // False for a missing service or an empty path; otherwise the path is resolved through the
    // cache service before checking the file on disk.
    return audioCacheService != null && filePath != null && filePath.length() > 0 &&
        new File(audioCacheService.getCachedPath(filePath)).exists();
  }

  // Handle requests for ringtone and notification sound permissions
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    // A grant continues with the stored track index and the RingtoneManager type that matches the
    // request code; on denial nothing is set.
    switch (requestCode) {
      case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_NOTIFICATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_ALARM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // The pending request is cleared whatever the result, so a second answer cannot reuse it.
    pendingPermissionRequest = -1;
    pendingRingtoneType = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      // The result code doesn't tell whether the permission was granted
      if (canWriteSettings()) {
        // The write-settings step passed, so the flow moves on to the storage permission step with
        // the stored request code and track index.
        if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
          setRingtoneWithPermission(pendingPermissionRequest, pendingRingtoneType);
        }
      } else {
        // Write access is still missing, so the request is dropped.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Run when the item in the RecyclerView is tapped.
   * @param position The index of the item that's tapped.
   */
  @Override
  public void onItemClick(int position) {
    // Negative positions come from rows that have no adapter position, and they are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Run when the item in the RecyclerView is long-pressed.
   * @param menu    The [ContextMenu] used to populate the menu.
   * @param position The index of the item that's long-pressed.
   */
  @Override
  public void onItemContextMenu(ContextMenu menu, int position) {
    // Every entry's item id is the row position, so onContextItemSelected reads the playlist index
    // back from getItemId; the group id selects the action: 6 info, 1 ringtone, 2 notification, 3
    // alarm, 4 share.
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }

    AudioItem item = playlist.get(position);
    if (item != null) {
      // Show the item title
      menu.setHeaderTitle(item.title);
      // Add the info menu item
      menu.add(6 /*menuGroup*/, position, 0, R.string.audio_context_menu_track_info);
    } else {
      // Show a generic title
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // Ringtone option
    if (ringtoneEnabled && hasTelephony()) {
      // Ringtones are offered only on devices that hasTelephony accepts.
      menu.add(1 /*menuGroup*/, position, 0, R.string.audio_context_menu_ringtone);
    }
    // Notification sound option
    if (notificationEnabled) {
      menu.add(2 /*menuGroup*/, position, 0, R.string.audio_context_menu_notification_sound);
    }
    // Alarm sound option
    if (alarmEnabled) {
      menu.add(3 /*menuGroup*/, position, 0, R.string.audio_context_menu_alarm_sound);
    }

    // Share option
    if (shareEnabled) {
      menu.add(4 /*menuGroup*/, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Create the track information and progress dialogs.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 is the track info view and dialog 3 the progress dialog shown while the info is
    // fetched; onPrepareDialog fills both of them in each time they are shown.
    switch (id) {
      case 2: {
        // Inflate the track info dialog
        LayoutInflater factory = LayoutInflater.from(this);
        // The view is kept in a field because onPrepareDialog fills it in and onSaveInstanceState
        // reads its scroll position.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(
            android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // Clearing the flag stops onSaveInstanceState and onCreate from treating the
                // dialog as open.
                showingTrackInfo = false;
              }
            }).setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
      }

      case 3: {
        // Show the track information progress dialog
        ProgressDialog trackInfoProgress = new ProgressDialog(this);
        trackInfoProgress.setMessage(getString(R.string.getting_track_info));
        trackInfoProgress.setIndeterminate(true);
        // Cancelling the progress stops the fetch and removes dialog 3, so the next showDialog(3)
        // creates a fresh dialog and onPrepareDialog starts a new fetch.
        trackInfoProgress.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  trackInfoItem = null;
                  removeDialog(3);
                }
              }
            });
        return trackInfoProgress;
      }

      default: {
        return super.onCreateDialog(id);
      }
    }
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    // Each of the artist, album, year, shoutcast and description sections shows its heading, line
    // and text only when the text is non-empty, and is GONE otherwise.
    if (dialogId == 2 && showingTrackInfo && trackInfoView != null) {
      TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (titleTextView != null) {
        // A missing or empty title shows the track_has_no_title string.
        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
          titleTextView.setText(trackInfoTitle);
        } else {
          titleTextView.setText(R.string.track_has_no_title);
        }
      }

      // Artist
      View artistTextHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistTextLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (artistTextHeading != null) {
          artistTextHeading.setVisibility(View.VISIBLE);
        }
        if (artistTextLine != null) {
          artistTextLine.setVisibility(View.VISIBLE);
        }
        if (artistTextView != null) {
          artistTextView.setText(trackInfoArtist);
          artistTextView.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistTextHeading != null) {
          artistTextHeading.setVisibility(View.GONE);
        }
        if (artistTextLine != null) {
          artistTextLine.setVisibility(View.GONE);
        }
        if (artistTextView != null) {
          artistTextView.setVisibility(View.GONE);
        }
      }

      // Album
      View albumTextHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumTextLine = trackInfoView.findViewById(R.id.album_line);
      TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (albumTextHeading != null) {
          albumTextHeading.setVisibility(View.VISIBLE);
        }
        if (albumTextLine != null) {
          albumTextLine.setVisibility(View.VISIBLE);
        }
        if (albumTextView != null) {
          albumTextView.setText(trackInfoAlbum);
          albumTextView.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumTextHeading != null) {
          albumTextHeading.setVisibility(View.GONE);
        }
        if (albumTextLine != null) {
          albumTextLine.setVisibility(View.GONE);
        }
        if (albumTextView != null) {
          albumTextView.setVisibility(View.GONE);
        }
      }

      // Year
      View yearTextHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearTextLine = trackInfoView.findViewById(R.id.year_line);
      TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (yearTextHeading != null) {
          yearTextHeading.setVisibility(View.VISIBLE);
        }
        if (yearTextLine != null) {
          yearTextLine.setVisibility(View.VISIBLE);
        }
        if (yearTextView != null) {
          yearTextView.setText(trackInfoYear);
          yearTextView.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearTextHeading != null) {
          yearTextHeading.setVisibility(View.GONE);
        }
        if (yearTextLine != null) {
          yearTextLine.setVisibility(View.GONE);
        }
        if (yearTextView != null) {
          yearTextView.setVisibility(View.GONE);
        }
      }

      // Shoutcast
      View shoutcastTextHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastTextLine = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (shoutcastTextHeading != null) {
          shoutcastTextHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastTextLine != null) {
          shoutcastTextLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastTextView != null) {
          shoutcastTextView.setText(trackInfoShoutcast);
          shoutcastTextView.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastTextHeading != null) {
          shoutcastTextHeading.setVisibility(View.GONE);
        }
        if (shoutcastTextLine != null) {
          shoutcastTextLine.setVisibility(View.GONE);
        }
        if (shoutcastTextView != null) {
          shoutcastTextView.setVisibility(View.GONE);
        }
      }

      // Description
      View descriptionTextHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionTextLine = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descriptionTextHeading != null) {
          descriptionTextHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionTextLine != null) {
          descriptionTextLine.setVisibility(View.VISIBLE);
        }
        if (descriptionTextView != null) {
          descriptionTextView.setText(trackInfoDescription);
          descriptionTextView.setVisibility(View.VISIBLE);
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          // The scroll is posted, so it runs after the dialog is laid out; the offset comes from
          // trackInfoScrollY.
          if (scrollView != null) {
            // Restore the scroll position once the view is laid out
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (descriptionTextHeading != null) {
          descriptionTextHeading.setVisibility(View.GONE);
        }
        if (descriptionTextLine != null) {
          descriptionTextLine.setVisibility(View.GONE);
        }
        if (descriptionTextView != null) {
          descriptionTextView.setVisibility(View.GONE);
        }
      }

    } else if (dialogId == 3) {
      // Showing dialog 3 is what starts the fetch: live items query metadata, assets are read from
      // the APK, and other items go through CoverTask with their URL.
      final AudioItem item = this.trackInfoItem;
      if (item != null) {
        // A live item whose URL equals lastRejectedUrl skips the metadata query and shows the
        // item's own details with empty info.
        if (item.source.isLive()) {
          // Check the server for metadata
          if (isUrlChanged(item.url)) {
            trackInfoItem = item;
            MetadataTask metadataTask = new MetadataTask(new Audio410220_MetadataCallback(this, item));
            trackInfoTask = metadataTask;
            metadataTask.execute(new String[]{item.url});
          } else {
            // Show what we have
            showTrackInfo(item, TrackInfo.empty());
          }
          return;
        }

        // Every non-live path reports back through this callback into showTrackInfo, which closes
        // the progress dialog and opens dialog 2.
        trackInfoItem = item;
        final CacheTask2.CacheTaskCallback2 callback = new CacheTask2.CacheTaskCallback2() {
          @Override
          public void callback(TrackInfo trackInfo) {
            showTrackInfo(item, trackInfo);
          }
        };
        if (item.isAsset()) {
          // Get it from the asset file
          TrackInfoAssetLoader assetLoader = new TrackInfoAssetLoader(callback);
          trackInfoTask = assetLoader;
          try {
            String assetPath = item.url;
            String folder = playlist.folder;
            // A playlist folder is prepended to the asset name: folder "music" and url "a.mp3"
            // give "music/a.mp3".
            if (folder != null && !"".equals(folder)) {
              // Get the asset from the folder
              assetPath = folder + "/" + assetPath;
            }
            assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
          } catch (IOException e) {
            e.printStackTrace();
            // When the asset cannot be opened, the fetch state is cleared and the progress dialog
            // is removed in a posted call rather than inside onPrepareDialog.
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                }
              });
            }
          }
          return;
        }

        // Get it from the URL
        CoverTask coverTask = new CoverTask(callback);
        trackInfoTask = coverTask;
        coverTask.execute(new String[]{item.url});
      } else {
        // Without an item there is nothing to fetch, so the progress dialog is removed right after
        // it is shown.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
      }
    }
  }

  /**
   * Handle clicks on context menu items.
   * @param item The item selected in the menu.
   * @return True if the item action was handled, false if not.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // An id of -1 did not come from the row menu, so it goes to the parent.
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int menuGroup = item.getGroupId();
    if (menuGroup == 6) {
      if (playlist != null) {
        // Start getting the audio item's track information
        AudioItem trackInfoItem = playlist.get(itemId);
        // Storing the item and showing dialog 3 starts the fetch in onPrepareDialog.
        if (trackInfoItem != null) {
          this.trackInfoItem = trackInfoItem;
          showDialog(3);
        }
      }
    } else if (menuGroup == 1) {
      if (ringtoneEnabled) {
        // With write-settings access the flow goes straight to the storage permission step;
        // otherwise the user is first sent to the system screen, with the request code and track
        // index stored for onActivityResult.
        if (canWriteSettings()) {
          setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_RINGTONE, itemId);
        } else {
          requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_RINGTONE, itemId);
        }
      }
    } else if (menuGroup == 2) {
      if (notificationEnabled) {
        if (canWriteSettings()) {
          setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_NOTIFICATION, itemId);
        } else {
          requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_NOTIFICATION, itemId);
        }
      }
    } else if (menuGroup == 3) {
      if (alarmEnabled) {
        if (canWriteSettings()) {
          setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_ALARM, itemId);
        } else {
          requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_ALARM, itemId);
        }
      }
    } else if (menuGroup == 4) {
      if (shareEnabled) {
        // The share text comes from buildNowPlayingText; an empty result falls back to
        // listening_to with the theme's display text.
        Intent sendIntent = null;
        if (playlist != null) {
          AudioItem audioItem = playlist.get(itemId);
          if (audioItem != null) {
            String nowPlaying = buildNowPlayingText(audioItem);
            if (nowPlaying.length() == 0) {
              nowPlaying = getString(R.string.listening_to, ColorHelper.getDisplayText(this, themeColor));
            }
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                .show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (sendIntent != null) {
          startActivity(sendIntent);
        }
      }
    } else if (menuGroup == 14 || menuGroup == 15) {
      // Groups 14 and 15 both play the chosen row.
      playTrack(itemId);

      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    } else if (menuGroup == 16) {
      // Groups 16 and 17 pause or stop only when the chosen row is the service's current track on
      // this playlist.
      if (audioService != null && playlist != null &&
          playlist.matches(audioService.getPlaylist()) && playlist.isCurrentItem(itemId)) {
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
    } else if (menuGroup == 17) {
      if (audioService != null && playlist != null &&
          playlist.matches(audioService.getPlaylist()) && playlist.isCurrentItem(itemId)) {
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    } else if (menuGroup == 18) {
      // Group 18 resets the row's progress to 0; the current track is also seeked to the start,
      // while other rows only get their cached progress changed.
      if (audioService != null && playlist != null) {
        boolean isCurrentItem =
            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentItem(itemId);
        boolean progressChanged = false;
        if (isCurrentItem) {
          // Start at the beginning and reset the progress for the item
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);

          // Update the cache item
          if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
          }
          progressChanged = true;
        } else if (audioCacheService != null) {
          // Update the cache item
          audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
          progressChanged = true;
        }
        if (progressChanged) {
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    } else if (menuGroup == 11) {
      if (playlist != null) {
        // Download and play the selected item
        AudioItem audioItem = playlist.get(itemId);
        // Group 11 downloads and then plays; it applies only to remote items that are not live
        // streams.
        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
          // A fresh request code for each PendingIntent keeps this play request from replacing
          // another one that is still pending.
          final int id = IdGenerator.next();
          final Playlist pl = playlist;
          final String title = audioItem.title;
          Intent playIntent = new Intent("com.fenrevan.bestsongmomoland2018.audio.action.PLAY",
              null, this, AudioService.class);
          playIntent.putExtra("com.fenrevan.bestsongmomoland2018.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.fenrevan.bestsongmomoland2018.extra.PLAYER_TYPE", 0);
          if (pl != null) {
            playIntent.putExtra("com.fenrevan.bestsongmomoland2018.extra.PLAYLIST_ID", pl.playlistId);
          }
          playIntent.putExtra(
              "com.fenrevan.bestsongmomoland2018.extra.PLAYLIST_MANAGER_PREFIX",
              Audio410220_PlaylistManager.getPreferencesName());
          if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.fenrevan.bestsongmomoland2018.extra.TITLE", title);
          }
          // A second PendingIntent, created with its own fresh code, lets the receiver reload the
          // saved JSON playlist before playing.
          Intent loadIntent = Audio410220_PlaylistManager.createLoadIntent(this,
              "Audio410220_playlist.json");
          PendingIntent loadPendingIntent = PendingIntent.getService(
              this, IdGenerator.next(), loadIntent, 0);
          playIntent.putExtra("com.fenrevan.bestsongmomoland2018.extra.PLAYLIST_LOAD_INTENT",
              loadPendingIntent);
          PendingIntent pendingIntent = PendingIntent.getService(
              this, id, playIntent, 0);
          if (pendingIntent != null) {
            // Use the cache service directly if it's connected, but fall back to an intent
            if (audioCacheService != null) {
              // The play PendingIntent goes to the cache service directly, or travels inside a
              // DOWNLOAD intent with AUTOPLAY true when the service is not bound.
              audioCacheService.download(audioItem.url, false, true, pendingIntent);
            } else {
              Intent downloadIntent = new Intent(
                  "com.fenrevan.bestsongmomoland2018.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.fenrevan.bestsongmomoland2018.extra.FROM_URI",
                  audioItem.url);
              downloadIntent.putExtra("com.fenrevan.bestsongmomoland2018.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.fenrevan.bestsongmomoland2018.extra.AUTOPLAY_INTENT",
                  pendingIntent);
              startService(downloadIntent);
            }

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                .show();
          }
        }
      }
    } else if (menuGroup == 12) {
      if (playlist != null) {
        AudioItem audioItem = playlist.get(itemId);
        // Group 12 only downloads, with AUTOPLAY false, and also accepts only remote items that
        // are not live.
        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
          // Use the cache service if it's connected, but fall back to an intent
          if (audioCacheService != null) {
            audioCacheService.startDownload(audioItem.url);
          } else {
            Intent downloadIntent = new Intent(
                "com.fenrevan.bestsongmomoland2018.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.fenrevan.bestsongmomoland2018.extra.FROM_URI",
                audioItem.url);
            downloadIntent.putExtra("com.fenrevan.bestsongmomoland2018.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
      }
    } else if (menuGroup == 13) {
      // Group 13 cancels a download; this one has no intent fallback, so it needs the bound cache
      // service.
      if (playlist != null && audioCacheService != null) {
        AudioItem audioItem = playlist.get(itemId);
        if (audioItem != null) {
          audioCacheService.cancelDownload(audioItem.url);
        }
      }
    } else if (menuGroup == 19) {
      // Group 19 deletes the cached file, directly or through a DELETE intent.
      if (playlist != null) {
        AudioItem audioItem = playlist.get(itemId);
        if (audioItem != null) {
          // Use the cache service if it's connected, but fall back to an intent
          if (audioCacheService != null) {
            audioCacheService.deleteCachedFile(audioItem.url);
          } else {
            Intent deleteIntent = new Intent(
                "com.fenrevan.bestsongmomoland2018.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.fenrevan.bestsongmomoland2018.extra.FROM_URI",
                audioItem.url);
            startService(deleteIntent);
          }
        }
      }
    } else {
      return super.onContextItemSelected(item);
    }
    // Returns true for every group listed above, including when a guard inside skipped the action.
    return true;
  }

  /**
   * Stores the request code and track index, then explains the need for write access; OK opens the
   * system write-settings screen for this package, and the answer returns in onActivityResult with
   * code 50.
   */
  private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
    pendingPermissionRequest = requestCode;
    pendingRingtoneType = ringtoneType;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
              case DialogInterface.BUTTON_POSITIVE: {
                // Show the system settings screen
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.fenrevan.bestsongmomoland2018"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;
              }
              default: {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface unused) {
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
          }
        }
    );
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                    DialogInterface.OnCancelListener onCancelListener) {
    // The same listener handles OK and Cancel and tells them apart by the button argument.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener).create().show();
  }

  @Override
  public void onClick(View view) {
    // A null view is ignored.
    if (view == null) {
      // Do nothing
    } else if (view.getId() == R.id.play) {
      // Play hands the service this playlist and starts its current index, or index 0 when there
      // is no playlist.
      if (audioService != null) {
        // Set the current playlist and start the track
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        // Unlike playTrack, this path starts the service without binding to it.
        Intent playIntent =
            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra(
            "com.fenrevan.bestsongmomoland2018.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.fenrevan.bestsongmomoland2018.extra.PLAYER_TYPE", 0);
        startService(playIntent);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (view.getId() == R.id.pause) {
      if (audioService != null) {
        Intent pauseIntent =
            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
    } else if (view.getId() == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent =
            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    } else if (view.getId() == R.id.prev) {
      // Go to the previous track; start it right away if the playlist is current.
      if (isPlayingCurrentPlaylist()) {
        Intent prevIntent =
            new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(prevIntent);
      } else if (playlist != null) {
        // The service holds another playlist, so only the screen's cursor moves back and the list
        // is redrawn; nothing starts playing.
        playlist.previous();

        // Update the RecyclerView adapter
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (view.getId() == R.id.next) {
      // Go to the next track; start it right away if the playlist is current.
      if (isPlayingCurrentPlaylist()) {
        Intent nextIntent =
            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);

        // Update the RecyclerView adapter
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (view.getId() == R.id.indicator_shuffle) {
      // Toggle the shuffle mode
      Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
      Playlist.ShuffleMode shuffleModeToSet;
      final String prompt;
      // Toggles from the saved preference: SEQUENTIAL becomes SHUFFLE with the "on" prompt, and
      // any other mode becomes SEQUENTIAL with the "off" prompt.
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        shuffleModeToSet = Playlist.ShuffleMode.SHUFFLE;
        prompt = getString(R.string.audio_shuffle_is_on);
      } else {
        shuffleModeToSet = Playlist.ShuffleMode.SEQUENTIAL;
        prompt = getString(R.string.audio_shuffle_is_off);
      }
      setShuffleMode(shuffleModeToSet, prompt);
    } else if (view.getId() == R.id.indicator_repeat) {
      // Cycle through the repeat modes
      Playlist.RepeatMode repeatMode = getSavedRepeatMode();
      // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows its prompt.
      switch (repeatMode) {
        case OFF: {
          setRepeatMode(
              Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        }
        case ONE_TRACK: {
          setRepeatMode(
              Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        }
        case ALL_TRACKS: {
          setRepeatMode(
              Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        }
      }
    }
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int vibrantColor) {
    // White means the swatch gave no colour, so the bottom bar keeps its background; the vibrant
    // colour is still passed on.
    if (toolbarColor != Color.WHITE) {
      this.toolbarColor = toolbarColor;

      // Set the bottom bar to the toolbar color
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }

    applyToolbarTheme(vibrantColor);
  }

  private void applyToolbarTheme(int vibrantColor) {
    // Without a vibrant colour the active colour is taken from the toolbar theme's control colour;
    // if the theme attribute is missing, activeColor keeps its previous value.
    if (vibrantColor == Color.WHITE) {
      // No color was given, so take it from the toolbar theme
      int toolBarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (toolBarThemeId != 0) {
        vibrantColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolBarThemeId));
        activeColor = vibrantColor;
      }
    } else {
      activeColor = vibrantColor;
    }

    // The inactive colour equals the active one unless a toolbar theme exists to derive a dimmer
    // colour from it.
    inactiveColor = activeColor;
    int toolBarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
    if (toolBarThemeId != 0) {
      inactiveColor = ThemeUtils.getInactiveControlColor(
          ThemeUtils.getThemedContext(this, toolBarThemeId), activeColor);
    }

    ImageView imageView;

    // Set the transport control icons to the theme color
    imageView = (ImageView) findViewById(R.id.play);
    // Transport buttons and time texts take the active colour; shuffle and repeat start with the
    // inactive colour until updateModeIndicators tints them by mode.
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  // -------------------------------------------------------------------------------------------
  // Service methods

  // Show the playlist and scroll to where we left off
  private void refreshPlaylistView() {
    // Called again whenever a new playlist arrives; the adapter is created once and later only
    // switched to the new playlist.
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(
          this, this, this,
          playlist, R.layout.audio_list_row_audio410220);
      recyclerView.setAdapter(adapter);
    } else {
      // Update the RecyclerView adapter
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // The scroll position comes from the activity's own preferences under "listIndex", which
    // savePlaylistState writes.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      // Restore the layout manager's position
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // A new playlist may carry stale cache states, so the sync runs again.
    startCacheSync();

    // Start an item if we were waiting for the list to arrive
    if (playlist != null && audioService != null) {
      // Starts any play request that was waiting for the playlist to arrive.
      if (autoPlayIndex >= 0) {
        boolean playlistMatches = playlist.matches(audioService.getPlaylist());
        // Starts the requested track only if the service is stopped, preparing, or paused on
        // another playlist. While it plays, or is paused on this playlist, nothing starts, but the
        // request is still cleared.
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
            || audioService.isPreparing() || (audioService.isPaused() && !playlistMatches)) {
          playTrack(autoPlayIndex);
        }
        autoPlayIndex = -1;
      } else if (pendingPlaylistRefresh) {
        // Track 0 starts only while the service is preparing or is paused on another playlist;
        // unlike auto-play, a stopped service does not start it.
        boolean playlistMatches = playlist.matches(audioService.getPlaylist());
        if (audioService.isPreparing() || (audioService.isPaused() && !playlistMatches)) {
          playTrack(0);
        }
      } else {
        return;
      }
      // Reached only when one of the requests was handled; the return above skips it.
      pendingPlaylistRefresh = false;
    }
  }

  private void refreshPlaylist(long maxAgeMilliseconds) {
    // Sends the file name and the age limit in milliseconds to the playlist manager; the answer
    // comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
    final Intent playlistIntent = new Intent(
        "com.fenrevan.bestsongmomoland2018.Audio410220.PlaylistManager.action.LOAD",
        null, this, Audio410220_PlaylistManager.class);
    playlistIntent.putExtra("com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.FILENAME",
        "Audio410220_playlist.json");
    playlistIntent.putExtra(
        "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMilliseconds);
    startService(playlistIntent);
  }

  private void expandPlaylist() {
    // Builds a playlist shell without tracks and hands it to the manager through a static setter
    // before the start request, so the manager has it when it runs; the resource ids tell it where
    // the tracks come from.
    Intent playlistIntent = new Intent(
        "com.fenrevan.bestsongmomoland2018.Audio410220.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio410220_PlaylistManager.class);

    // Create the playlist
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.storageKey = "Audio410220/playlist_849177_750743_410220";
    playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
    playlistBuilder.shuffleMode = getSavedShuffleMode();
    playlistBuilder.repeatMode = getSavedRepeatMode();
    playlistBuilder.id = getClass().getName();

    // Hand the playlist structure to the playlist manager
    Audio410220_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

    // Add other parameters for building the list
    playlistIntent.putExtra(
        "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio410220_track_files);
    playlistIntent.putExtra(
        "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio410220_track_titles);
    playlistIntent.putExtra(
        "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio410220_track_descriptions);
    playlistIntent.putExtra(
        "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio410220_track_types);
    playlistIntent.putExtra(
        "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.FILENAME",
        "Audio410220_playlist.json");
    // Asks the manager to save after expanding, which is why the EXPANDED branch of the receiver
    // does not call savePlaylist.
    playlistIntent.putExtra(
        "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(playlistIntent);

    // The spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
    showRefreshProgress();
  }

  private void savePlaylist() {
    // The playlist is handed over through the same static slot as in expandPlaylist, so it must be
    // set before startService.
    Intent playlistIntent =
        new Intent(
            "com.fenrevan.bestsongmomoland2018.Audio410220.PlaylistManager.action.SAVE",
            null, this, Audio410220_PlaylistManager.class);
    playlistIntent.putExtra(
        "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.FILENAME",
        "Audio410220_playlist.json");

    // Hand the playlist structure to the playlist manager
    Audio410220_PlaylistManager.setCurrentPlaylist(playlist);

    // Completion arrives as PLAYLIST_SAVED, which the receiver ignores.
    startService(playlistIntent);
  }

  private void playTrack(int index) {
    // Update the playlist
    if (playlist != null) {
      // Moves the playlist cursor first, so the service receives the playlist already pointing at
      // the chosen index.
      playlist.setCurrentIndex(index);
    }

    AudioItem audioItem = null;
    // The item is found through the adapter, so nothing plays before refreshPlaylistView has
    // installed it.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      audioItem = adapter.getItem(index);
    }

    // A null service also means nothing plays; a request arriving that early is handled by
    // autoPlayIndex in onServiceConnected instead.
    if (audioItem != null) {
      if (audioService != null) {
        // Set the current playlist and start the track
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent trackIntent = new Intent(
            audioService.getPlayAction(), null, this, audioService.getClass());
        trackIntent.putExtra("com.fenrevan.bestsongmomoland2018.extra.TRACK_INDEX", index);

        // The PLAY action carries the index; the service reports progress through the broadcasts
        // handled by AudioServiceReceiver.
        startService(trackIntent);

        // Clear this reference so that UI updates query the service
        trackTitleView = null;

        // Binds with the same intent when not connected; once connected, the UI is updated at
        // once.
        if (!serviceBound) {
          serviceBindRequested = true;
          bindService(trackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateFromService();
        }
      }
    }
  }

  // Keeps the service's playlist in step with a newly loaded playlist
  private void updateServicePlaylist(Playlist newPlaylist) {
    // Replaces the service's playlist with a newly loaded one while keeping its current track and
    // playback state.
    if (audioService != null && newPlaylist != null) {
      Playlist existingPlaylist = audioService.getPlaylist();
      if (existingPlaylist != null) {
        Playlist.prepare();
        // A service playlist unrelated to the new one is left alone; the new playlist is not
        // handed over.
        if (!existingPlaylist.isEqualTo(playlist)) {
          if (!existingPlaylist.matches(newPlaylist)) {
            return;
          }
          // Find the service's current track in the new playlist
          int currentIndex = existingPlaylist.getCurrentIndex();
          // The old index is kept when it still points at the playing track; otherwise the track
          // is looked up in the new list by item and then by URL. Example: the service plays
          // "b.mp3" from index 3, and the new list has it at index 5, so the current index becomes
          // 5.
          if (currentIndex == -1 ||
              !AudioItem.isSameTrack(existingPlaylist.get(currentIndex), audioService.getCurrentItem())) {
            AudioItem nowPlayingItem = audioService.getCurrentItem();
            if (nowPlayingItem != null) {
              currentIndex = newPlaylist.indexOf(nowPlayingItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUrl(nowPlayingItem.url);
              }
            } else {
              currentIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The new playlist takes on the player's state, so the rows show the correct playing or
        // paused mark.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private void updateFromService() {
    // Update the seek bar if it's set up
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Full updates happen only when the service holds this playlist; in every other case the bar
      // is disabled and reset.
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only when no view is cached or the text is empty
          // or "no track", so a status message is not overwritten.
          if (trackTitleView == null ||
              statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getCurrentTitle());
          }
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            String currentTime = TimeFormatter.format(position);
            setCurrentTimeText(currentTime);
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int totalTimeInt = audioService.getDuration();
          String totalTime;
          if (totalTimeInt != -1) {
            totalTime = TimeFormatter.format(totalTimeInt);
          } else {
            totalTime = "0:00";
          }
          setTotalTimeText(totalTime);
          // Starts the one-second progress loop while the service is playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A new listener is installed on each update; it seeks only for user moves and only while
        // this playlist is the service's.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar2, int progress, boolean fromUser) {
            // Only seek when the user moved the seek bar
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              String progressText = TimeFormatter.format(progress);
              setCurrentTimeText(progressText);
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar2) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar2) {
          }
        });
        // The seek listener and the buttons both follow the service's current playing state.
        updatePlayPauseButtons(audioService.isPlaying());

      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        // Update the RecyclerView adapter
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private boolean isPlayingCurrentPlaylist() {
    // True whenever the service holds a playlist matching this one, whether it is playing, paused
    // or stopped.
    return (audioService != null && playlist != null &&
        playlist.matches(audioService.getPlaylist()));
  }

  private SharedPreferences getPrefs() {
    // A named preferences file for shuffle and repeat, separate from the activity's own
    // preferences that hold the list position.
    return getSharedPreferences("com.fenrevan.bestsongmomoland2018.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // The default name is SEQUENTIAL; an unknown stored name makes valueOf throw
      // IllegalArgumentException.
      String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeName);
    }
    // mode stays null only when no preferences object was returned, and the fallback order is then
    // playlist, service, SEQUENTIAL.
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeName);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String prompt) {
    if (playlist != null) {
      // The screen's playlist is shuffled at once when shuffle is turned on.
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service's playlist is also shuffled unless isSameAs reports it is the screen's
      // playlist, which was just shuffled above.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist != null ? !servicePlaylist.isSameAs(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    // The menu calls pass a null prompt, so only the button toggles show a toast.
    if (prompt != null && prompt.length() > 0) {
      showToast(prompt);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt) {
    if (audioService != null) {
      // The service takes the mode through its setter, the playlist through its field, and commit
      // writes the preference synchronously.
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (prompt != null && prompt.length() > 0) {
      showToast(prompt);
    }
  }

  /**
   * Tints the shuffle button by mode: inactive for sequential, active for shuffle.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        // Shuffle keeps the current drawable and only changes its tint.
        case SHUFFLE:
          color = activeColor;
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      int color;
      switch (repeatMode) {
        // OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK uses the repeat-one icon; the
        // two repeating modes take the active colour.
        case OFF:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ONE_TRACK:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        default:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getSavedShuffleMode());
    updateRepeatIndicator(getSavedRepeatMode());
  }

  private void savePlaylistState() {
    // Runs from onPause and before a manual refresh.
    if (layoutManager != null) {
      // Save the layout manager's position
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION, given when no row is fully visible, is stored as 0.
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);

          // Save the player state and current track of the playlist
          if (playlist != null) {
            // Stores the playback state name and the current index next to the scroll position.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean canWriteSettings() {
    boolean result = true;
    // Below API 23 write access needs no runtime check, so the result stays true.
    if (Build.VERSION.SDK_INT >= 23) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony; PHONE_TYPE_NONE means the device cannot take
    // calls.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void showRefreshProgress() {
    boolean startWhenReady;
    // If the refresh item exists, a ProgressBar replaces it now; otherwise refreshSpinning asks
    // onCreateOptionsMenu to start the spinner later.
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(new ProgressBar(this));
      startWhenReady = false;
    } else {
      // Start it once the menu item exists
      startWhenReady = true;
    }
    // Stays false once the spinner is visible, so the flag only means "start when the menu is
    // ready".
    refreshSpinning = startWhenReady;
  }

  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    refreshSpinning = false;
  }

  private void setRingtoneWithPermission(int permission, int ringtoneType) {
    // Store the values in case we have to ask for permission
    pendingPermissionRequest = permission;
    // The values are stored first because both the rationale dialog and the permission callback
    // read them back.
    pendingRingtoneType = ringtoneType;

    // With storage access already granted, the ringtone is set at once and the stored request is
    // cleared.
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      switch (permission) {
        case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_RINGTONE: {
          setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_NOTIFICATION: {
          setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SET_ALARM: {
          setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      // Reset these since we're done with them
      pendingPermissionRequest = -1;
      pendingRingtoneType = -1;
    } else {
      // When the platform asks for a rationale, a dialog explains it before the request; otherwise
      // the request is made directly, and the result comes to onRequestPermissionsResult.
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Display a dialog with rationale.
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    // The stored request code goes with the request, so onRequestPermissionsResult
                    // can pick the matching ringtone type.
                    ActivityCompat.requestPermissions(Audio410220.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
                    break;
                  }
                  default: {
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                    break;
                  }
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface unused) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
              }
            }
        );
      } else {
        // Request the permission.  Callback is onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permission);
      }
    }
  }

  private void setRingtone(int targetId, int ringtoneType) {
    // External storage must be mounted before any ringtone can be set.
    boolean mediaAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    if (mediaAvailable) {
      AudioItem item = null;
      if (playlist != null) {
        // An index outside the playlist leaves item null and shows the "could not get selected
        // item" toast.
        if (playlist.isValidIndex(targetId)) {
          item = playlist.get(targetId);
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
      if (item != null) {
        // Live streams cannot be set, and ringtones cannot be set on devices without telephony;
        // each case shows its own toast.
        if (item.source.isLive()) {
          Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          // SetRingtoneService receives the item, the playlist folder and the type; it reports
          // back through the broadcasts handled by SetRingtoneReceiver.
          final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
          ringtoneIntent.putExtra(
              "com.fenrevan.bestsongmomoland2018.SetRingtoneService.AUDIO_ITEM", item);
          ringtoneIntent.putExtra(
              "com.fenrevan.bestsongmomoland2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          ringtoneIntent.putExtra(
              "com.fenrevan.bestsongmomoland2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(ringtoneIntent);
        }
      } else {
        Toast.makeText(
            this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  private String getRingtoneTypeName(int ringtoneType) {
    int resourceId;
    // Only the three RingtoneManager types map to names; any other value throws
    // IllegalArgumentException.
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        resourceId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        resourceId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        resourceId = R.string.alarm_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return getString(resourceId);
  }

  // -------------------------------------------------------------------------------------------
  // UI methods

  private void setTrackTitle(String statusString) {
    // The text is stored even when the view is missing, so it can still be saved and restored.
    statusText = statusString;
    // Lazy lookup, because onStop and playTrack clear the cached view.
    if (trackTitleView == null) {
      trackTitleView = ((TextView) findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(statusString);
    }
  }

  private void setCurrentTimeText(String currentTimeString) {
    // Found lazily once and then reused by the blinker and the progress loop.
    if (currentTimeView == null) {
      currentTimeView = ((TextView) findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTimeString);
    }
  }

  private void setTotalTimeText(String totalTimeString) {
    if (totalTimeView == null) {
      totalTimeView = ((TextView) findViewById(R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTimeString);
    }
  }

  private void resetSeekBar() {
    // Looks up the bar when onStop has cleared it.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  void stopBlinking() {
    // Only stops when the time view exists; the view is then forced visible, so a stop during the
    // hidden half of a blink does not leave it hidden.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  // The track info has arrived, so the fetch is over.
  void updateTrackInfo() {
    trackInfoTask = null;
    trackInfoItem = null;
  }

  // A newly shown track info starts at the top.
  void resetTrackInfoDisplay() {
    trackInfoScrollY = 0;
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Only playback of this playlist counts; exactly one of the play and pause buttons is visible.
    boolean isPlayingNow = (isPlaying && isPlayingCurrentPlaylist());
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      // Show the play button when not playing
      if (!isPlayingNow) {
        playButton.setVisibility(View.VISIBLE);
      } else {
        playButton.setVisibility(View.GONE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      // Show the pause button when playing
      if (isPlayingNow) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // -------------------------------------------------------------------------------------------

  // Build the "listening to" text for a track
  private String buildNowPlayingText(AudioItem audioItem) {
    // Builds the title followed by any artist, album and year in parentheses, plus the URL for
    // shareable items; title "Song", artist "Band" and album "Live" give "Song (Band, Live)".
    String nowPlaying = "";
    if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
      nowPlaying = audioItem.title;
      String artist = audioItem.artist;
      String album = audioItem.album;
      String year = audioItem.year;
      boolean hasArtist = (artist != null && artist.length() > 0);
      boolean hasAlbum = (album != null && album.length() > 0);
      boolean hasYear = (year != null && year.length() > 0);
      // The parentheses are added only when at least one detail exists, and the details are joined
      // by ", ".
      if (hasArtist || hasAlbum || hasYear) {
        nowPlaying += " (";
        if (hasArtist) {
          nowPlaying += artist;
          if (hasAlbum) {
            nowPlaying += ", " + album;
          }
          if (hasYear) {
            nowPlaying += ", " + year;
          }
        } else if (hasAlbum) {
          nowPlaying += album;
          if (hasYear) {
            nowPlaying += ", " + year;
          }
        } else if (hasYear) {
          nowPlaying += year;
        }
        nowPlaying += ")";
      }
      // Shareable items get their URL after a space.
      if (audioItem.isShareable()) {
        if (nowPlaying.length() > 0) {
          nowPlaying += " ";
        }
        nowPlaying += audioItem.url;
      }
    } else if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0) {
      // Without a title the URL alone is used.
      nowPlaying = audioItem.url;
    }
    // The text is wrapped in the listening_to format string, including when it is empty.
    return getString(R.string.listening_to, nowPlaying);
  }

  void showTrackInfo(final AudioItem item, final TrackInfo info) {
    // The fetch is marked finished at once; the dialog work is posted, because callers may run off
    // the main thread.
    trackInfoTask = null;
    trackInfoItem = null;
    // Removes the progress dialog, fills the info fields and opens dialog 2, where onPrepareDialog
    // lays them out.
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Remove the progress dialog
          removeDialog(3);

          // The comparison is by reference against the shared empty instance, so only real info
          // adds the description and the server statistics.
          if (info != null && info != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a server description, the title becomes the item title, two line separators,
            // then the description.
            if (info.getDescription().length() > 0) {
              trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getDescription();
            } else {
              trackInfoTitle = item.title;
            }
            // A status of 0 reads as offline and any other value as online; the listener counts
            // and the bitrate follow, one per line.
            String shoutcastText =
                (info.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)) + lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners,
                        info.totalListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);

            trackInfoShoutcast = shoutcastText;
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are blanked, so their sections are hidden in the dialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          // Reset the saved scroll position
          trackInfoScrollY = 0;
          // Show the dialog
          showingTrackInfo = true;
          // The flag is set before showDialog, because onPrepareDialog fills the view only while
          // it is true.
          showDialog(2);

          isUrlChanged(item.url);
        }
      });
    }
  }

  private boolean isUrlChanged(String url) {
    // A null URL counts as unchanged.
    return url != null && !url.equals(lastRejectedUrl);
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about another playlist are ignored, so this screen does not show state for
      // tracks it does not list.
      if (!isPlayingCurrentPlaylist()) {
        // Someone else is playing
        return;
      }
      if ("com.fenrevan.bestsongmomoland2018.broadcast.STATE_CHANGED".equals(action)) {
        // Respond to player state changes
        String stateName = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.STATE");
        // The state extra holds a PlaybackState name; each state sets the title, buttons, blinking
        // and seek bar, and the list is redrawn afterwards.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getCurrentTitle());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          case Stopped: {
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            // On stop the title is blanked unless it already reads "no track".
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          case Playing: {
            updateFromService();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          }
          case Paused: {
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          }
          default: {
            break;
          }
        }

        // Update the RecyclerView adapter
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.fenrevan.bestsongmomoland2018.broadcast.POSITION_CHANGED".equals(action)) {
        // Respond to player position changes
        if (seekBar != null) {
          // Position updates move the bar and the time text, defaulting to 0 when the extra is
          // missing.
          int position = intent.getIntExtra(
              "com.fenrevan.bestsongmomoland2018.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          String currentTime = TimeFormatter.format(position);
          setCurrentTimeText(currentTime);
        }
      } else if ("com.fenrevan.bestsongmomoland2018.broadcast.NOW_PLAYING_TEXT_CHANGED"
          .equals(action)) {
        // The status text has changed (buffering, streaming...)
        String statusString = intent.getStringExtra(
            "com.fenrevan.bestsongmomoland2018.extra.NOW_PLAYING_TEXT");
        // Empty text becomes "no track"; while the service is stopped and the title is not "no
        // track", the new text is blanked.
        if (statusString == null || statusString.length() == 0) {
          statusString = getString(R.string.no_track);
        } else if (audioService != null &&
            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
          statusString = "";
        }

        // Update the status text
        setTrackTitle(statusString);

      } else if ("com.fenrevan.bestsongmomoland2018.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.fenrevan.bestsongmomoland2018.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra(
            "com.fenrevan.bestsongmomoland2018.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          // An error message replaces the title; a missing message leaves the title as it is.
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.fenrevan.bestsongmomoland2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do
      } else if ("com.fenrevan.bestsongmomoland2018.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to do
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Adopts a playlist that the manager finished loading or expanding, keeping the saved modes
      // and the service's current track.
      if ("com.fenrevan.bestsongmomoland2018.Audio410220.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Compared against the playlist before it is replaced; a missing service makes it false,
        // and a service without a playlist leaves it true.
        boolean isCurrentPlaylist = true;
        if (audioService == null ||
            (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
          isCurrentPlaylist = false;
        }
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        // The loaded playlist arrives through the manager's static slot, and the modes saved in
        // preferences override the ones stored in it.
        Playlist loadedPlaylist = Audio410220_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Updates the service's copy first, so refreshPlaylistView sees the restored current
          // track and can start any pending play request.
          updateServicePlaylist(playlist);
          refreshPlaylistView();

          // Update the shuffle and repeat indicator icons in the UI
          updateModeIndicators();

          // Make sure that changes are saved.
          savePlaylist();

          // The service takes the new playlist only if it was playing this screen's playlist
          // before the load.
          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateFromService();
          if (audioService != null && isPlayingCurrentPlaylist() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.fenrevan.bestsongmomoland2018.Audio410220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // If no saved playlist could be loaded, it is rebuilt from the resources by expanding.
        expandPlaylist();
      } else if ("com.fenrevan.bestsongmomoland2018.Audio410220.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean isCurrentPlaylist = true;
        if (audioService == null ||
            (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
          isCurrentPlaylist = false;
        }
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        // Same adoption steps as for a loaded playlist, except savePlaylist, because the manager
        // was asked to save after expanding.
        Playlist expandedPlaylist = Audio410220_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateServicePlaylist(playlist);
          refreshPlaylistView();

          // Update the shuffle and repeat indicator icons in the UI
          updateModeIndicators();

          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // The spinner stops even when no expanded playlist was returned.
        hideRefreshProgress();
      } else if ("com.fenrevan.bestsongmomoland2018.Audio410220.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        // Nothing to do
      } else if ("com.fenrevan.bestsongmomoland2018.Audio410220.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String statusString = intent.getStringExtra(
            "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // Only an expansion error stops the spinner; loading and saving errors leave the screen
          // as it is.
          LoadStatus loadStatus = LoadStatus.valueOf(statusString);
          switch (loadStatus) {
            case ERROR_EXPANDING: {
              hideRefreshProgress();
              break;
            }
            case ERROR_SAVING:
            case ERROR_LOADING:
            default: {
              break;
            }
          }
        }
      }
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        // Created once with empty text and reused, so repeated toggles update one toast instead of
        // stacking several.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // Check the current shuffle mode
    MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
    if (subMenuItem != null) {
      SubMenu shuffleMenu = subMenuItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        // SEQUENTIAL checks the "off" item, and any other mode checks "on".
        int shuffleModeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        MenuItem shuffleModeItem = shuffleMenu.findItem(shuffleModeId);
        if (shuffleModeItem != null) {
          shuffleModeItem.setChecked(true);
        }
      }
    }

    // Check the current repeat mode
    subMenuItem = menu.findItem(R.id.repeat_mode);
    if (subMenuItem != null) {
      SubMenu repeatMenu = subMenuItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        // OFF is the default check, and any mode other than ONE_TRACK or ALL_TRACKS leaves it
        // selected.
        int repeatModeId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK: {
            repeatModeId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            repeatModeId = R.id.repeat_mode_all;
            break;
          }
          default: {
            break;
          }
        }
        MenuItem repeatModeItem = repeatMenu.findItem(repeatModeId);
        if (repeatModeItem != null) {
          repeatModeItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handle options menu items.
   * @param item The item selected from the menu.
   * @return true if the item was handled.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean handled = false;
    switch (item.getItemId()) {
      // This item only shows the "no current track" toast.
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.refresh: {
        // Start the playlist refresh
        savePlaylistState();
        // A manual refresh saves the list position, then rebuilds the playlist by expanding it.
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.share: {
        String nowPlaying = "";

        // Shares the service's title (unless it is "no track") plus the item URL when shareable;
        // without a track, the text is built from the playlist's current item.
        if (audioService != null && audioService.hasTrack()) {
          // Share what's playing if there's a track
          String title = audioService.getCurrentTitle();
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, title);
          }
          AudioItem nowPlayingItem = audioService.getCurrentItem();
          if (nowPlayingItem != null && nowPlayingItem.isShareable()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += nowPlayingItem.url;
          }
        } else if (playlist != null &&
            playlist.getCurrentIndex() != -1) {
          // Used when the service has no track, provided the playlist has a current index.
          AudioItem currentItem = playlist.getCurrent();
          nowPlaying = buildNowPlayingText(currentItem);
        }
        // An empty result falls back to the listening_to text with the theme's display text.
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to, ColorHelper.getDisplayText(this, themeColor));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(sendIntent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      // Stop is reported as handled even without a service.
      case R.id.stop: {
        if (audioService != null) {
          Intent stopIntent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      }
      default:
        break;
    }

    // Items not handled above, including the shuffle entries, are passed to the parent, whose
    // result becomes the return value.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        handled = true;
      }
    }

    return handled;
  }
}
