package com.callevio.khotablharamayinaqwa;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the audio cache map (extra AUDIO_CACHE) to the app's file FILENAME off the main thread and
 * answers with the SAVED or ERROR broadcast, naming the file.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.callevio.khotablharamayinaqwa.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.callevio.khotablharamayinaqwa.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE));
            try {
                cache.writeTo(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        sendBroadcast(new Intent("com.callevio.khotablharamayinaqwa.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName())
                .putExtra("com.callevio.khotablharamayinaqwa.extra.FILENAME", fileName));
    }
}
