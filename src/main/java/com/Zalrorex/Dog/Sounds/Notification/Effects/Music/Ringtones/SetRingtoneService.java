/*
 * Runs on IntentService's worker thread, which handles queued intents one at a time, so the file
 * and network work here stays off the main thread. The steps go in a fixed order. The extras pick
 * the target public folder, then any MediaStore row for the destination path is deleted. open()
 * and copy() then write the file, and a new row with the type flags is inserted. Its URI becomes
 * the system default. Any exception on the way, including a missing item, skips the rest and is
 * broadcast as ERROR with its text.
 */
package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The sound is copied from the
 * app's assets, the audio cache or its URL into the shared folder for that type, added to
 * MediaStore and made the default. RINGTONE_SET or ERROR is broadcast locally when done.
 */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        // Names the worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        try
        {
            AudioItem item = intent.getParcelableExtra(
                    "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra(
                    "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER");
            // Missing type means ringtone.
            int type = intent.getIntExtra(
                    "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE",
                    RingtoneManager.TYPE_RINGTONE);

            // Example: TYPE_ALARM picks the Alarms folder, TYPE_NOTIFICATION Notifications, and
            // any other value, unknown ones included, Ringtones.
            String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Unable to create " + dir);

            // The file is named after the URL's last path segment, e.g. "sounds/bark.mp3" gives
            // "bark.mp3"; a file already there is overwritten.
            String name = Uri.parse(item.url).getLastPathSegment();
            File file = new File(dir, name);
            String path = file.getAbsolutePath();

            // A stale MediaStore row for the same path is dropped before the file is written.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            ContentResolver resolver = getContentResolver();
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });

            // copy() closes the stream that open() returns.
            copy(open(item, folder), file);

            String mimeType = null;
            int dot = name.lastIndexOf('.');
            if (dot >= 0)
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        name.substring(dot + 1).toLowerCase());

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
            // Only the flag for the chosen type is true, and the file is not marked as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // The row is inserted into the same content URI the stale row was deleted from; a null
            // result counts as failure.
            Uri newUri = resolver.insert(contentUri, values);
            if (newUri == null)
                throw new IOException("Unable to add " + path + " to MediaStore");

            // This writes the system setting for the type; if the app may not write settings, the
            // thrown exception ends in the ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);

            Intent result = new Intent("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // The receiver gets back the type it asked for and the new MediaStore URI as a string.
            result.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE", type);
            result.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_URI",
                    newUri.toString());
            broadcastManager.sendBroadcast(result);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Intent error = new Intent("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            error.addCategory(Intent.CATEGORY_DEFAULT);
            // ex.toString() carries the exception class and message for display or logging.
            error.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR_MESSAGE",
                    ex.toString());
            broadcastManager.sendBroadcast(error);
        }
    }

    /**
     * Opens the sound: an asset under the playlist folder, else the cached copy of a remote track
     * when its file exists, else the track's URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        // Example: folder "barks" and url "dog.mp3" open asset "barks/dog.mp3"; a null or empty
        // folder uses the url as the asset path.
        if (item.isAsset())
            return getAssets().open((folder == null || folder.length() == 0) ? item.url : folder + "/" + item.url);

        // Looks the track up in the cache stored as "audio_cache.dat"; the cache may be absent,
        // hence the null check.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(item.url))
        {
            File cached = new File(cache.getPath(item.url));
            // A cache entry whose file is gone falls through to the network.
            if (cached.exists())
                return new FileInputStream(cached);
        }
        return new URL(item.url).openStream();
    }

    private static void copy(InputStream in, File file) throws IOException
    {
        // Opening truncates any existing file at this path.
        OutputStream out = new FileOutputStream(file);
        try
        {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; )
                out.write(buffer, 0, count);
        }
        finally
        {
            // Both streams are closed whether the copy completes or throws.
            in.close();
            out.close();
        }
    }
}
