package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One audio cache entry: the state of a track URL's local copy.
 */
public class CacheItem
{
    /**
     * Download and playback states of an entry. A new entry is NONE.
     */
    public enum Status
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * Whether the entry's file is cached.
     */
    public boolean pinned;

    /**
     * Name of the entry's file within the cache directory; "" for none.
     */
    public String fileName = "";

    public Status status = Status.NONE;

    /**
     * Download progress as last reported.
     */
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }

    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
