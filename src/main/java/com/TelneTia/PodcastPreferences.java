/*
 * Reads the player type by enum name from the default shared preferences, with STREAM when it is
 * unset.
 */
package com.TelneTia;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
            .getString("PlayerType", PlayerType.STREAM.name()));
    }
}
