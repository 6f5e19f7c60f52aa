/*
 * Reads the player type, stored by its enum name, from the app's private preferences; nothing here
 * writes it.
 */
package com.velsafen.tafsir.coran;

import android.content.Context;

final class PodcastPreferences
{
    private static final String PREFERENCES_NAME = "com.velsafen.tafsir.coran.PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences()
    {
    }

    /** The stored player type; STREAM when none is stored. */
    static PlayerType getPlayerType(Context context)
    {
        // valueOf throws IllegalArgumentException for a stored name that matches no PlayerType
        // constant.
        return PlayerType.valueOf(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
