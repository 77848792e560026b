package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio cache index: track URL (key) to CacheItem. Entries store only a file name, which
 * getPath joins to getDirectory(). Past its capacity the least recently used entry is dropped
 * together with its file. Also holds the cache file format (a JSON array, least recently used
 * entry first). Thread-safe: the loader, saver and updater services use maps on worker threads.
 */
public class AudioCacheMap
{
    /**
     * A placeholder map that holds nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told when an entry is dropped for capacity: its key, its file path ("" without a file) and
     * whether the file is gone.
     */
    public interface EvictionListener
    {
        void onEvicted(String key, String path, boolean result);
    }

    public volatile EvictionListener evictionListener;

    public volatile AudioCacheProvider.StatusListener statusListener;

    private static final AtomicInteger fileCounter = new AtomicInteger();

    private final int capacity;

    /**
     * In access order, so the first entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, EvictionListener evictionListener)
    {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    /**
     * Sets the status, creating the entry if needed; statusListener hears of new entries and
     * changed statuses.
     */
    public synchronized void setStatus(String key, CacheItem.Status status)
    {
        boolean created = !items.containsKey(key);
        CacheItem item = item(key);
        if (created || (item.status != status))
        {
            item.status = status;
            AudioCacheProvider.StatusListener listener = statusListener;
            if (listener != null)
            {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    public synchronized void updateProgress(String key, int progress, CacheItem.Status status)
    {
        setStatus(key, status);
        setProgress(key, progress);
    }

    public synchronized void setCached(String key, boolean cached)
    {
        item(key).pinned = cached;
    }

    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) && item.pinned;
    }

    /**
     * A copy of the entry, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key)
    {
        return items.containsKey(key);
    }

    public synchronized void setFileName(String key, String fileName)
    {
        item(key).fileName = fileName;
    }

    /**
     * The entry's file name; "" when there is none.
     */
    public synchronized String getFileName(String key)
    {
        CacheItem item = items.get(key);
        return ((item != null) && (item.fileName != null)) ? item.fileName : "";
    }

    /**
     * Directory + "/" + file name; "" when the entry has no file name.
     */
    public synchronized String getPath(String key)
    {
        return pathOf(items.get(key));
    }

    /**
     * The folder for cached audio in the device's storage.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A fresh file name for the URL: a hash of it, a time and counter part, and the URL's
     * extension (e.g. ".mp3") when it has one.
     */
    public String createFileName(String key)
    {
        String path = (key != null) ? key : "";
        int scheme = path.indexOf("://");
        int start = path.indexOf('/', (scheme >= 0) ? scheme + 3 : 0);
        path = (start >= 0) ? path.substring(start).split("[?#]", 2)[0] : "";
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = ((dot >= 0) && name.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")) ? name.substring(dot).toLowerCase(Locale.US) : "";
        return Integer.toHexString(String.valueOf(key).hashCode()) + "_" + Long.toString(System.currentTimeMillis(), 36)
                + "_" + fileCounter.incrementAndGet() + extension;
    }

    /**
     * Adds the other map's entries that this one lacks, and takes the other's cached state (pinned
     * and file name) for keys whose entry here is not cached.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> entries = other.snapshot();
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet())
            {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                if (mine == null)
                {
                    items.put(entry.getKey(), theirs);
                }
                else if (!mine.pinned && theirs.pinned)
                {
                    mine.pinned = true;
                    mine.fileName = theirs.fileName;
                }
            }
            evict();
        }
    }

    /**
     * Writes the entries as a JSON array of {key, fileName, pinned, status, progress}, least
     * recently used first. The stream is flushed, not closed.
     */
    public synchronized void write(OutputStream out) throws IOException, JSONException
    {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                    .put("pinned", item.pinned).put("status", item.status.name()).put("progress", item.progress));
        }
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        writer.write(array.toString());
        writer.flush();
    }

    /**
     * Reads a map written by write; null when cancelled is set between entries. The new map has
     * no listeners.
     */
    public static AudioCacheMap read(InputStream in, int capacity, AtomicBoolean cancelled) throws IOException, JSONException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; )
        {
            bytes.write(buffer, 0, count);
        }
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        synchronized (map)
        {
            for (int i = 0; i < array.length(); i++)
            {
                if (cancelled.get())
                {
                    return null;
                }
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = object.optString("fileName", "");
                item.pinned = object.optBoolean("pinned");
                item.status = CacheItem.Status.valueOf(object.optString("status", "NONE"));
                item.progress = object.optInt("progress");
                map.items.put(object.getString("key"), item);
                map.evict();
            }
        }
        return map;
    }

    /**
     * Copies of the entries, least recently used first.
     */
    private synchronized Map<String, CacheItem> snapshot()
    {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * The key's entry, created (and older ones evicted) when absent. Called with the lock held.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
            evict();
        }
        return item;
    }

    private String pathOf(CacheItem item)
    {
        return ((item == null) || (item.fileName == null) || item.fileName.isEmpty()) ? "" : getDirectory() + "/" + item.fileName;
    }

    /**
     * Drops least recently used entries past the capacity, deleting their files. Called with the
     * lock held.
     */
    private void evict()
    {
        while (items.size() > capacity)
        {
            String key = items.keySet().iterator().next();
            String path = pathOf(items.remove(key));
            File file = new File(path);
            boolean result = path.isEmpty() || !file.exists() || file.delete();
            EvictionListener listener = evictionListener;
            if (listener != null)
            {
                listener.onEvicted(key, path, result);
            }
        }
    }
}
