package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

/**
 * Formats play times.
 */
public final class TimeFormat
{
    private TimeFormat()
    {
    }

    /**
     * @return "m:ss", or "h:mm:ss" from one hour on; negative times give "0:00".
     */
    public static String format(int millis)
    {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600, minutes = seconds / 60 % 60;
        return (hours > 0)
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
