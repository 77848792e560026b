/*
 * Keeps a cache of downloaded audio files keyed by source URI, and coordinates the helper services
 * that download files and load, save and update cache files. It starts those services with intents
 * and hears their replies as local broadcasts on inner receivers. The AudioCacheMap held in
 * cacheMap answers the provider calls, and a static registry maps cache filenames to maps; the
 * saver is handed only a filename, after the map has been registered under it. A download is
 * queued by download, tracked in pendingDownloads and activeDownloads, and settled by
 * FileDownloaderReceiver, or by AudioCacheUpdaterReceiver when it belongs to another cache file,
 * with outcomes reported as AudioCache broadcasts. The service stays in the foreground while
 * activeDownloads is above zero; when the count returns to zero, it saves the cache if
 * lastChangeMillis is newer than lastSaveMillis.
 */
package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * While cacheMap is null, which is the case after onDestroy, the provider queries return
 * CacheItem.empty(), false or "", the setters do nothing, and download and delete return false.
 */
public class AudioCacheService extends Service implements AudioCacheProvider {

    /**
     * Names the cache file that cacheMap belongs to; it is set only by openCache and is "" until
     * then. SAVE_CACHE and LOAD_CACHE fall back to it when no filename is given, and download
     * stamps it on each request so that downloader replies can be matched against it.
     */
    String currentFilename = "";

    /**
     * Obtained in onCreate. Every notify method and statusCallback send through it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Counts downloads this service has put in the foreground. It rises once per
     * startDownloadForeground call and falls when a pending or current-file download ends, and it
     * is never left below zero. Reaching zero triggers saveIfChanged and then stopForeground.
     */
    private int activeDownloads;

    /**
     * Applies replies from AudioCacheLoader. LOADED with MERGE_AND_DELETE combines another cache
     * file's map with the current one and deletes that file; LOADED without the flag installs the
     * map loaded for currentFilename. CANCELLED, and FILE_NOT_FOUND and ERROR without the merge
     * flag, are re-broadcast only when they name loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean deleteSaved = intent.getBooleanExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                    if (deleteSaved) {
                        // A merge source equal to currentFilename is skipped, as is a filename
                        // with no registered map; in both cases no LOADED broadcast is sent.
                        if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFilename))) {
                            AudioCacheMap cacheMap = getCache(filename);
                            if (cacheMap != null) {
                                // The loaded map takes over both listeners because it is about to
                                // become cacheMap; without them its status changes would be
                                // neither timestamped nor broadcast.
                                cacheMap.evictionListener = evictionListener;
                                cacheMap.statusListener = statusCallback;
                                // The current map is passed to mergeFrom as the source, so the
                                // loaded map is the one kept. The identity check avoids merging a
                                // map into itself.
                                if ((cacheMap != AudioCacheService.this.cacheMap) && (AudioCacheService.this.cacheMap != null)) {
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                // The merged map is registered under currentFilename, not under
                                // filename, so a later save of the current file writes it. The
                                // registry entry under filename is removed further down.
                                registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                                // getFileStreamPath resolves filename inside the app's private
                                // files directory.
                                File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // Deletion runs in a FileDeleteTask, and the steps below go on
                                    // without waiting for its outcome.
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onComplete(final boolean result) {
                                            // The merged cache file is removed without any follow-up.
                                        }
                                    });
                                    fileDeleteTask.execute(path);

                                }
                                // Sets the "notfound_" flag for filename, which isNotFound reads
                                // back. This happens whether or not the file existed.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (AudioCacheService.cacheMaps != null)) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }
                                // Moving lastChangeMillis past lastSaveMillis makes
                                // hasUnsavedChanges true, so the merged map is written at the next
                                // saveIfChanged or ONLY_IF_CHANGED save.
                                AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
                                AudioCacheService.this.notifyLoaded(filename);
                            }
                        }
                    } else {
                        // Without the merge flag, only a reply for currentFilename is applied. A
                        // reply for any other name is ignored and leaves loadingFilename set.
                        if (filename.equals(AudioCacheService.this.currentFilename)) {
                            // openCache finds the map registered for filename and, with
                            // loadExisting true, merges the map in use into it before making it
                            // current. When the load was started by openCache itself, the
                            // registered map already is cacheMap, so no merge happens.
                            AudioCacheService.this.openCache(filename, true);
                            if (filename.equals(AudioCacheService.this.pendingFilename)) {
                                AudioCacheService.this.pendingFilename = "";
                            }
                            // A finished load counts as a change, so the loaded contents are
                            // written again at the next saveIfChanged.
                            AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
                            AudioCacheService.this.notifyLoaded(filename);
                            AudioCacheService.this.loadingFilename = "";
                        }
                    }
                }

            } else if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // Matching against loadingFilename drops cancel replies left over from an earlier
                // load.
                if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename))) {
                    AudioCacheService.this.notifyCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean deleteSaved = intent.getBooleanExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                // With the merge flag, a missing source file is only recorded as not found; no
                // error is broadcast.
                if (deleteSaved) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename))) {
                        // notifyError sends an empty FILE here, because the failure concerns a
                        // cache file rather than a single key.
                        AudioCacheService.this.notifyError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean deleteSaved = intent.getBooleanExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                // Errors for a merge source are dropped without any broadcast.
                if (!deleteSaved) {
                    if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename))) {
                        AudioCacheService.this.notifyError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * stamped with a cache file other than currentFilename. Each reply settles the key's pending
     * entry and activeDownloads the way FileDownloaderReceiver does. Of the three actions, only
     * SAVED is re-broadcast, as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");

                    boolean playNow = intent.getBooleanExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is fired before any bookkeeping; a cancelled
                    // PendingIntent is ignored.
                    if (playNow) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // Only a key still in pendingDownloads lowers activeDownloads. DOWNLOADED is
                    // broadcast in both branches.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                // An emptied set is replaced by null, which is the state isPending
                                // and addPendingDownload expect when nothing is in flight.
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.notifyDownloaded(key, path);
                        AudioCacheService.this.activeDownloads--;
                        // The count is clamped at zero. For example, with two downloads counted,
                        // the second finishing reply brings it to zero, the cache is saved if
                        // changed, and the foreground notification is removed.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.notifyDownloaded(key, path);
                    }
                }
            } else if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Built once by notificationBuilder and then reused. PROGRESS replies change its text and bar
     * in place, and download clears the text before each new start.
     */
    private NotificationCompat.Builder downloadNotification;

    private NotificationManager notificationManager;

    /**
     * Each receiver field is non-null exactly while its receiver is registered with
     * broadcastManager. onCreate registers a receiver only when its field is null, and onDestroy
     * unregisters it and clears the field, so onCreate cannot register one twice.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Holds the source URIs of downloads in flight, or null when there are none. It is filled by
     * download and by DOWNLOADING replies and emptied by each finishing reply.
     */
    private Set<String> pendingDownloads;

    /**
     * Names a cache file whose load waits for the running save. Each saver reply for
     * savingFilename loads it and clears it; loadCache and a matching LOADED reply also clear it.
     */
    private String pendingFilename = "";

    /**
     * Wall-clock time of the last change to the cache, set by statusCallback and by each applied
     * LOADED reply. It is compared with lastSaveMillis to decide whether a save is due.
     */
    private long lastChangeMillis;

    /**
     * Holds the start time, not the end time, of the last save that ended in SAVED; it is 0 until
     * then.
     */
    private long lastSaveMillis;

    /**
     * Set by startSave when a saver is launched, and copied to lastSaveMillis only if that save
     * ends in SAVED.
     */
    private long saveStartMillis;

    /**
     * Names the file of the load in flight; it is "" when idle and null before onCreate. loadCache
     * skips a second request for it, and loader failure replies naming other files are ignored.
     */
    private String loadingFilename;

    /**
     * Names the file of the save in flight, or "" when idle. startSave skips a second save of the
     * same file, and saver replies naming any other file are ignored. Starting a save of a
     * different file replaces this name, so replies for the earlier save are then ignored.
     */
    private String savingFilename;

    /**
     * Static, so registered maps outlive a single service instance and are shared within the
     * process. registerCache creates it lazily as a ConcurrentHashMap, so it is null until then;
     * getCache treats null as empty.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheProvider.StatusListener externalCallback;

    /**
     * Installed as statusListener on each map that becomes cacheMap. Each call timestamps the
     * change, so the cache counts as unsaved, and broadcasts the status as its enum name with the
     * text as FILE.
     */
    private AudioCacheProvider.StatusListener statusCallback = new AudioCacheProvider.StatusListener() {
        @Override
        public void onStatusChanged(String text, CacheItem.Status value) {
            AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", value.name());
            intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", text);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.externalCallback != null) {
                AudioCacheService.this.externalCallback.onStatusChanged(text, value);
            }

        }
    };

    /**
     * Reports the file removal for an entry evicted by AudioCacheMap: DELETED on success, or ERROR
     * with the unable_to_delete_file message otherwise.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public void onEvicted(String key, String path, boolean result) {
            if (result) {
                AudioCacheService.this.notifyDeleted(key, path);
            } else {
                AudioCacheService.this.notifyError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in declaration order, so evictionListener above is already set here;
     * moving this line above it would pass null. The statusListener is attached in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheSize(), evictionListener);

    /**
     * Each call counts one download. Every call reuses the same notification id, so the visible
     * notification is replaced rather than added.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

    }

    /**
     * Reads the flag that markNotFound writes. An empty name yields false, and filename must not
     * be null because length() is called on it directly.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;

        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * apply() writes to disk asynchronously. Null and empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Maps a cache filename to its map in the shared registry. A null map removes the entry, a
     * null or empty filename is ignored, and a second call for the same name replaces the earlier
     * map.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (cacheMap != null) {
                    AudioCacheService.cacheMaps.put(filename, cacheMap);
                } else {
                    AudioCacheService.cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, or before any
     * registration has happened.
     */
    public static AudioCacheMap getCache(String filename) {
        return ((filename != null) && (filename.length() > 0) && (AudioCacheService.cacheMaps != null)) ? AudioCacheService.cacheMaps.get(filename) : null;
    }

    /**
     * Starts a save of currentFilename only when something has changed since the last completed
     * save. startSave itself ignores an empty currentFilename.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Example: after a change at 1000 and a save started at 2000 that reports SAVED,
     * lastSaveMillis is 2000 and this returns false; a status change at 2500 makes it true again.
     * Both fields start at 0, so a new service reports no changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Builds the builder lazily on the "audio_cache" channel, which onCreate creates on API 26 and
     * above. The notification is ongoing and alerts only once, so repeated progress updates stay
     * silent.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if (downloadNotification == null) {
            downloadNotification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return downloadNotification;
    }

    /**
     * ArraySet keeps one entry per key, so a key added both by download and by its DOWNLOADING
     * reply is stored once.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Does nothing for an empty name, a null map, or a file already being saved. The saver intent
     * carries only the filename, so the map is registered under that name first. saveStartMillis
     * marks the start, so a successful save covers only changes made before it.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null)) {
            if (!filename.equals(savingFilename)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cacheMap);
                saveIntent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartMillis = System.currentTimeMillis();
                // On API 26 and above ContextCompat uses startForegroundService, which obliges the
                // started service to call startForeground soon after.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * The notify methods send local broadcasts with the default category, so they reach only
     * receivers in this process that are registered for these AudioCache actions.
     */
    void notifyAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void notifyDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void notifyDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE, for failures not tied to a key. The overload below adds
     * a message and puts the key in FILE.
     */
    void notifyError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    void notifyError(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for both loader and saver cancels, so FILENAME may name a file that was being loaded or
     * one that was being saved.
     */
    void notifyCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void notifyLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false when nothing is pending or key is null.
     */
    boolean isPending(String key) {
        return (pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key));
    }

    /**
     * Skips an empty name and a load already running for it. loadingFilename is set before the
     * loader starts so that its replies can be matched, and a pendingFilename equal to the name is
     * cleared because its wait is over.
     */
    void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loadIntent);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * With no registered map, a fresh empty map becomes current and is registered and loaded, and
     * the previous map is dropped without a merge whatever loadExisting says. With a registered
     * map, that map takes over the listeners, absorbs the previous map if loadExisting is true,
     * and becomes current. currentFilename is switched in both cases.
     */
    void openCache(String filename, boolean loadExisting) {
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(cacheSize(), evictionListener);
            this.cacheMap.statusListener = statusCallback;
            registerCache(filename, this.cacheMap);
            loadCache(filename);
        } else {
            cacheMap.evictionListener = evictionListener;
            cacheMap.statusListener = statusCallback;
            if (loadExisting) {
                if ((this.cacheMap != null) && (cacheMap != this.cacheMap)) {
                    cacheMap.mergeFrom(this.cacheMap);
                }
            }
            this.cacheMap = cacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Saves the current map under filename, which may differ from currentFilename.
     */
    void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * The size argument passed to every AudioCacheMap this service creates.
     */
    static int cacheSize() {
        return 1024;
    }

    /**
     * The setters below forward to the current map and do nothing while it is null.
     */
    @Override
    public void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public void updateProgress(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.updateProgress(key, progress, status);
        }
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public void setCached(String key, boolean refresh) {
        if (cacheMap != null) {
            cacheMap.setCached(key, refresh);
        }
    }

    /**
     * Returns true when the key is already pending, when it is cached with its file on disk, or
     * when a download was started. Returns false for a null or empty key, a missing map, or no
     * network. ignoreCache skips the cache check, so the key is fetched again. Example: a cached
     * key whose file was deleted falls through and is downloaded anew.
     */
    @Override
    public boolean download(String key, boolean ignoreCache, boolean playNow, PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true;
        }
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            if (!ignoreCache) {
                if (cacheMap.isCached(key)) {
                    String path = cacheMap.getPath(key);
                    if (new File(path).exists()) {
                        // A cache hit is reset to READY and answered with ALREADY_IN_CACHE instead
                        // of DOWNLOADED.
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                        notifyAlreadyInCache(key, path);
                        return true;
                    }
                }
            }

            if (NetworkChecker.isAvailable()) {
                // The text is cleared because the builder is shared and may still show the
                // previous download's name.
                Notification notification = notificationBuilder().setContentText("").build();
                // The foreground state and the count go up before the downloader starts, so a
                // reply that arrives later finds the download already counted.
                startDownloadForeground(notification);
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The file name is assigned before getPath is read for TO_PATH, so the path handed
                // to the downloader ends in the new name.
                cacheMap.setFileName(key, cacheMap.createFileName(key));
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
                intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", cacheMap.getPath(key));
                intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", playNow);
                // Stamps the current cache file so that replies can be routed.
                // FileDownloaderReceiver applies a reply here while the stamp still matches
                // currentFilename, and hands a DOWNLOADED reply for another file to
                // AudioCacheUpdater.
                intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                addPendingDownload(key);

                return true;
            }

        }
        return false;
    }

    /**
     * A plain download that uses the cache and does no autoplay.
     */
    @Override
    public boolean download(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true whenever the key is cached, even when the path is empty and nothing is done, or
     * while the deletion is still running. Returns false for an uncached or empty key or when
     * there is no map.
     */
    @Override
    public boolean delete(final String key) {
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            boolean cached = cacheMap.isCached(key);
            if (cached) {
                final String path = cacheMap.getPath(key);
                if ((path != null) && (path.length() > 0)) {
                    if (new File(path).exists()) {
                        // The callback uses whatever cacheMap holds when the task finishes, not
                        // the map held at call time.
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onComplete(final boolean result) {
                                if (result) {
                                    AudioCacheService.this.cacheMap.setCached(key, false);
                                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.READY);
                                    AudioCacheService.this.notifyDeleted(key, path);
                                } else {
                                    AudioCacheService.this.notifyError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        fileDeleteTask.execute(path);
                    } else {
                        cacheMap.setCached(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public CacheItem getItem(String key) {
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String key) {
        return (cacheMap != null) ? cacheMap.hasItem(key) : false;
    }

    @Override
    public boolean isCached(String key) {
        return (cacheMap != null) ? cacheMap.isCached(key) : false;
    }

    @Override
    public String getPath(String key) {
        return (cacheMap != null) ? cacheMap.getPath(key) : "";
    }

    @Override
    public String getFileName(String key) {
        return (cacheMap != null) ? cacheMap.getFileName(key) : "";
    }

    @Override
    public String getDirectory() {
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    /**
     * Each bind returns a new ServiceBinder around this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * broadcastManager is fetched first, since every step below that sends or registers uses it.
     * The channel is created before any download notification is built. loadingFilename and
     * savingFilename start as "" when their receivers are registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map that is null or equal to AudioCacheMap.EMPTY is replaced, so cacheMap is usable
        // before its statusListener is attached.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(cacheSize(), evictionListener);
        }
        cacheMap.statusListener = statusCallback;
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter();
            downloaderFilter.addAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter();
            saverFilter.addAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter();
            loaderFilter.addAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter();
            updaterFilter.addAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Receivers are unregistered first, so no late reply changes state during teardown;
     * saveIfChanged still starts a save, but its reply is no longer heard. The listeners are
     * cleared because the map may stay reachable in the static registry and would otherwise call
     * into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.evictionListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Returning true makes the platform call onRebind rather than onBind when clients bind again
     * after all of them had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent's action, so both the intent and its action must be non-null;
     * START_NOT_STICKY keeps the platform from restarting the service with a null intent after it
     * is killed. START only starts the service, SET_ITEM does nothing, and unknown actions are
     * ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {
            // nothing
        } else if (action.equals("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            // An empty FILENAME falls back to currentFilename. If both are empty, saveCache and
            // loadCache ignore the request.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            // ONLY_IF_CHANGED limits the save to when hasUnsavedChanges is true; without it the
            // current map is saved regardless.
            boolean onlyIfChanged = intent.getBooleanExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            loadCache(filename);
        } else if (action.equals("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            // OVERWRITE here becomes ignoreCache, which means a re-download even of a cached key.
            boolean ignoreCache = intent.getBooleanExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
            boolean playNow = intent.getBooleanExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
            download(key, ignoreCache, playNow, autoplayIntent);
        } else if (action.equals("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            delete(key);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Applies replies from FileDownloader. The AUDIO_CACHE_FILENAME stamp set by download decides
     * the route: a reply applies to the current map when the stamp matches currentFilename or the
     * map already holds the key. A DOWNLOADED reply for another file is also handed to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            boolean currentFile = (filename != null) && (filename.equals(currentFilename));
            // DOWNLOADING marks the key and adds it to pendingDownloads but leaves activeDownloads
            // unchanged.
            if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // cacheMap is read here without a null check. onDestroy unregisters this
                    // receiver before it clears cacheMap.
                    if (currentFile || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);

                    }
                }
            }
            if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (currentFile || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean playNow = intent.getBooleanExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                        PendingIntent pendingIntent;
                        if (playNow) {
                            pendingIntent = intent.getParcelableExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // wasPending must be read before the key is removed below, or isPending
                        // would return false. A reply for the current file counts as pending even
                        // when its key was never added.
                        boolean wasPending = (currentFile) || (isPending(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(key, path);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are recorded through the updater service.
                    if (!currentFile) {
                        // The reply's own extras are copied, and KEY, PATH and the cache filename
                        // are added. A missing filename, key or path skips the hand-off. A key
                        // that the current map also holds is therefore applied in both places.
                        String path = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        if ((filename != null) && (!filename.isEmpty()) &&
                                (key != null) && (!key.isEmpty()) &&
                                (path != null) && (!path.isEmpty())) {
                            Intent updaterIntent = new Intent("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", key);
                            updaterIntent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            // Only the notification is updated; the map is not touched.
            if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (currentFile || cacheMap.hasItem(key)) {
                        long progress = intent.getLongExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        boolean indeterminate = false;
                        String name = "";
                        if (path != null) {
                            // Shows the name after the last '/', or failing that the last '\\'.
                            // For example, "/x/y/tone.mp3" gives "tone.mp3", and a path with
                            // neither separator is shown whole.
                            int slash = path.lastIndexOf('/');
                            if (slash < 0) {
                                slash = path.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                name = path.substring(slash + 1);
                            } else {
                                name = path;
                            }
                        }
                        // Missing byte counts default to 0, and setProgress(0, 0, false) shows no
                        // progress bar.
                        Notification notification = notificationBuilder().setContentText(name).setProgress((int) max, (int) progress, indeterminate).build();
                        // Reuses the foreground id, so the download notification already on screen
                        // is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);

                    }
                }
                return;
            }
            // A cancel sets the CANCELLED status and, if the download was counted, settles the
            // pending entry and activeDownloads; no AudioCache broadcast of its own is sent.
            if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (currentFile || cacheMap.hasItem(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        if (currentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                }
                return;
            }
            if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (currentFile || cacheMap.hasItem(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                        // A non-empty message is sent with the key as FILE; otherwise a generic
                        // error with an empty FILE is sent.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", key);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.notifyError();
                        }
                        // Counted the same way as a cancel: a reply for the current file or for a
                        // pending key lowers activeDownloads once.
                        if (currentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Applies replies from AudioCacheSaver, but only for savingFilename. Each of SAVED, CANCELLED
     * and ERROR clears savingFilename and then starts any load waiting in pendingFilename; only
     * SAVED moves lastSaveMillis.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename))) {
                    // lastSaveMillis is set only here, to the time the save started. A status
                    // change or a merge after that, even while the save ran, stays unsaved.
                    AudioCacheService.this.lastSaveMillis = AudioCacheService.this.saveStartMillis;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFilename = "";
                    // A load that was waiting on this save starts now.
                    if ((AudioCacheService.this.pendingFilename != null) && (AudioCacheService.this.pendingFilename.length() > 0)) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename))) {
                    // notifyCancelled is shared with the loader, so listeners receive the same
                    // CANCELLED action for a cancelled save.
                    AudioCacheService.this.notifyCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if ((AudioCacheService.this.pendingFilename != null) && (AudioCacheService.this.pendingFilename.length() > 0)) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename))) {
                    AudioCacheService.this.notifyError();
                    AudioCacheService.this.savingFilename = "";
                    if ((AudioCacheService.this.pendingFilename != null) && (AudioCacheService.this.pendingFilename.length() > 0)) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
        }
    }
}
