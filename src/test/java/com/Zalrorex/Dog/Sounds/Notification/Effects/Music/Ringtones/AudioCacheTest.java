/*
 * Tests the audio cache service under Robolectric, either through the screen's context menu or by
 * starting cache intents directly, against a local HTTP server with three answers: a fixed
 * 40000-byte track, a 2,000,000-byte track sent slowly, and an HTML page. A local broadcast
 * receiver collects every cache broadcast into seen, and await pumps AppHost until a matching
 * action arrives. setUp must run AppHost.install before registering that receiver, and tearDown
 * shuts AppHost down before stopping the server and its threads.
 */
package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Package prefix from which every intent action, broadcast action ("AudioCache.broadcast.X")
     * and, through E, every extra name is built.
     */
    private static final String P = "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String E = P + "extra.";
    /**
     * setUp fills it with (byte)i, so the pattern repeats every 256 bytes; downloaded files are
     * compared with it byte for byte.
     */
    private static final byte[] BODY = new byte[40000];
    /**
     * Declared length of /slow.mp3; at 8000 bytes per 40 ms that is 250 chunks and at least 10
     * seconds of sleeping, so a download of it is still running while the cancel test acts.
     */
    private static final int SLOW = 2000000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every cache broadcast since setUp or the last clear, in arrival order; seen(what) returns
     * the first match.
     */
    private final List<Intent> seen = new CopyOnWriteArrayList<>();
    /**
     * Counts requests for /a.mp3, made on server threads, so a test can show that a cached track
     * is not fetched again.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private ExecutorService executor;
    private HttpServer server;

    @Before
    public void setUp() throws IOException
    {
        // Must come first: install drops the LocalBroadcastManager instance, so the getInstance
        // call below creates the new one that the app will also use; registering earlier would
        // attach the receiver to the dropped instance.
        AppHost.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < BODY.length; i++)
            BODY[i] = (byte)i;
        executor = Executors.newCachedThreadPool();
        // Port 0 lets the system choose a free port, which url() reads back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/a.mp3", exchange ->
        {
            hits.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A declared length equal to BODY.length gives a fixed-length response.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(BODY);
            }
        });
        server.createContext("/slow.mp3", exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Every byte written is zero; only the declared length and the pace matter here.
            exchange.sendResponseHeaders(200, SLOW);
            try (OutputStream out = exchange.getResponseBody())
            {
                for (int sent = 0; sent < SLOW; sent += 8000)
                {
                    out.write(new byte[8000]);
                    out.flush();
                    Thread.sleep(40);
                }
            }
            catch (IOException | InterruptedException ignore)
            {
            }
        });
        // Answers with text/html despite the .mp3 path; htmlAnswerIsRefused expects the error
        // message to mention that type.
        server.createContext("/page.mp3", exchange ->
        {
            byte[] page = "<html><body>moved</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(page);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED", "ALREADY_IN_CACHE" })
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                seen.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // shutdown clears the two cache names the app uses; other.dat is registered only by one
        // test, so it is cleared here as well.
        AppHost.shutdown();
        AudioCacheService.registerCache("other.dat", null);
        server.stop(0);
        // Interrupts handler threads still sleeping in the /slow.mp3 loop.
        executor.shutdownNow();
    }

    // The screen downloads a remote track (group 11) and plays its file; a cached one is not fetched again; group 19 deletes it
    @Test
    public void screenDownloadsPlaysAndDeletes() throws Exception
    {
        Audio462338 screen = launch("/a.mp3");
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        String url = url("/a.mp3");
        // launch placed the remote track second in the playlist, after the bundled bark.wav; this
        // menu item has id 1 and group 11.
        screen.onContextItemSelected(item(11, 1));
        Intent done = await("DOWNLOADED");
        String path = done.getStringExtra(E + "TO_PATH");
        assertEquals(url, done.getStringExtra(E + "FROM_URI"));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
        AudioService player = AppHost.service(AudioService.class);
        // Autoplay must reach the downloaded url, and isStreaming being false shows it plays the
        // local file.
        AppHost.waitFor("autoplay", () -> player.isPlaying() && url.equals(player.getCurrentItem().url));
        assertFalse(player.isStreaming());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The cache file is written asynchronously after the download, so its appearance is
        // awaited rather than asserted.
        AppHost.waitFor("cache saved", () -> app.getFileStreamPath("audio_cache.dat").exists());

        screen.onContextItemSelected(item(11, 1));
        // Together with hits staying at 1, this shows a second request for a cached url makes no
        // HTTP request.
        await("ALREADY_IN_CACHE");
        assertEquals(1, hits.get());
        assertTrue(shadowOf(cache).isForegroundStopped());

        screen.onContextItemSelected(item(19, 1));
        assertEquals(path, await("DELETED").getStringExtra(E + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
    }

    // A running download shows its progress notification; group 13 cancels it and leaves no file
    @Test
    public void screenCancelsRunningDownload() throws Exception
    {
        Audio462338 screen = launch("/slow.mp3");
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        String url = url("/slow.mp3");
        screen.onContextItemSelected(item(12, 1));
        // The notification manager is taken from the cache service's context, where the progress
        // notification is posted.
        ShadowNotificationManager notifications = shadowOf((NotificationManager)cache.getSystemService(Context.NOTIFICATION_SERVICE));
        // Progress max equal to SLOW, the server's declared length, shows the download has read
        // the response headers and is under way.
        AppHost.waitFor("progress", () ->
        {
            Notification n = notifications.getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == SLOW;
        });
        // Read before cancelling, so the final file and its .part companion can both be checked
        // afterwards.
        String path = cache.getPath(url);
        assertEquals(new File(path).getName(), notifications.getNotification(R.id.audio_download_notification)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(url).status);

        screen.onContextItemSelected(item(13, 1));
        AppHost.waitFor("cancel", () -> cache.getItem(url).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        // No DOWNLOADED broadcast may arrive for a cancelled download.
        assertNull(seen("DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    // A DOWNLOAD intent for a text/html answer ends in ERROR with no file
    @Test
    public void htmlAnswerIsRefused()
    {
        String url = url("/page.mp3");
        // Sent straight to the service without a screen; AppHost.pump hands it to onStartCommand.
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(E + "FROM_URI", url));
        Intent error = await("ERROR");
        assertTrue(error.getStringExtra(E + "ERROR_MESSAGE").contains("text/html"));
        // The ERROR broadcast carries the requested url in its FILE extra.
        assertEquals(url, error.getStringExtra(E + "FILE"));
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getPath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    // Binding opens audio_cache.dat as saved (AudioCacheSaver, AudioCacheLoader) and merges and deletes Audio462338_cache.dat
    @Test
    public void screenOpensSavedCacheAndMergesOwnFile() throws Exception
    {
        // Each saveAs saves the current map and then shuts AppHost down, so the following entries
        // go into a new service instance: Audio462338_cache.dat holds only own.mp3, and
        // audio_cache.dat holds one.mp3 and two.mp3.
        entry("http://h/own.mp3", "own.mp3", true, CacheItem.Status.DOWNLOADED, 0);
        saveAs("Audio462338_cache.dat");
        entry("http://h/one.mp3", "one.mp3", true, CacheItem.Status.DOWNLOADED, 42);
        entry("http://h/two.mp3", "", false, CacheItem.Status.CANCELLED, 7);
        saveAs("audio_cache.dat");
        launch(null);
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        AppHost.waitFor("merge", () -> cache.hasItem("http://h/own.mp3") && cache.hasItem("http://h/one.mp3")
                && !app.getFileStreamPath("Audio462338_cache.dat").exists());
        assertEquals("true one.mp3 DOWNLOADED 42", text(cache.getItem("http://h/one.mp3")));
        // An empty file name gives two spaces in text(), between "false" and the status.
        assertEquals("false  CANCELLED 7", text(cache.getItem("http://h/two.mp3")));
        assertEquals("true own.mp3 DOWNLOADED 0", text(cache.getItem("http://h/own.mp3")));
        assertTrue(AudioCacheService.isNotFound(app, "Audio462338_cache.dat"));
        assertEquals("audio_cache.dat", cache.currentFilename);
        // The service works on the very map registered under audio_cache.dat, compared by
        // identity.
        assertSame(cache.cacheMap, AudioCacheService.getCache("audio_cache.dat"));
    }

    // A change made while a save is running counts as unsaved, so SAVE_CACHE with ONLY_IF_CHANGED writes it
    @Test
    public void changeDuringSaveIsSavedNextTime() throws Exception
    {
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        entry("http://h/one.mp3", "one.mp3", false, CacheItem.Status.DOWNLOADED, 0);
        // LocalBroadcastManager's receiver table is read by reflection; holding its monitor keeps
        // the saver thread BLOCKED when it tries to broadcast SAVED, after it has written the
        // file.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        synchronized (receivers.get(LocalBroadcastManager.getInstance(app)))
        {
            app.startService(save("audio_cache.dat", false));
            // The saver is recognised by its IntentService thread name and BLOCKED state, so the
            // status change below lands while that save is still running.
            AppHost.waitFor("file written, SAVED held", () -> Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals("IntentService[AudioCacheSaver]") && t.getState() == Thread.State.BLOCKED));
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            cache.setStatus("http://h/one.mp3", CacheItem.Status.READY);
        }
        // Leaving the synchronized block releases the first save's SAVED; clearing seen afterwards
        // makes the next await wait for the second save.
        await("SAVED");
        seen.clear();
        app.startService(save("audio_cache.dat", true));
        await("SAVED");
        // The file is read back directly, so the assertion does not depend on the service's
        // in-memory map.
        AudioCacheMap saved = AudioCacheMap.read(app.openFileInput("audio_cache.dat"), 8, new AtomicBoolean());
        assertEquals(CacheItem.Status.READY, saved.getItem("http://h/one.mp3").status);
    }

    // The sync run at binding (back on the screen once its list is in) resets a DOWNLOADED entry whose file
    // is gone to NONE and pins one whose file exists
    @Test
    public void bindingSyncsEntriesWithFiles() throws Exception
    {
        // kept.wav exists in the cache directory for growl.wav's entry, while gone.wav is never
        // created for howl.wav's.
        File kept = new File(AppHost.service(AudioCacheService.class).getDirectory(), "kept.wav");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), BODY);
        entry("howl.wav", "gone.wav", false, CacheItem.Status.DOWNLOADED, 0);
        entry("growl.wav", "kept.wav", false, CacheItem.Status.DOWNLOADED, 0);
        saveAs("audio_cache.dat");
        // LOAD_CACHE registers the saved map before the screen opens; getCache turning non-null
        // marks that the load is done.
        app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(E + "FILENAME", "audio_cache.dat"));
        AppHost.waitFor("load", () -> AudioCacheService.getCache("audio_cache.dat") != null);
        ActivityController<Audio462338> screen = Robolectric.buildActivity(Audio462338.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        AppHost.settle();
        // Leaves the screen and returns after settle, so the screen comes back once its list is
        // in.
        screen.pause().stop().start().resume();
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        AppHost.waitFor("sync", () -> cache.getItem("howl.wav").status == CacheItem.Status.NONE && cache.isCached("growl.wav"));
        assertFalse(cache.isCached("howl.wav"));
    }

    // A download that ends for another cache file is recorded in that file by AudioCacheUpdater, then autoplays
    @Test
    public void downloadForOtherCacheGoesThroughUpdater() throws Exception
    {
        List<Intent> played = new CopyOnWriteArrayList<>();
        // A real receiver is the target of the PendingIntent passed to download; played records
        // that it fired.
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                played.add(intent);
            }
        }, new IntentFilter("test.PLAY"));
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        String url = url("/a.mp3");
        // other.dat is open when the download starts and audio_cache.dat when it ends, so the
        // result has to be written to other.dat instead of the open map.
        cache.openCache("other.dat", false);
        assertTrue(cache.download(url, false, true, play));
        cache.openCache("audio_cache.dat", false);
        String path = await("DOWNLOADED").getStringExtra(E + "TO_PATH");
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        AudioCacheMap other = AudioCacheMap.read(app.openFileInput("other.dat"), 8, new AtomicBoolean());
        assertTrue(other.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getItem(url).status);
        assertEquals(path, other.getPath(url));
        // The open cache gains no entry for a download that belongs to other.dat.
        assertFalse(cache.hasItem(url));
        AppHost.waitFor("autoplay", () -> !played.isEmpty());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    // Past its capacity the cache drops the least recently used entry with its file and broadcasts DELETED
    @Test
    public void evictionDeletesLeastRecentlyUsedFile() throws Exception
    {
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        File file = new File(cache.getDirectory(), "old.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BODY);
        // used.mp3 is added first and old.mp3 second, then getItem touches used.mp3, which leaves
        // old.mp3 least recently used.
        cache.setStatus("http://h/used.mp3", CacheItem.Status.READY);
        cache.cacheMap.setFileName("http://h/old.mp3", "old.mp3");
        cache.setCached("http://h/old.mp3", true);
        cache.getItem("http://h/used.mp3");
        // Adds cacheSize()-1 entries to the two above, one past capacity: with a capacity of 10, i
        // runs 2..10, adding 9 for 11 in all.
        for (int i = 2; i <= AudioCacheService.cacheSize(); i++)
            cache.setStatus("http://h/" + i, CacheItem.Status.QUEUED);
        Intent deleted = await("DELETED");
        assertEquals("http://h/old.mp3", deleted.getStringExtra(E + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(E + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.hasItem("http://h/old.mp3"));
        assertTrue(cache.hasItem("http://h/used.mp3"));
    }

    /**
     * A non-null path writes a two-track playlist (bundled bark.wav, then the remote url) before
     * the screen starts, and waits until the list shows both tracks.
     */
    private Audio462338 launch(String remotePath) throws IOException
    {
        if (remotePath != null)
        {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio462338/playlist_0", null);
            expander.activityClassName = Audio462338.class.getName();
            expander.setTracks(new String[] { "bark.wav", url(remotePath) }, new String[] { "Bark", "Remote" },
                    new String[] { "", "" }, new String[] { "asset", "remote" });
            new Playlist.PlaylistLoader(expander.build()).save(app, "Audio462338_playlist.json");
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Audio462338 screen = Robolectric.buildActivity(Audio462338.class, intent).setup().get();
        AppHost.settle();
        if (remotePath != null)
        {
            RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
            AppHost.waitFor("saved playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        }
        return screen;
    }

    /**
     * Writes straight into the current service's map; updateProgress sets the progress and the
     * status together.
     */
    private void entry(String key, String fileName, boolean pinned, CacheItem.Status status, int progress)
    {
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        cache.cacheMap.setFileName(key, fileName);
        cache.setCached(key, pinned);
        cache.updateProgress(key, progress, status);
    }

    private Intent save(String filename, boolean onlyIfChanged)
    {
        return new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(E + "FILENAME", filename).putExtra(E + "ONLY_IF_CHANGED", onlyIfChanged);
    }

    /**
     * Clears seen so await sees this save's SAVED, then shuts AppHost down so later entries start
     * in a new service.
     */
    private void saveAs(String filename)
    {
        seen.clear();
        app.startService(save(filename, false));
        await("SAVED");
        AppHost.shutdown();
    }

    /**
     * Renders an entry as "pinned fileName status progress" for compact comparisons.
     */
    private static String text(CacheItem item)
    {
        return item.pinned + " " + item.fileName + " " + item.status + " " + item.progress;
    }

    /**
     * The index becomes the RoboMenuItem's id and the group its group id, which
     * onContextItemSelected receives.
     */
    private static RoboMenuItem item(int group, int index)
    {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Returns the earliest matching broadcast, or null; an older broadcast of the same action
     * keeps being found until seen is cleared.
     */
    private Intent seen(String what)
    {
        for (Intent intent : seen)
        {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + what))
                return intent;
        }
        return null;
    }

    /**
     * Pumps AppHost until the broadcast arrives, failing after AppHost.waitFor's ten-second limit.
     */
    private Intent await(String what)
    {
        AppHost.waitFor(what, () -> seen(what) != null);
        return seen(what);
    }
}
