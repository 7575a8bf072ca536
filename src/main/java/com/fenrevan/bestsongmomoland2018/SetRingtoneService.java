/*
 * Runs on the IntentService worker thread. It reads a track, an asset folder and a ringtone type
 * from the intent extras, picks the matching public directory, copies the track's bytes there and
 * registers the copy in the media store with flags for its type. On Android Q and later the media
 * store row is inserted first and the bytes are written through that row's output stream. Earlier
 * versions write the file directly and then insert a row that points at its path. The new URI
 * becomes the default sound only when an insert returns one, and every run ends with one local
 * broadcast whose action is the prefix plus RINGTONE_SET or ERROR.
 */
package com.fenrevan.bestsongmomoland2018;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared folder of its sound type, makes it known to the media store and
 * sets it as the default sound of that type. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes both the extra keys read here and the action of the broadcast sent back.
     */
    private static final String PREFIX = "com.fenrevan.bestsongmomoland2018.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String answer = "ERROR";
        try {
            // Any type other than alarm or notification, including an unknown value, goes to the
            // ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file name is the URL's last segment: for a/b/tone.mp3 it is tone.mp3, and a URL
            // without a slash is used whole.
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For each of the three known types exactly one of these flags is true.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store keeps the shared folders and writes the file
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(item, folder, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked; if the folder is missing, the
                // FileOutputStream throws and the answer stays ERROR.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(item, folder, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                answer = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // Failures are only printed, and answer is still ERROR, so the caller learns of them
            // only through the broadcast below.
            e.printStackTrace();
        }
        // The default category is added so that filters which list it match this broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + answer).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Copies an asset (under the folder) or a remote track to the stream, and closes it. */
    private void copy(AudioItem item, String folder, OutputStream stream) throws IOException {
        // Asset URLs are relative to the folder when one is given: folder sounds with URL a.mp3
        // opens sounds/a.mp3. Remote tracks ignore the folder.
        String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
        // Once the input opens, both streams are closed whether the copy ends normally or throws.
        try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.url).openStream();
             OutputStream out = stream) {
            byte[] buffer = new byte[16384];
            // Copies in 16 KB chunks until read stops returning bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
