package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file in the app's files and
 * broadcasts SAVED, CANCELLED or ERROR (also when no map is registered) with FILENAME. Started as a
 * foreground service, so every start shows a small notification until the save is done.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Notification id; R.id.audio_download_notification belongs to AudioCacheService.
     */
    private static final int NOTIFICATION_ID = 462338001;

    /**
     * Set when the service is destroyed; a save not yet written is then cancelled.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The small notification that the cache file services show while they work in the foreground.
     */
    static Notification foregroundNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cacheMap != null)
        {
            if (cancelled.get())
            {
                result = "CANCELLED";
            }
            else
            {
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
                {
                    cacheMap.write(out);
                    result = "SAVED";
                }
                catch (IOException | JSONException ignore)
                {
                }
            }
        }
        stopForeground(true);
        Intent resultIntent = new Intent("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy()
    {
        cancelled.set(true);
        super.onDestroy();
    }
}
