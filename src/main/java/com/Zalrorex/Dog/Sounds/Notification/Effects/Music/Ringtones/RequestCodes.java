package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, e.g. for PendingIntents.
 */
public final class RequestCodes
{
    /**
     * Starts above the small fixed request codes the screens use themselves.
     */
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    public static int next()
    {
        return NEXT.getAndIncrement();
    }
}
