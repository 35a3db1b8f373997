package com.allefen.jassmanak;

import android.content.Context;
import android.preference.PreferenceManager;

/** The stored player type, from the default shared preferences. */
final class PodcastPreferences
{
    private static final String PLAYER_TYPE_KEY = "playerType";

    private PodcastPreferences()
    {
    }

    static PlayerType getPlayerType(Context ctx)
    {
        // Null when no player type was ever stored.
        String name = PreferenceManager.getDefaultSharedPreferences(ctx).getString(PLAYER_TYPE_KEY, null);
        if (name != null)
        {
            try
            {
                // Throws for a stored name that matches no PlayerType constant; STREAM is then
                // used.
                return PlayerType.valueOf(name);
            }
            catch (IllegalArgumentException e)
            {
                // unknown value: fall back to the default
            }
        }
        return PlayerType.STREAM;
    }
}
