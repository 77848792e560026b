package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

/**
 * Access to the audio cache: entries keyed by track URL, their download status and their files.
 * Implemented by AudioCacheService.
 */
public interface AudioCacheProvider
{
    /**
     * Told when an entry's status changes.
     */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setProgress(String key, int progress);

    void updateProgress(String key, int progress, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    /**
     * Marks whether the key's file is cached.
     */
    void setCached(String key, boolean cached);

    /**
     * Downloads the key's file into the cache unless it is already there (or ignoreCache is set);
     * false when the download could not be started.
     */
    boolean download(String key, boolean ignoreCache, boolean playNow, PendingIntent autoplayIntent);

    boolean download(String key);

    /**
     * Deletes the key's cached file; false when the key is not cached.
     */
    boolean delete(String key);

    /**
     * A copy of the key's entry, or CacheItem.empty() when there is none.
     */
    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    /**
     * Full path of the key's file; "" when it has none.
     */
    String getPath(String key);

    String getFileName(String key);

    /**
     * The folder that holds the cached files.
     */
    String getDirectory();
}
