package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/**
 * Display names of the app's screens.
 */
public final class ActivityNames
{
    private ActivityNames()
    {
    }

    /**
     * @param index The screen's position in activity_000_classes, or -1.
     *
     * @return The screen's title string (<code>entry + "_activity_title"</code>), or the app's
     * label when the index or the string is missing.
     */
    public static String getName(Context context, int index)
    {
        String[] entries = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < entries.length)
        {
            int id = context.getResources().getIdentifier(entries[index] + "_activity_title",
                    "string", context.getPackageName());
            if (id != 0)
                return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
