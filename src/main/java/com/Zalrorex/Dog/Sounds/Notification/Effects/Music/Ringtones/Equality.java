package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Null-safe comparison.
 */
public final class Equality
{
    private Equality()
    {
    }

    /**
     * @return <code>true</code> when both are null or <code>a.equals(b)</code>.
     */
    public static boolean areEqual(Object a, Object b)
    {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
