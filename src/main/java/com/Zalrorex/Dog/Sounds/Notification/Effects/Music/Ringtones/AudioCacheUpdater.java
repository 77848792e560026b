/*
 * Runs each SET_DOWNLOADED request on the IntentService worker thread: it picks a cache map,
 * records the key's file, rewrites the cache file, drops the foreground notification and sends a
 * local broadcast naming the outcome. onStartCommand enters the foreground before the request is
 * queued. The cancelled flag, set by onDestroy, is checked while a saved map is read and again
 * before the update. The registered map from AudioCacheService is shared, so updates to it are
 * seen at once by its other users.
 */
package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records a finished download in a cache file other than the active one: marks KEY downloaded at
 * PATH in the cache named AUDIO_CACHE_FILENAME (its registered map, else its saved file, else a new
 * map), saves that file and broadcasts SAVED, CANCELLED or ERROR with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT copied from the request. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    /**
     * Notification id; R.id.audio_download_notification belongs to AudioCacheService.
     */
    private static final int NOTIFICATION_ID = 462338002;

    /**
     * Set when the service is destroyed; the update stops at the next step.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Called on every start, before super queues the intent, so the notification is up while
        // the request waits and runs.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action only leaves the foreground, with no broadcast.
        if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            String filename = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
            String path = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
            String result = "ERROR";
            try
            {
                // A registered map is updated in place, so the change lands in the instance other
                // services already hold.
                AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
                if (cacheMap == null)
                {
                    try (InputStream in = openFileInput(filename))
                    {
                        // read returns null if cancelled between entries; a missing file instead
                        // gives an empty map of the usual capacity.
                        cacheMap = AudioCacheMap.read(in, AudioCacheService.cacheSize(), cancelled);
                    }
                    catch (FileNotFoundException e)
                    {
                        cacheMap = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                    }
                }
                // Null here can only come from a cancelled read; the flag is checked again so a
                // destroy after loading also skips the write.
                if ((cacheMap == null) || cancelled.get())
                {
                    result = "CANCELLED";
                }
                else
                {
                    // Only the last path segment is stored, since getPath joins it to
                    // getDirectory(): "/x/AudioCache/1f_k2_3.mp3" keeps "1f_k2_3.mp3".
                    cacheMap.setFileName(key, path.substring(path.lastIndexOf('/') + 1));
                    cacheMap.setCached(key, true);
                    // Set last so a status listener told of DOWNLOADED already sees the file name
                    // and cached flag.
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                    try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
                    {
                        cacheMap.write(out);
                    }
                    // Reached only after the write succeeds; an unknown status name in the file
                    // (IllegalArgumentException) or an I/O or JSON failure leaves ERROR.
                    result = "SAVED";
                }
            }
            catch (IOException | JSONException | IllegalArgumentException ignore)
            {
            }
            stopForeground(true);
            Intent resultIntent = new Intent("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast." + result);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", key);
            resultIntent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", path);
            resultIntent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false));
            // Passed on only when the request carried one.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null)
            {
                resultIntent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        }
        else
        {
            stopForeground(true);
        }
    }

    @Override
    public void onDestroy()
    {
        cancelled.set(true);
        super.onDestroy();
    }
}
