package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads a saved cache file from the app's files into an AudioCacheMap, registers it with
 * AudioCacheService under the file name and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * with the request's FILENAME and MERGE_AND_DELETE extras.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Set when the service is destroyed; the read stops at the next entry.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        String result;
        try (InputStream in = openFileInput(filename))
        {
            AudioCacheMap cacheMap = AudioCacheMap.read(in, AudioCacheService.cacheSize(), cancelled);
            if (cacheMap == null)
            {
                result = "CANCELLED";
            }
            else
            {
                AudioCacheService.registerCache(filename, cacheMap);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | JSONException | IllegalArgumentException e)
        {
            result = "ERROR";
        }
        Intent resultIntent = new Intent("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        resultIntent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy()
    {
        cancelled.set(true);
        super.onDestroy();
    }
}
