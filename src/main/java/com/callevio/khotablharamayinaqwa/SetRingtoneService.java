/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, asset folder
 * and sound type from the extras and copies the track's bytes into a new MediaStore audio entry.
 * Only after the copy succeeds does that entry become the default sound. An IOException and a
 * RuntimeException end in the same error toast and ERROR broadcast, so a caller learns the outcome
 * only from the two broadcasts.
 */
package com.callevio.khotablharamayinaqwa;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as ringtone, notification sound or alarm: copies it (asset or remote file) into the public
 * Ringtones, Notifications or Alarms folder, enters it in the MediaStore and makes it the default sound of
 * that type. Tells the user with a toast and broadcasts RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and broadcast action is this prefix plus a suffix, so senders and receivers
     * must use the same full strings, e.g. PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.callevio.khotablharamayinaqwa.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        // The name passed to IntentService labels its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means TYPE_RINGTONE, and any value other than notification or alarm
        // also takes the default branch below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory;
        String label;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                label = getString(R.string.notification_sound);
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                label = getString(R.string.alarm_sound);
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                label = getString(R.string.ringtone);
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }
        try {
            String name = Uri.parse(item.uri).getLastPathSegment();
            String title = item.title != null && item.title.length() > 0 ? item.title : name;
            // Assets are opened relative to the folder when one is given, e.g. folder "sounds" and
            // uri "a.mp3" give "sounds/a.mp3". Any other item is fetched from its URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            Uri uri;
            try {
                // the MediaStore entry places the file in the public folder of its type
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.TITLE, title);
                // The MIME type comes from the name's extension, e.g. "mp3" gives "audio/mpeg".
                values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // Marks the entry as a sound of the chosen type, using the column picked in the
                // switch.
                values.put(flag, true);
                ContentResolver resolver = getContentResolver();
                // The entry exists before any bytes are written, so a failed copy has to remove it
                // again.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                OutputStream out = resolver.openOutputStream(uri);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    // drop the partly written entry
                    resolver.delete(uri, null, null);
                    // Rethrowing passes the failure to the outer handler, which reports the error
                    // instead of setting the default.
                    throw e;
                } finally {
                    out.close();
                }
            } finally {
                // The input is closed after the output, whether the copy succeeded or failed.
                in.close();
            }
            // Reached only when the whole copy finished; the new entry's URI becomes the default
            // for the chosen type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            toast(getString(R.string.ringtone_set, title, label));
            sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException e) {
            toast(getString(R.string.unable_to_set_ringtone, label));
            sendBroadcast(new Intent(BROADCAST_ERROR));
        } catch (RuntimeException e) {
            toast(getString(R.string.unable_to_set_ringtone, label));
            sendBroadcast(new Intent(BROADCAST_ERROR));
        }
    }

    /** Toasts must be shown from the main thread. */
    private void toast(final String text) {
        // Posting to the main looper's handler lets this worker-thread method show the toast
        // without waiting for it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
