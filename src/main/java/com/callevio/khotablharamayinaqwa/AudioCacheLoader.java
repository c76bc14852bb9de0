package com.callevio.khotablharamayinaqwa;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Reads the audio cache map back from the app's file FILENAME off the main thread and answers with
 * the LOADED broadcast carrying it (extra AUDIO_CACHE; an empty map when there is no such file), or
 * with ERROR, naming the file.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.FILENAME");
        // The answer goes only to this package and always names the file, so a receiver can match
        // it to its request.
        Intent answer = new Intent("com.callevio.khotablharamayinaqwa.AudioCacheLoader.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName())
                .putExtra("com.callevio.khotablharamayinaqwa.extra.FILENAME", fileName);
        try {
            InputStream in = openFileInput(fileName);
            try {
                answer.putExtra("com.callevio.khotablharamayinaqwa.extra.AUDIO_CACHE", AudioCacheMap.readFrom(new ObjectInputStream(in)));
            } finally {
                // Closed even when reading the map throws.
                in.close();
            }
        } catch (FileNotFoundException e) {
            // A missing file is not an error: the receiver gets LOADED with an empty map.
            answer.putExtra("com.callevio.khotablharamayinaqwa.extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException e) {
            // A read or format failure switches the action to ERROR and leaves the cache extra
            // unset.
            answer.setAction("com.callevio.khotablharamayinaqwa.AudioCacheLoader.broadcast.ERROR");
        } catch (ClassNotFoundException e) {
            answer.setAction("com.callevio.khotablharamayinaqwa.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(answer);
    }
}
