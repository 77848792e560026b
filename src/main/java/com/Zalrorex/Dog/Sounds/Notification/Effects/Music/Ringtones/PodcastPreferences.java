package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/**
 * Player settings kept in the SharedPreferences file "PodcastPreferences".
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * @return The saved player type (key "PlayerType"); STREAM when none or an unknown one is saved.
     */
    public static PlayerType getPlayerType(Context context)
    {
        String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PlayerType", PlayerType.STREAM.name());
        try
        {
            return PlayerType.valueOf(name);
        }
        catch (IllegalArgumentException e)
        {
            return PlayerType.STREAM;
        }
    }
}
