package com.callevio.khotablharamayinaqwa;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the audio player settings from the app's default preferences.
 */
public class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    // The stored player type, STREAM when none is set.
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
