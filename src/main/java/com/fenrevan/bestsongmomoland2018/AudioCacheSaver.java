/*
 * Runs on the IntentService worker thread as a foreground service. It takes the map that
 * AudioCacheService holds for the file name, writes it to the app's private file of that name, and
 * broadcasts the result with all request extras copied.
 */
package com.fenrevan.bestsongmomoland2018;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        String fileName = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default, so both a missing map and a failed write end as ERROR; only a
        // completed save turns it into SAVED.
        String answer = "ERROR";
        try {
            if (map != null) {
                map.save(this, fileName);
                answer = "SAVED";
            }
        } catch (IOException ignored) {
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.fenrevan.bestsongmomoland2018.AudioCacheSaver.broadcast." + answer)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
