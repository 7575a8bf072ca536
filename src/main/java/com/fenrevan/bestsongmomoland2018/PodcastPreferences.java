package com.fenrevan.bestsongmomoland2018;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {
    /** The player type set in the app's preferences; STREAM when none is set. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
