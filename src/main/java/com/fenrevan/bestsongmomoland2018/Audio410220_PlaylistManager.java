/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a LoadStatus both in a
 * field and in private SharedPreferences, so other components can query progress through the
 * static helpers without a reference to the service. A static current playlist links the actions:
 * a successful load sets it, an expand reads and replaces it, and a save writes it to a file.
 * Cancel requests are caught in onStartCommand on the main thread, which flags the running loader
 * or expander so the worker can stop and report a cancellation.
 */
package com.fenrevan.bestsongmomoland2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio410220_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.fenrevan.bestsongmomoland2018.Audio410220.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.fenrevan.bestsongmomoland2018.Audio410220.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.fenrevan.bestsongmomoland2018.Audio410220.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.fenrevan.bestsongmomoland2018.Audio410220.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.fenrevan.bestsongmomoland2018.Audio410220.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenrevan.bestsongmomoland2018.Audio410220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenrevan.bestsongmomoland2018.Audio410220.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.fenrevan.bestsongmomoland2018.Audio410220.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.fenrevan.bestsongmomoland2018.Audio410220.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Preference file that holds the last status under STATUS_KEY; it persists after the service
     * stops, so readers see the last recorded status.
     */
    private static final String PREFERENCES_NAME = "com.fenrevan.bestsongmomoland2018.Audio410220.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
     * hence volatile; savePlaylist also replaces it with a loader wrapping the playlist being
     * saved.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a cancel request and not cleared anywhere here, so once set, every later load or
     * expand on this instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirror of the stored status; broadcastError and the not-loaded broadcast read it, so it must
     * be set before they are sent.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Shared across service instances and with callers through the static accessors; it is
     * replaced before the loaded or expanded broadcast goes out, so receivers that call
     * getCurrentPlaylist see the new playlist.
     */
    private static Playlist currentPlaylist;

    public Audio410220_PlaylistManager() {
        super("Audio410220_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started from this
     * intent is never reported STALE; only intents without the extra get the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio410220_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist or null, having recorded the reason in the status; the clock is
     * read before the load so load time does not add to the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        LoadStatus errorStatus;
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled load is reported by the caller as CANCELLED_LOADING.
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    return null;
                }
                // Example with a one-day limit of 86,400,000 ms: a file stamped two days earlier
                // has age 172,800,000 and is STALE; a timestamp later than now gives a negative
                // age, also STALE.
                long age = currentTimeMillis - this.loader.timestamp;
                if (maxAgeMillis > 0
                        && (age < 0 || age > maxAgeMillis)) {
                    setStatus(LoadStatus.STALE);
                    return null;
                }
                playlist = this.loader.createPlaylist(this);
                setStatus(LoadStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent decides what to
                // broadcast, so it is notified even if a cancel arriving afterwards makes the
                // request report CANCELLED_LOADING.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = LoadStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = LoadStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the status stored by this or an earlier service instance, or UNKNOWN when nothing was
     * stored; a stored string that matches no LoadStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains(STATUS_KEY)) {
            return LoadStatus.UNKNOWN;
        }
        return LoadStatus.valueOf(sharedPreferences.getString(STATUS_KEY, LoadStatus.UNKNOWN.name()));
    }

    /**
     * Returns the preference file name with a trailing dot appended, not the exact name passed to
     * getSharedPreferences.
     */
    public static String getPreferencesName() {
        return PREFERENCES_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends at ERROR_SAVING with an error broadcast;
     * otherwise the status goes SAVING, then SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        // Putting the saver in the loader field lets a cancel in onStartCommand reach it, while
        // onDestroy leaves it alone because the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously on the worker thread, so the new status is visible to readStatus
     * before any broadcast that follows it.
     */
    private void setStatus(LoadStatus loadStatus) {
        this.status = loadStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, loadStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast always carries the current status name; filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, so during an expand both isLoading and isSaving return
     * true.
     */
    static boolean isSaving(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every action path may broadcast through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when it exists, is loading or saving, and the
        // recorded status is not SAVING, so a save in progress is left to finish.
        if (!(this.status == LoadStatus.SAVING
                || this.loader == null
                || !(this.loader.isLoading() || this.loader.isSaving()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled only while it is started or running.
        if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a request without a
                // filename moves from LOADING straight to ERROR_LOADING.
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the max age defaults to one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation wins over a result: even a loaded playlist is dropped and reported
                // as CANCELLED_LOADING if the flag, the loader or the expander shows a cancel.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
                    this.broadcaster.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.playlistId;
                    // Each resource id defaults to 0 when absent; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, and nothing here
                    // catches it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename blocks saving; a null filename with the flag set
                    // still reaches savePlaylist, which then records ERROR_SAVING after the
                    // expanded broadcast.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (this.cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander goes into the field before expanding so a cancel can
                            // reach it mid-run; title, subtitle, description and author are copied
                            // from the current playlist first.
                            this.expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.folder);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.expander;
                                expander.title = playlist.title;
                                expander.subtitle = playlist.subtitle;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        }
                    }
                    // A cancelled expander overrides everything; otherwise a built playlist means
                    // success and anything else means ERROR_EXPANDING.
                    if (this.expander == null
                            || !this.expander.isCancelled()) {
                        if (expanded != null) {
                            // The order is status, AudioService, current playlist, broadcast, then
                            // the optional save, so the status goes EXPANDED, then SAVING and
                            // SAVED or ERROR_SAVING.
                            setStatus(LoadStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
                            this.broadcaster.sendBroadcast(expandedIntent);
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                            return;
                        }
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached when no playlist is current, such as when no load has succeeded and
                // setCurrentPlaylist was not called.
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // savePlaylist writes whatever playlist is current at this moment and stores
                // SAVING again unless its inputs are invalid.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent is delivered, before the intent waits in the
        // worker queue, so a cancel can reach a load or expand that is already running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf ends the service, and super.onStartCommand still queues this cancel intent,
            // which onHandleIntent ignores.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
