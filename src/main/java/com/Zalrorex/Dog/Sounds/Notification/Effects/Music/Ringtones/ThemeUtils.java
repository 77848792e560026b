package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colours and resource ids from themes.
 */
public final class ThemeUtils
{
    /**
     * Attributes read by getThemeColors, in ascending id order as obtainStyledAttributes wants.
     */
    private static final int[] THEME_COLOR_ATTRS =
            {
                    android.R.attr.textColorPrimary,
                    android.R.attr.textColorSecondary,
                    android.support.v7.appcompat.R.attr.colorPrimary
            };

    /**
     * Alpha (about 45%) of the dimmed "off" colour.
     */
    private static final int TINT_ALPHA = 0x73;

    private ThemeUtils()
    {
    }

    /**
     * @return The resource id the attribute of the context's theme points at, 0 if none.
     */
    public static int resolveThemeAttr(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * @return The theme's colorPrimary, textColorPrimary and textColorSecondary, in this order; -1
     * for a colour the theme does not set.
     */
    public static int[] getThemeColors(Context context, int themeResId)
    {
        TypedArray array = context.obtainStyledAttributes(themeResId, THEME_COLOR_ATTRS);
        try
        {
            return new int[]
                    {
                            array.getColor(2, -1),
                            array.getColor(0, -1),
                            array.getColor(1, -1)
                    };
        }
        finally
        {
            array.recycle();
        }
    }

    /**
     * @return The primary text colour of getThemeColors' result: the colour for icons and text on
     * the theme's background.
     */
    public static int getPrimaryColor(int[] colors)
    {
        return colors[1];
    }

    /**
     * @return A dimmed variant of <code>normal</code> for "off" indicators: the same colour at about
     * 45% of its alpha. The theme colours do not change it.
     */
    public static int getTintedColor(int[] colors, int normal)
    {
        int alpha = (normal >>> 24) * TINT_ALPHA / 0xFF;
        return (alpha << 24) | (normal & 0x00FFFFFF);
    }

    /**
     * @return The colour value of the theme attribute (following a colour resource reference), or 0
     * when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        return (value.resourceId != 0) ? ContextCompat.getColor(context, value.resourceId) : 0;
    }
}
