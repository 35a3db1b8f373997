/*
 * Handles one ringtone request per intent on IntentService's worker thread. It reads the item,
 * folder and type extras, copies the audio bytes into that type's public folder, records them in
 * the MediaStore and makes the new row the default sound. On Android Q and later the MediaStore
 * creates the file and the bytes go through the content resolver; on earlier versions the service
 * writes the file first and then inserts a row for its path. An IOException or RuntimeException
 * removes whatever row or file already exists, and the outcome is broadcast either way.
 */
package com.allefen.jassmanak;

import android.app.IntentService;
import android.content.ContentResolver;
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
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (an asset, or a remote file) into the public Ringtones, Notifications or Alarms
 * folder, registers it in the MediaStore and makes it the default sound of that type. Answers
 * with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.allefen.jassmanak.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item makes item.isAsset() throw inside the try, which ends in an ERROR
        // broadcast.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the sound becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Replaced only after the default has been set, so every failure path broadcasts ERROR.
        String result = "ERROR";
        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        File file = null;
        try {
            // With folder "Audio426932" and url "tone.mp3" the asset opened is
            // "Audio426932/tone.mp3"; a null or empty folder opens the url as it is.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url)
                    : ((HttpURLConnection) new URL(item.url).openConnection()).getInputStream();
            try {
                // Any type other than alarm or notification goes to the Ringtones folder.
                String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : Environment.DIRECTORY_RINGTONES;
                // The last path segment of the url, e.g. "tone.mp3"; it names the file and becomes
                // the title when the item has none.
                String name = Uri.parse(item.url).getLastPathSegment();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: the MediaStore makes the file, the service writes it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // The row exists before the bytes are written, so a failed copy leaves uri set
                    // and the catch deletes the row.
                    copy(in, resolver.openOutputStream(uri));
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(dirName);
                    dir.mkdirs();
                    file = new File(dir, name);
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    // If this insert returns null, the written file stays until the check below
                    // throws and the catch deletes it.
                    uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
            } finally {
                // Closed even when the copy throws; the exception still reaches the outer catch.
                in.close();
            }
            if (uri == null) {
                throw new IOException("MediaStore refused " + item.url);
            }
            // uri and, before Q, file are already set here, so a failure while setting the default
            // still removes both.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            if (file != null) {
                file.delete();
            }
        }
        Intent broadcast = new Intent(PREFIX + result);
        // A receiver's filter must list every category of the intent, so receivers of this
        // broadcast have to declare CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Closes out but not in, because the caller owns the input stream. Bytes move in 8 KiB chunks
     * until read returns -1.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
