/*
 * Keeps one in-memory audio cache map (AudioCacheMap) for the current map file, starts downloads
 * into it and relays worker results to the app as local broadcasts. Separate services do the
 * downloading, saving, loading and per-file updating; four inner receivers take their broadcasts
 * and update the map, the set of queued urls, the download counter and the foreground
 * notification. Maps are shared through the static cacheMaps registry keyed by file name:
 * startSaver registers a map before it starts the saver, and setCurrentFile registers a
 * placeholder map before it starts a load. Status changes stamp lastChangeTime, a confirmed save
 * sets lastSaveTime, and comparing the two decides whether saveIfChanged starts another save. The
 * foreground notification starts with each download and is removed once activeDownloads falls back
 * to zero.
 */
package com.fenrevan.bestsongmomoland2018;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	// ---- static -------------------------------------------------------------------------------------------------------------------------------------------------------------

	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A null or empty name is ignored. A null map removes the entry, so putCacheMap("a", null)
	 * after putCacheMap("a", m) makes getCacheMap("a") return null again.
	 */
	public static void putCacheMap(@Nullable String audioCacheMapFileName, @Nullable AudioCacheMap cache) {
		if (audioCacheMapFileName == null || audioCacheMapFileName.length() <= 0) return;
		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
		if (cache != null) {
			cacheMaps.put(audioCacheMapFileName, cache);
		} else {
			cacheMaps.remove(audioCacheMapFileName);
		}
	}

	@Nullable
	public static AudioCacheMap getCacheMap(@Nullable String audioCacheMapFileName) {
		// Returns null for an empty name and before any map has been registered.
		if (audioCacheMapFileName == null || audioCacheMapFileName.length() <= 0) return null;
		return cacheMaps != null ? cacheMaps.get(audioCacheMapFileName) : null;
	}

	/**
	 * Remembers that the given cache map file does not exist, so it is not loaded for merging again.
	 */
	private static void markNotFound(Context context, String cacheMapFileName) {
		if (cacheMapFileName == null || cacheMapFileName.length() <= 0) return;
		// The key is "notfound_" plus the file name, in the same preferences file that
		// loadIfNeeded reads, so both places must build the key the same way. apply() writes in
		// the background.
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putBoolean("notfound_" + cacheMapFileName, true);
				prefsEditor.apply();
			}
		}
	}

	/**
	 * Returns the text after the last '/', or after the last '\\' only when there is no '/'. A
	 * null path gives "". For example, "/x/y/song.mp3" gives "song.mp3", "a\\b.mp3" gives "b.mp3",
	 * and "song" is returned unchanged.
	 */
	private static String baseName(@Nullable String path) {
		if (path == null) return "";
		final int slash = path.lastIndexOf('/');
		final int separator = slash >= 0 ? slash : path.lastIndexOf('\\');
		if (separator >= 0) {
			path = path.substring(separator + 1);
		}
		return path;
	}

	// ---- fields -------------------------------------------------------------------------------------------------------------------------------------------------------------

	LocalBroadcastManager broadcastManager;
	/**
	 * Name of the map file whose map is held in cache. It is empty until the first switchFile.
	 * Each download intent is stamped with it, so results can be matched to the map they belong
	 * to.
	 */
	private String currentFile = "";
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Set by broadcastingListener and by the loader receiver. It is compared with lastSaveTime in
	 * hasUnsavedChanges.
	 */
	private long lastChangeTime;
	/**
	 * Copied from savingTime only when SAVED arrives for savingFile, so a save that is cancelled
	 * or fails leaves the changes counted as unsaved.
	 */
	private long lastSaveTime;
	private long savingTime;
	/**
	 * File whose save is running. startSaver refuses a second save under the same name until a
	 * saver result clears this field; onCreate and onDestroy reset it to "".
	 */
	private String savingFile;
	/**
	 * A file whose load waits for the running save. It is loaded when any saver result for
	 * savingFile arrives, and it is cleared once its load is started.
	 */
	private String pendingFile = "";
	/**
	 * File whose load is in flight. startLoading drops a repeat request for it, and loader results
	 * compare against it to decide whether to report a cancel or an error.
	 */
	private String loadingFile;
	/**
	 * Urls with a download started or reported as downloading. The receivers reset it to null
	 * rather than keeping an empty set, so every reader checks for null first.
	 */
	private Set<String> queuedUrls;
	/**
	 * Number of downloads started by download(). Results for queued items decrement it, it is
	 * clamped at zero, and reaching zero triggers saveIfChanged and stopForeground.
	 */
	private int activeDownloads;

	// ---- locals -------------------------------------------------------------------------------------------------------------------------------------------------------

	private AudioCacheApi.StatusListener externalListener;
	/**
	 * Receives deletion reports from the map and turns success into a DELETED broadcast and
	 * failure into an ERROR broadcast carrying a message. Every map that becomes current is given
	 * this listener.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onFileDeleted(@NonNull String itemId, @NonNull String path, boolean success) {
			if (success) broadcastDeleted(itemId, path);
			else broadcastErrorMessage(itemId, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * The first map is built when the service object is constructed. It is replaced by
	 * setCurrentFile, by mergeAndDelete and by onCreate when it is EMPTY, and it is null after
	 * onDestroy, which the public accessors check.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);
	/**
	 * Each status change first stamps lastChangeTime, which makes hasUnsavedChanges true. It then
	 * broadcasts STATUS_CHANGE and forwards the change to externalListener when one is set.
	 */
	private AudioCacheApi.StatusListener broadcastingListener = new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged(String itemKey, CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();
			AudioCacheService.this.broadcastStatusChange(itemKey, state);
			if (externalListener != null) {
				externalListener.onStatusChanged(itemKey, state);
			}
		}
	};

	// ---- methods ------------------------------------------------------------------------------------------------------------------------------------------------------------

	void broadcastError() {
		// Generic error with an empty FILE extra and no message. It is sent for loader and saver
		// failures and for download errors that come without text.
		final Intent intent = new Intent();
		intent.setAction("com.fenrevan.bestsongmomoland2018.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenrevan.bestsongmomoland2018.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Starts the loader unless the same name is already loading. loadingFile is set before
	 * startService, so calling startLoading("a") twice starts one loader until a result for "a"
	 * clears the field. pendingFile is cleared when it names this file.
	 */
	void startLoading(@Nullable String audioCacheMapFileName) {
		if (audioCacheMapFileName == null || audioCacheMapFileName.length() <= 0) return;
		if (audioCacheMapFileName.equals(loadingFile)) return;

		final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		intent.putExtra("com.fenrevan.bestsongmomoland2018.extra.FILENAME", audioCacheMapFileName);
		loadingFile = audioCacheMapFileName;
		startService(intent);
		if (audioCacheMapFileName.equals(pendingFile)) pendingFile = "";
	}

	/**
	 * Saves the current map under currentFile only when a change followed the last confirmed save;
	 * startSaver ignores an empty currentFile.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFile, cache);
		}
	}

	public void setItemProgress(String url, int progress) {
		if (cache != null) cache.setProgress(url, progress);
	}

	public void setItemState(String url, CacheItem.CacheState state) {
		if (cache != null) cache.setState(url, state);
	}

	public void setItemFlag(String url, boolean flag) {
		if (cache != null) cache.setFlag(url, flag);
	}

	/**
	 * Returns true when the url is already queued, when its cached file still exists on disk, or
	 * when a download was started. Returns false when there is no map, the url is empty, or there
	 * is no network. With overwrite set, the cache check is skipped and the file is downloaded
	 * again.
	 */
	public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isQueued(url)) return true;
		if (cache == null) return false;
		if (url == null || url.length() <= 0) return false;
		// hasCachedFile alone is not enough, because the file may be gone from disk. In that case
		// the code falls through to a fresh download.
		if (!overwrite && cache.hasCachedFile(url)) {
			final String path = cache.getCachedPath(url);
			final File f = new File(path);
			if (f.exists()) {
				cache.setState(url, CacheItem.CacheState.READY);
				Intent broadcast = new Intent();
				broadcast.setAction("com.fenrevan.bestsongmomoland2018.AudioCache.broadcast.ALREADY_IN_CACHE");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.fenrevan.bestsongmomoland2018.extra.FROM_URI", url);
				broadcast.putExtra("com.fenrevan.bestsongmomoland2018.extra.TO_PATH", path);
				broadcastManager.sendBroadcast(broadcast);
				return true;
			}
		}
		// Network is checked only after the cache lookup, so items already on disk still resolve
		// offline.
		if (!NetworkUtils.isConnected()) return false;
		// The QUEUED change goes through broadcastingListener, so it stamps lastChangeTime and
		// reaches listeners before the downloader starts.
		cache.setState(url, CacheItem.CacheState.QUEUED);
		//noinspection ResultOfMethodCallIgnored
		new File(cache.getCacheDirectory()).mkdirs();
		final String fileName = cache.buildPath(url);
		cache.setPath(url, fileName);
		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.fenrevan.bestsongmomoland2018.extra.FROM_URI", url);
		downloadIntent.putExtra("com.fenrevan.bestsongmomoland2018.extra.TO_PATH", cache.getCachedPath(url));
		downloadIntent.putExtra("com.fenrevan.bestsongmomoland2018.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.fenrevan.bestsongmomoland2018.extra.AUTOPLAY", autoplay);
		// Tags the download with the current map file. FileDownloaderReceiver compares this tag
		// with currentFile to choose between updating the in-memory map and handing the result to
		// AudioCacheUpdater.
		downloadIntent.putExtra("com.fenrevan.bestsongmomoland2018.extra.AUDIO_CACHE_FILENAME", currentFile);
		downloadIntent.putExtra("com.fenrevan.bestsongmomoland2018.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
			downloadIntent.putExtra("com.fenrevan.bestsongmomoland2018.extra.AUTOPLAY_INTENT", autoplayIntent);
		downloadIntent.putExtra("com.fenrevan.bestsongmomoland2018.extra.OVERWRITE", overwrite);
		ArrayList<String> unacceptables = new ArrayList<>();
		unacceptables.add("text/html");
		downloadIntent.putStringArrayListExtra("com.fenrevan.bestsongmomoland2018.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
		Notification notification = getNotificationBuilder().setContentText("").build();
		// Each increment here is undone by one DOWNLOADED, CANCELLED or ERROR result for a queued
		// or current-file item, or by an updater result. The notification is removed only at zero.
		++activeDownloads;
		// Every download uses the same notification id, so there is one notification that PROGRESS
		// broadcasts update.
		startForeground(R.id.audio_download_notification, notification);
		startService(downloadIntent);
		// From here on, further download calls for this url return true at once through isQueued.
		addQueued(url);
		return true;
	}

	public boolean startDownload(String url) {
		return download(url, false, false, null);
	}

	/**
	 * Acts only on QUEUED or DOWNLOADING items and just asks FileDownloader to cancel. The state
	 * change and the counter decrement happen when its CANCELLED broadcast arrives.
	 */
	public void cancelDownload(String url) {
		if (cache == null) return;
		if (url == null || url.length() <= 0) return;
		CacheItem.CacheState state = cache.getState(url);
		if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING)
			return;
		final Intent intent = new Intent("com.fenrevan.bestsongmomoland2018.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		intent.putExtra("com.fenrevan.bestsongmomoland2018.extra.FROM_URI", url);
		intent.putExtra("com.fenrevan.bestsongmomoland2018.extra.TIMESTAMP", System.currentTimeMillis());
		intent.putExtra("com.fenrevan.bestsongmomoland2018.extra.AUDIO_CACHE_FILENAME", currentFile);
		startService(intent);
	}

	void broadcastDeleted(String itemId, String path) {
		Intent intent = new Intent();
		intent.setAction("com.fenrevan.bestsongmomoland2018.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenrevan.bestsongmomoland2018.extra.FROM_URI", itemId);
		intent.putExtra("com.fenrevan.bestsongmomoland2018.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String itemId, String message) {
		Intent intent = new Intent();
		intent.setAction("com.fenrevan.bestsongmomoland2018.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenrevan.bestsongmomoland2018.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.fenrevan.bestsongmomoland2018.extra.FILE", itemId);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String itemId, String path) {
		Intent intent = new Intent();
		intent.setAction("com.fenrevan.bestsongmomoland2018.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenrevan.bestsongmomoland2018.extra.FROM_URI", itemId);
		intent.putExtra("com.fenrevan.bestsongmomoland2018.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Makes the map registered under fileName the current one. With no registered map, a fresh empty
	 * map is registered and a load is started; the LOADED broadcast for this file calls back here
	 * with setExternally true.
	 */
	private void setCurrentFile(String fileName, boolean setExternally) {
		AudioCacheMap savedCache = getCacheMap(fileName);
		if (savedCache == null) {
			// On the initial switch the map built before any file was chosen is kept
			if (!setExternally || cache == null) cache = new AudioCacheMap(deleteListener);
			cache.statusListener = broadcastingListener;
			putCacheMap(fileName, cache);
			startLoading(fileName);
		} else {
			// A registered map gets this service's listeners. On the LOADED callback, if the
			// registry holds a map other than the one in use, the map in use is merged into it, so
			// items queued while loading are carried over.
			savedCache.deleteListener = deleteListener;
			savedCache.statusListener = broadcastingListener;
			if (setExternally && cache != null && savedCache != cache) {
				savedCache.mergeFrom(cache);
			}
			cache = savedCache;
		}
		// currentFile is switched only after cache holds the map for that file.
		currentFile = fileName;
	}

	void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.fenrevan.bestsongmomoland2018.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenrevan.bestsongmomoland2018.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Equal timestamps count as saved. lastSaveTime is the time the confirmed save started, so a
	 * change made while it ran is saved again.
	 */
	private boolean hasUnsavedChanges() {
		// Example: a save starts at 900, a change comes at 950, then SAVED arrives. lastSaveTime
		// becomes 900, 950 > 900, so the next saveIfChanged saves again.
		return lastChangeTime > lastSaveTime;
	}

	void broadcastStatusChange(final String itemId, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.fenrevan.bestsongmomoland2018.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenrevan.bestsongmomoland2018.extra.STATUS", status.name());
		intent.putExtra("com.fenrevan.bestsongmomoland2018.extra.FILE", itemId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Runs when a merge-mode load has registered another file's map. The current map is merged
	 * into it, that map becomes current and is registered under currentFile, the other file is
	 * deleted from disk and marked not found, and its registry entry is removed. Returns false for
	 * an empty name, the current name, or a file with no registered map. Example: with current
	 * "main", loading "old" leaves one map stored as "main" and no "old" file.
	 */
	private boolean mergeAndDelete(@Nullable String cacheMapFileName) {
		if (cacheMapFileName != null && cacheMapFileName.length() > 0 && !cacheMapFileName.equals(this.currentFile)) {
			AudioCacheMap otherCache = getCacheMap(cacheMapFileName);
			if (otherCache != null) {
				otherCache.deleteListener = deleteListener;
				otherCache.statusListener = broadcastingListener;
				if (otherCache != cache && cache != null) {
					otherCache.mergeFrom(cache);
				}
				cache = otherCache;
				putCacheMap(currentFile, cache);
				final File otherFile = getFileStreamPath(cacheMapFileName);
				final String otherFileName = otherFile.getAbsolutePath();
				if (otherFile.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleteResult(boolean deleted) {
						}
					}).execute(otherFileName);
				}
				// Marking the file stops loadIfNeeded from requesting it again, even if the
				// background delete has not finished.
				markNotFound(this, cacheMapFileName);
				putCacheMap(cacheMapFileName, null);
				return true;
			}
		}
		return false;
	}

	/**
	 * An empty name is ignored, as is a repeat save of the file in savingFile. A save of a
	 * different file may start while one runs; it replaces savingFile, so a result for the earlier
	 * file no longer matches. savingTime records the start time, which later becomes lastSaveTime.
	 */
	private void startSaver(String audioCacheMapFileName, AudioCacheMap cacheMap) {
		if (audioCacheMapFileName == null || audioCacheMapFileName.length() <= 0) return;
		if (cacheMap != null && !audioCacheMapFileName.equals(this.savingFile)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			putCacheMap(audioCacheMapFileName, cacheMap);
			intent.putExtra("com.fenrevan.bestsongmomoland2018.extra.FILENAME", audioCacheMapFileName);
			savingFile = audioCacheMapFileName;
			savingTime = System.currentTimeMillis();
			// startForegroundService lets the saver be started while the app is in the background
			// on newer Android versions.
			ContextCompat.startForegroundService(AudioCacheService.this, intent);
		}
	}

	/**
	 * Built once on the "audio_cache" channel that onCreate creates. download() resets the text to
	 * empty, and PROGRESS sets the item name and the bar. Ongoing and only-alert-once keep updates
	 * silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory("service")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Starts saving the current cache map under the given file name.
	 *
	 * @param cacheMapFileName the name of the file to be saved.
	 */

	private void saveCache(@Nullable String cacheMapFileName) {
		startSaver(cacheMapFileName, cache);
	}

	private void addQueued(String url) {
		// An ArraySet collapses duplicate urls. It is rebuilt here because the receivers null it
		// when it empties.
		if (queuedUrls == null) queuedUrls = new ArraySet<>();
		queuedUrls.add(url);
	}

	/**
	 * Returns false with no map, an empty name, no network, or no cached file. Otherwise returns
	 * true before deletion finishes. An empty path does nothing, and a file already missing is
	 * marked READY and unflagged at once. The outcome of a real delete arrives as a DELETED or
	 * ERROR broadcast.
	 */
	public boolean deleteCachedFile(final String fileName) {
		if (cache == null
				|| fileName == null || fileName.length() <= 0
				|| !NetworkUtils.isConnected()) return false;
		if (!cache.hasCachedFile(fileName)) return false;
		final String path = cache.getCachedPath(fileName);
		if (path == null || path.length() <= 0) return true;
		if (!(new File(path)).exists()) {
			cache.setFlag(fileName, false);
			cache.setState(fileName, CacheItem.CacheState.READY);
			return true;
		}
		// The map is kept, so the result reaches it after a switchFile or onDestroy too.
		final AudioCacheMap map = cache;
		new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
			@Override
			public void onDeleteResult(boolean success) {
				if (success) {
					map.setFlag(fileName, false);
					map.setState(fileName, CacheItem.CacheState.READY);
					broadcastDeleted(fileName, path);
				} else {
					broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
				}
			}
		}).execute(path);
		return true;
	}

	/**
	 * After onDestroy these accessors fall back to CacheItem.empty(), false and "".
	 */
	public CacheItem getItem(String fileName) {
		if (cache != null) return cache.getItem(fileName);
		return CacheItem.empty();
	}

	public boolean hasItem(String url) {
		if (cache != null) return cache.hasItem(url);
		return false;
	}

	public boolean hasCachedFile(String url) {
		if (cache != null) return cache.hasCachedFile(url);
		return false;
	}

	public String getCachedPath(String url) {
		if (cache != null) return cache.getCachedPath(url);
		return "";
	}

	void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.fenrevan.bestsongmomoland2018.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenrevan.bestsongmomoland2018.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Switching to the current name does nothing. The first switch (currentFile empty) passes
	 * true, so the map built before any file was chosen is kept and registered under the new name.
	 * Any later switch registers and saves the old map, then gives the new file a fresh map and
	 * starts its load. With cache null, the code goes straight to that last step.
	 */
	public void switchFile(@NonNull String cacheMapFileName) {
		if (cacheMapFileName.length() <= 0) return;
		if (cache != null) {
			if (cacheMapFileName.equals(currentFile)) return;
			if (currentFile == null || currentFile.length() <= 0) {
				// initial
				setCurrentFile(cacheMapFileName, true);
				return;
			}
			// Keeping the old map registered lets a later switch back reuse it from the registry
			// without loading it.
			putCacheMap(currentFile, cache);
			saveCache(currentFile);
		}
		setCurrentFile(cacheMapFileName, false);
	}

	/**
	 * Loads the given file to merge it into the current cache map, unless it is the current file or was marked as not found.
	 *
	 * @param cacheMapFileName name of the file to be loaded if necessary
	 */

	public void loadIfNeeded(@NonNull String cacheMapFileName) {
		// Asks the loader for another map file in merge mode. Its LOADED result goes to
		// mergeAndDelete, and FILE_NOT_FOUND sets the flag read here, so later calls for that file
		// return early.
		if (cacheMapFileName.length() <= 0) return;
		boolean notFound = false;
		SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			notFound = prefs.getBoolean("notfound_" + cacheMapFileName, false);
		}
		if (notFound || cacheMapFileName.equals(currentFile)) return;
		Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		intent.putExtra("com.fenrevan.bestsongmomoland2018.extra.FILENAME", cacheMapFileName);
		intent.putExtra("com.fenrevan.bestsongmomoland2018.extra.MERGE_AND_DELETE", true);
		startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	/**
	 * The channel is created on Android O and later before any notification uses it: low
	 * importance, hidden on the lock screen, no badge, lights or vibration. Each receiver is
	 * registered only when its field is null, and savingFile and loadingFile start empty so stale
	 * names cannot block a save or a load.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The field initializer already built a map, so only a null or EMPTY map is replaced here.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(deleteListener);
		}
		cache.statusListener = broadcastingListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenrevan.bestsongmomoland2018.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.fenrevan.bestsongmomoland2018.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.fenrevan.bestsongmomoland2018.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.fenrevan.bestsongmomoland2018.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.fenrevan.bestsongmomoland2018.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenrevan.bestsongmomoland2018.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.fenrevan.bestsongmomoland2018.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.fenrevan.bestsongmomoland2018.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			savingFile = "";
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenrevan.bestsongmomoland2018.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.fenrevan.bestsongmomoland2018.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.fenrevan.bestsongmomoland2018.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.fenrevan.bestsongmomoland2018.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFile = "";
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenrevan.bestsongmomoland2018.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.fenrevan.bestsongmomoland2018.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.fenrevan.bestsongmomoland2018.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so later worker results are not handled. savingFile is
		// cleared before saveIfChanged, so the final save is not blocked by a save still running
		// for the current file.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The final save must run while cache is still set, because startSaver takes this map.
		saveIfChanged();
		if (cache != null) {
			// Detaching the listeners stops a map still held by the registry or by a running
			// delete task from calling into this service after it is gone.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind for later binds.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM do nothing. For SAVE_CACHE and LOAD_CACHE, a missing or empty
		// FILENAME falls back to currentFile, and SAVE_CACHE with ONLY_IF_CHANGED saves only when
		// hasUnsavedChanges is true. DOWNLOAD and DELETE pass their extras to download and
		// deleteCachedFile. START_NOT_STICKY means Android does not restart the service just to
		// deliver a null intent.
		final String action = intent.getAction();
		if (action.equals("com.fenrevan.bestsongmomoland2018.AudioCache.action.START")) {
		} else if (action.equals("com.fenrevan.bestsongmomoland2018.AudioCache.action.SAVE_CACHE")) {
			String saveFile = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.FILENAME");
			if ((saveFile == null || saveFile.length() == 0) &&
					currentFile != null && currentFile.length() > 0) {
				saveFile = currentFile;
			}
			if (!intent.getBooleanExtra("com.fenrevan.bestsongmomoland2018.extra.ONLY_IF_CHANGED", false) ||
					hasUnsavedChanges()) {
				saveCache(saveFile);
			}
		} else if (action.equals("com.fenrevan.bestsongmomoland2018.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) &&
					currentFile != null && currentFile.length() > 0) {
				fileName = currentFile;
			}
			startLoading(fileName);
		} else if (action.equals("com.fenrevan.bestsongmomoland2018.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.fenrevan.bestsongmomoland2018.AudioCache.action.DOWNLOAD")) {
			final String url = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.fenrevan.bestsongmomoland2018.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.fenrevan.bestsongmomoland2018.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenrevan.bestsongmomoland2018.extra.AUTOPLAY_INTENT");
			download(url, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.fenrevan.bestsongmomoland2018.AudioCache.action.DELETE")) {
		    deleteCachedFile(intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	final boolean isQueued(String url) {
		return queuedUrls != null && url != null && queuedUrls.contains(url);
	}

	// ---- inner classes ------------------------------------------------------------------------------------------------------------------------------------------------

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String downloadForFile = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.AUDIO_CACHE_FILENAME");
			// A result counts for the current map when its tag matches currentFile. Results for
			// other files are still applied when the current map already has the item.
			final boolean isCurrentFile = downloadForFile != null && downloadForFile.equals(currentFile);
			// Also queues the url, so downloads not started by download() are tracked. The result
			// is rebroadcast under the AudioCache action.
			if ("com.fenrevan.bestsongmomoland2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String itemId = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.FROM_URI");
				if (itemId == null || itemId.length() <= 0) return;
				if (!isCurrentFile && !cache.hasItem(itemId)) return;
				final String path = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.TO_PATH");
				cache.setState(itemId, CacheItem.CacheState.DOWNLOADING);
				addQueued(itemId);

				Intent broadcast = new Intent();
				broadcast.setAction("com.fenrevan.bestsongmomoland2018.AudioCache.broadcast.DOWNLOADING");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.fenrevan.bestsongmomoland2018.extra.FROM_URI", itemId);
				broadcast.putExtra("com.fenrevan.bestsongmomoland2018.extra.TO_PATH", path);
				broadcastManager.sendBroadcast(broadcast);
			}
			// Only one branch runs per broadcast, because each branch tests a different action.
			if ("com.fenrevan.bestsongmomoland2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String itemId = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.FROM_URI");
				if (itemId == null || itemId.length() <= 0) return;

				if (isCurrentFile || cache.hasItem(itemId)) {
					final String path = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.TO_PATH");
					cache.setFlag(itemId, true);
					cache.setState(itemId, CacheItem.CacheState.DOWNLOADED);
					// A cancelled PendingIntent is ignored; the download still counts as finished.
					if (intent.getBooleanExtra("com.fenrevan.bestsongmomoland2018.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenrevan.bestsongmomoland2018.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// wasQueued must be taken before the url leaves queuedUrls, because isQueued
					// would return false afterwards and the counter would not drop.
					final boolean wasQueued = isCurrentFile || isQueued(itemId);
					if (queuedUrls != null) {
						queuedUrls.remove(itemId);
						if (queuedUrls.isEmpty()) queuedUrls = null;
					}
					broadcastDownloaded(itemId, path);
					if (wasQueued) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}

				}
				// For another map file, AudioCacheUpdater is given the original extras plus the
				// file, KEY and PATH. Its SAVED broadcast is then handled by
				// AudioCacheUpdaterReceiver. An item present in both maps takes both paths.
				if (!isCurrentFile) {
					final String path = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.TO_PATH");
					if (downloadForFile == null || downloadForFile.isEmpty() ||
							itemId == null || itemId.isEmpty() ||
							path == null || path.isEmpty()) return;
					// the item belongs to another cache map file, which is updated on disk
					Intent service = new Intent("com.fenrevan.bestsongmomoland2018.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					service.putExtras(intent.getExtras());
					service.putExtra("com.fenrevan.bestsongmomoland2018.extra.AUDIO_CACHE_FILENAME", downloadForFile);
					service.putExtra("com.fenrevan.bestsongmomoland2018.extra.KEY", itemId);
					service.putExtra("com.fenrevan.bestsongmomoland2018.extra.PATH", path);
					ContextCompat.startForegroundService(AudioCacheService.this, service);
				}
			} else if ("com.fenrevan.bestsongmomoland2018.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String itemId = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.FROM_URI");
				if (itemId == null || itemId.length() <= 0) return;
				if (!isCurrentFile && !cache.hasItem(itemId)) return;
				// The byte counts are cast to int for the bar. For example, 1,250,000 of 5,000,000
				// bytes fills a quarter of it.
				final long numBytes = intent.getLongExtra("com.fenrevan.bestsongmomoland2018.extra.PROGRESS_BYTES", 0);
				final long totalBytes = intent.getLongExtra("com.fenrevan.bestsongmomoland2018.extra.TOTAL_BYTES", 0);
				final String path = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.TO_PATH");
				final String itemName = (path != null) ? baseName(path) : "";
				Notification notification = getNotificationBuilder().setContentText(itemName)
						.setProgress((int) totalBytes, (int) numBytes, false)
						.build();
				notificationManager.notify(R.id.audio_download_notification, notification);
			} else if ("com.fenrevan.bestsongmomoland2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String itemId = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.FROM_URI");
				if (itemId == null || itemId.length() <= 0) return;
				if (!isCurrentFile && !cache.hasItem(itemId)) return;
				// The state changes for any known item, but the counter drops only for
				// current-file or queued items, matching the increment made in download().
				cache.setState(itemId, CacheItem.CacheState.CANCELLED);
				if (isCurrentFile || isQueued(itemId)) {
					if (queuedUrls != null) {
						queuedUrls.remove(itemId);
						if (queuedUrls.isEmpty()) queuedUrls = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.fenrevan.bestsongmomoland2018.FileDownloader.broadcast.ERROR".equals(action)) {
				final String itemId = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.FROM_URI");
				if (itemId == null || itemId.length() <= 0) return;
				if (!isCurrentFile && !cache.hasItem(itemId)) return;
				// The downloader's text is relayed in the FILE extra when present; otherwise the
				// generic error is sent.
				cache.setState(itemId, CacheItem.CacheState.ERROR);
				final String errorMsg = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.ERROR_MESSAGE");
				if (errorMsg != null && errorMsg.length() > 0) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.fenrevan.bestsongmomoland2018.AudioCache.broadcast.ERROR");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.fenrevan.bestsongmomoland2018.extra.FILE", errorMsg);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					broadcastError();
				}
				if (isCurrentFile || isQueued(itemId)) {
					if (queuedUrls != null) {
						queuedUrls.remove(itemId);
						if (queuedUrls.isEmpty()) queuedUrls = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Only results for savingFile are used, so a result from a superseded save is dropped. SAVED
	 * alone advances lastSaveTime; after a cancel or an error, the changes stay unsaved. All three
	 * outcomes clear savingFile and start the pending load, if any.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.fenrevan.bestsongmomoland2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					lastSaveTime = savingTime;
					Intent broadcast = new Intent();
					broadcast.setAction("com.fenrevan.bestsongmomoland2018.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.fenrevan.bestsongmomoland2018.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcast);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoading(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.fenrevan.bestsongmomoland2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoading(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.fenrevan.bestsongmomoland2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoading(pendingFile);
						pendingFile = "";
					}
				}
			}

		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// A merge-mode result goes to mergeAndDelete and, on success, stamps lastChangeTime so
			// the merged map is saved later. A plain load of the current file installs the loaded
			// map through setCurrentFile with true. A load for a file that is no longer current
			// only clears loadingFile and installs nothing.
			if ("com.fenrevan.bestsongmomoland2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					if (intent.getBooleanExtra("com.fenrevan.bestsongmomoland2018.extra.MERGE_AND_DELETE", false)) {
						if (!mergeAndDelete(fileName)) return;
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
					} else if (fileName.equals(currentFile)) {
						// Any LOADED for the current file is accepted here, even when it does not
						// match loadingFile.
						setCurrentFile(fileName, true);
						if (fileName.equals(pendingFile)) pendingFile = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFile = "";
					} else if (fileName.equals(loadingFile)) {
						loadingFile = "";
					}
				}
			} else if ("com.fenrevan.bestsongmomoland2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);
					loadingFile = "";
				}
			} else if ("com.fenrevan.bestsongmomoland2018.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fileName = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.FILENAME");
				// A missing file in merge mode is only marked, so loadIfNeeded skips it from then
				// on; no error is broadcast.
				if (intent.getBooleanExtra("com.fenrevan.bestsongmomoland2018.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
					return;
				}
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.fenrevan.bestsongmomoland2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.FILENAME");
				// Merge-mode errors are dropped without marking the file, so a later loadIfNeeded
				// tries it again.
				if (intent.getBooleanExtra("com.fenrevan.bestsongmomoland2018.extra.MERGE_AND_DELETE", false)) return;
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}

		}
	}

	/**
	 * Handles the results of recording a download in another map file. SAVED sends the autoplay
	 * intent if asked and always broadcasts DOWNLOADED. For queued urls, all three outcomes also
	 * remove the url and decrement the counter, with the same save and stopForeground at zero as
	 * the downloader results.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.fenrevan.bestsongmomoland2018.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String itemId = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.KEY");
				if (itemId == null || itemId.length() <= 0) return;
				final String path = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.PATH");
				if (intent.getBooleanExtra("com.fenrevan.bestsongmomoland2018.extra.AUTOPLAY", false)) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenrevan.bestsongmomoland2018.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}

				}
				if (isQueued(itemId)) {
					if (queuedUrls != null) {
						queuedUrls.remove(itemId);
						if (queuedUrls.isEmpty()) queuedUrls = null;
					}
					broadcastDownloaded(itemId, path);
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(itemId, path);
				}
			} else if ("com.fenrevan.bestsongmomoland2018.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String itemId = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.KEY");
				if (itemId == null || itemId.length() <= 0) return;
				if (isQueued(itemId)) {
					if (queuedUrls != null) {
						queuedUrls.remove(itemId);
						if (queuedUrls.isEmpty()) queuedUrls = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.fenrevan.bestsongmomoland2018.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String itemId = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.KEY");
				if (itemId == null || itemId.length() <= 0) return;
				if (isQueued(itemId)) {
					if (queuedUrls != null) {
						queuedUrls.remove(itemId);
						if (queuedUrls.isEmpty()) queuedUrls = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

}
