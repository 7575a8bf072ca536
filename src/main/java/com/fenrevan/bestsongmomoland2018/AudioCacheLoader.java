/*
 * Each request runs on the IntentService worker thread, one at a time. The map reaches
 * AudioCacheService only when loading succeeds, and every outcome is broadcast with all extras of
 * the request copied onto it.
 */
package com.fenrevan.bestsongmomoland2018;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file, registers its map with AudioCacheService and answers LOADED,
 * FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String PREFIX = "com.fenrevan.bestsongmomoland2018.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.fenrevan.bestsongmomoland2018.extra.FILENAME");
        String answer;
        try {
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
            answer = "LOADED";
        } catch (FileNotFoundException e) {
            answer = "FILE_NOT_FOUND";
        } catch (IOException e) {
            answer = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + answer)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
