package com.fenrevan.bestsongmomoland2018;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache map file AUDIO_CACHE_FILENAME and
 * answers SAVED or ERROR, echoing the extras it was given (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.fenrevan.bestsongmomoland2018.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service by AudioCacheService, whose channel it uses
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.fenrevan.bestsongmomoland2018.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String answer = "ERROR";
        try {
            // The map in memory is the newest; without one the file is read, or a new map begun
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFlag(key, true);
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, fileName);
            answer = "SAVED";
        } catch (IOException ignored) {
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.fenrevan.bestsongmomoland2018.AudioCacheUpdater.broadcast." + answer)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
