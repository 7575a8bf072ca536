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

/**
 * Background service that loads, expands and saves the current Playlist and reports the
 * results with local broadcasts. The last status is also kept in SharedPreferences so that
 * other components can query it.
 */
public class Audio410216_PlaylistManager extends IntentService
{
	/**
	 * Prefix for action and broadcast names. The extras use a different prefix.
	 */
	private static final String PREFIX_NAME = "com.fenrevan.bestsongmomoland2018.Audio410216.PlaylistManager.";

	/**
	 * Name of the SharedPreferences file holding the last status.
	 */
	private static final String PREFS_NAME = "com.fenrevan.bestsongmomoland2018.Audio410216.PlaylistManager";

	/**
	 * Key of the status in the SharedPreferences.
	 */
	private static final String STATUS_NAME = "STATUS";

	/**
	 * Receivers build their intent filters from this, since the action and broadcast constants are
	 * private.
	 */
	public static String getPrefix()
	{
		return PREFIX_NAME;
	}
	
	/**
	 * Creates a new PlaylistManager ready to process intents.
	 */
	public Audio410216_PlaylistManager()
	{
		// IntentService handles intents one at a time, in arrival order, on a single worker
		// thread.
		super("Audio410216_PlaylistManager");
	}
	
	/**
	 * Action that loads a Playlist from the file named in EXTRA_FILENAME.
	 */
	private static final String ACTION_LOAD = PREFIX_NAME + "action.LOAD";
	
	/**
	 * Action that cancels a running load or expansion.
	 */
	private static final String ACTION_CANCEL = PREFIX_NAME + "action.CANCEL";
	
	/**
	 * Action that expands the current Playlist with the items from the given string-array resources.
	 */
	private static final String ACTION_EXPAND = PREFIX_NAME + "action.EXPAND";
	
	/**
	 * Action that saves the current Playlist to the file named in EXTRA_FILENAME.
	 */
	private static final String ACTION_SAVE = PREFIX_NAME + "action.SAVE";
	
	/**
	 * Broadcast sent when an action fails or is cancelled.
	 */
	private static final String BROADCAST_ERROR = PREFIX_NAME + "broadcast.ERROR";

	/**
	 * Broadcast sent when a Playlist is loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX_NAME + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast sent when a Playlist is not loaded.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX_NAME + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast sent when a Playlist is expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX_NAME + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast sent when a Playlist is saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX_NAME + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Name of the Playlist file. If missing or empty, loading and saving fail.
	 */
	private static final String EXTRA_FILENAME = "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.FILENAME";

	/**
	 * Maximum age of a loaded Playlist file in milliseconds; older files count as stale. Zero or less means no limit.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Resource ID of the string-array with the media files.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Resource ID of the string-array with the media titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Resource ID of the string-array with the media descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Resource ID of the string-array with the media track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Whether to save the Playlist to EXTRA_FILENAME after expanding it.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Status name attached to a broadcast.
	 */
	private static final String EXTRA_STATUS = "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.STATUS";

	/**
	 * Playlist ID attached to a broadcast.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.fenrevan.bestsongmomoland2018.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Creates an intent that loads the named Playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// An age of 0 disables the staleness check. Without this extra, onHandleIntent defaults to
		// one day.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio410216_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Loads are cancelled on destroy, but a save in progress is left to run.
		if (status != LoadStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isStarted()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			// What task must be performed?
			String action = intent.getAction();

			// Load a Playlist
			if (ACTION_LOAD.equals(action))
			{
				setStatus(LoadStatus.LOADING);
				
				// Get the name of the Playlist file; without it, fail
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A missing or empty name fails before any loader is created. When the name was
				// null, the error broadcast carries no filename.
				if (filename == null || "".equals(filename))
				{
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Does the Playlist exist, and can we load it?
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Any of the three cancel sources wins even if a playlist was returned, and
				// currentPlaylist is then not replaced.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					if (playlist != null)
					{
						// Tell the UI that a Playlist has been loaded
						Intent doneIntent = new Intent();
						doneIntent.setAction(Audio410216_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = playlist;
						
						doneIntent.putExtra(EXTRA_FILENAME, filename);
						doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcaster.sendBroadcast(doneIntent);
					}
					else
					{
						// Tell the UI that no Playlist was loaded, and why
						Intent doneIntent = new Intent();
						doneIntent.setAction(Audio410216_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						doneIntent.putExtra(EXTRA_STATUS, status.name());
						doneIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(doneIntent);
					}
					
					// Done
					return;
				}
			}
			// Expand the current playlist
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(LoadStatus.EXPANDING);
				
				// Keep a reference in case the current Playlist is replaced while this task works on it
				final Playlist expandedPlaylist = currentPlaylist;
				if (expandedPlaylist == null)
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String existingPlaylistId = expandedPlaylist.playlistId;

				Playlist nextPlaylist = null;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check. savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Were we asked to quit before the task got started?
				if (cancelled)
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylist.playlistId);
					return;
				}
				else
				{
					// Do we have the resources required for expanding the Playlist?
					Resources resources = getResources();
					if (resources != null)
					{
						playlistExpander = new Playlist.PlaylistExpander(expandedPlaylist.playlistId, expandedPlaylist.folder);
						if (playlistExpander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Carry the Playlist's properties over to the expanded one
							Playlist.PlaylistExpander expander = playlistExpander;
							expander.description = expandedPlaylist.description;
							expander.source = expandedPlaylist.source;
							expander.author = expandedPlaylist.author;
							expander.category = expandedPlaylist.category;
							nextPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Was the expansion cancelled while it ran?
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingPlaylistId);
					return;
				}

				if (nextPlaylist != null)
				{
					setStatus(LoadStatus.EXPANDED);
					
					// AudioService receives the expanded playlist, before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(nextPlaylist);
					
					// Tell the UI that the Playlist has been expanded
					Intent doneIntent = new Intent();
					doneIntent.setAction(Audio410216_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = nextPlaylist;
					
					doneIntent.putExtra(EXTRA_PLAYLIST_ID, nextPlaylist.playlistId);
					broadcaster.sendBroadcast(doneIntent);
					
					// Save if auto-save was asked for
					if (saveAfterExpanding)
					{
						// Runs on the same worker thread, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(nextPlaylist, filename);
					}
				}
				else
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, existingPlaylistId);
				}
			}
			// Save the current playlist
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(LoadStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null current playlist or an empty name ends in ERROR_SAVING plus an error
				// broadcast.
				savePlaylist(currentPlaylist, filename);
				
				// Done
				return;
			}
		}
	}

	/**
	 * Handles ACTION_CANCEL right away, before queued intents are processed, and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// This runs on the main thread, so it reaches work already running on the worker
				// thread. The flag is never reset, so loads and expansions handled later by this
				// instance report cancellation.
				cancelled = true;

				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				// Stop further intents
				stopSelf();
			}
		}

		// The cancel intent is still queued, but onHandleIntent matches no action for it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before loading, so the load duration is not counted in the
				// age. A timestamp 25 hours old gives an age of 90000000, which exceeds the
				// 86400000 default and is STALE. A future timestamp gives a negative age and is
				// stale too.
				final long nowMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				// A cancelled load is reported by the caller as CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed())
				{
					setStatus(LoadStatus.ERROR_LOADING);
					return null;
				}

				long age = nowMillisecs - playlistLoader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					setStatus(LoadStatus.STALE);
					return null;
				}

				playlist = playlistLoader.createPlaylist(this);
				setStatus(LoadStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		
		// Reached only after an exception, so the result here is always null.
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(LoadStatus.SAVING);
			
			// This replaces playlistLoader, so a cancel from onStartCommand now targets the save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			try
			{
				// Write the Playlist's metadata and Items to file
				playlistLoader.save(this, filename);
				setStatus(LoadStatus.SAVED);

				// Tell the UI that the Playlist has been saved
				Intent doneIntent = new Intent();
				doneIntent.setAction(Audio410216_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				doneIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(doneIntent);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Either there was nothing to save or saving failed
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String existingPlaylistId)
	{
		Intent doneIntent = new Intent();
		doneIntent.setAction(BROADCAST_ERROR);
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is sent, so setStatus must run before this call.
		doneIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			doneIntent.putExtra(EXTRA_FILENAME, filename);
		if (existingPlaylistId != null)
			doneIntent.putExtra(EXTRA_PLAYLIST_ID, existingPlaylistId);
		broadcaster.sendBroadcast(doneIntent);
	}

	/**
	 * currentPlaylist is static, so it outlives each service instance and is shared with all
	 * callers.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * @return whether the last stored status is LOADING or EXPANDING
	 */
	static boolean isLoading(ContextWrapper appWrapper)
	{
		// Use SharedPreferences to communicate over Threads
		LoadStatus status = getStatus(appWrapper);
		
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}
	
	/**
	 * @return whether the last stored status is SAVING or EXPANDING
	 */
	static boolean isSaving(ContextWrapper appWrapper)
	{
		// Use SharedPreferences to communicate over Threads
		LoadStatus status = getStatus(appWrapper);
		
		// EXPANDING counts as both loading and saving.
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}
	
	/**
	 * @return whether the last stored status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper appWrapper)
	{
		// Use SharedPreferences to communicate over Threads
		LoadStatus status = getStatus(appWrapper);
		
		return status == LoadStatus.EXPANDING;
	}

	/**
	 * Reads the last stored status, or UNKNOWN if none was stored.
	 */
	static LoadStatus getStatus(ContextWrapper appWrapper)
	{
		SharedPreferences prefs = appWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// valueOf throws if the stored name matches no LoadStatus constant.
		return prefs != null && prefs.contains(STATUS_NAME)
				? LoadStatus.valueOf(prefs.getString(STATUS_NAME, LoadStatus.UNKNOWN.name())) : LoadStatus.UNKNOWN;
	}

	private void setStatus(LoadStatus newStatus)
	{
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(STATUS_NAME, newStatus.name());
				// commit writes synchronously, so the status is stored before the next step runs.
				prefsEditor.commit();
			}
		}
	}

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
}
