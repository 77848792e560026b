/*
 * Robolectric tests for Audio462338_PlaylistManager, a service that takes LOAD, SAVE, EXPAND and
 * CANCEL intents, and for the Audio462338 screen that uses it. Each request is started with
 * startService. send then waits for the named broadcast and for the manager to stop, and the
 * result is checked in both the broadcast's STATUS extra and the status that readStatus returns.
 * The current playlist is shared static state, set and read with the statically imported
 * setCurrentPlaylist and getCurrentPlaylist. The screen tests launch Audio462338 and check loading
 * or expanding on start, Refresh, saving on stop and the player's notification.
 */
package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.Audio462338_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String P = "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * Broadcast names and extra names use different prefixes, so both must be spelled exactly as
     * the manager builds them.
     */
    private static final String BROADCAST = P + "Audio462338.PlaylistManager.broadcast.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = "Audio462338_playlist.json";
    /**
     * This is the id that builder gives every playlist, and it is the id expected back in
     * PLAYLIST_ID extras.
     */
    private static final String ID = "Audio462338/playlist_0";
    private static final Class<?> PM = Audio462338_PlaylistManager.class;
    /**
     * These are the titles in the track array resources that EXPAND reads. Refresh and a first
     * launch must produce exactly this list.
     */
    private static final List<String> ARRAY_TITLES = Arrays.asList("Bark", "Howl", "Growl");

    private Application app;
    private ActivityController<Audio462338> controller;
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };

    @Before
    public void setUp()
    {
        AppHost.install();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED ERROR".split(" "))
            filter.addAction(BROADCAST + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (controller != null)
            controller.close();
        AppHost.shutdown();
    }

    private Intent intent(String action, String filename)
    {
        Intent intent = new Intent(P + "Audio462338.PlaylistManager.action." + action, null, app, PM);
        // CANCEL is built with a null filename, so it carries no FILENAME extra.
        return (filename == null) ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent load(String filename, long maxAge)
    {
        return intent("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private static Playlist.PlaylistExpander builder(String... titles)
    {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(ID, null);
        // The names serve as both file names and titles, with no descriptions or types.
        builder.setTracks(titles, titles, new String[0], new String[0]);
        // The class name is what the player's notification later opens (see
        // assertNotificationOpensScreen).
        builder.activityClassName = Audio462338.class.getName();
        return builder;
    }

    private Intent expand(String filename, boolean save)
    {
        setCurrentPlaylist(builder().build());
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio462338_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio462338_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio462338_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio462338_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private Intent find(String name)
    {
        return received.stream().filter(i -> (BROADCAST + name).equals(i.getAction())).findFirst().orElse(null);
    }

    private Intent send(Intent intent, String broadcast)
    {
        // Clearing first means find sees only this request's broadcasts. Waiting for the manager
        // to stop ensures its status write has finished before status() reads it.
        received.clear();
        app.startService(intent);
        AppHost.waitFor(broadcast, () -> find(broadcast) != null && !AppHost.isRunning(PM));
        return find(broadcast);
    }

    private void assertBroadcast(Intent intent, String broadcast, PlaylistStatus status)
    {
        assertEquals(status.name(), send(intent, broadcast).getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, status());
    }

    private PlaylistStatus status()
    {
        return readStatus(app);
    }

    private File file()
    {
        return new File(app.getFilesDir(), FILE);
    }

    private static List<String> titles(Playlist playlist)
    {
        return playlist.items.stream().map(item -> item.title).collect(Collectors.toList());
    }

    // SAVE writes the current playlist, LOAD reads back its tracks and modes.
    @Test
    public void saveThenLoadReturnsSamePlaylist()
    {
        Playlist.PlaylistExpander builder = builder("a.wav", "http://h/b.mp3");
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Playlist saved = builder.build();
        // The artist and source are changed after build so that the round trip also covers fields
        // set outside the builder.
        saved.items.get(1).artist = "Rex";
        saved.items.get(1).source = AudioItem.Source.REMOTE;
        saved.setCurrentIndex(1);
        setCurrentPlaylist(saved);
        assertEquals(FILE, send(intent("SAVE", FILE), "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        setCurrentPlaylist(null);
        // The file was just written, so a one-day limit reports FRESH.
        Intent loaded = send(load(FILE, DateUtils.DAY_IN_MILLIS), "PLAYLIST_LOADED");
        assertEquals(ID, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist playlist = getCurrentPlaylist();
        assertEquals(saved.items, playlist.items);
        assertEquals(saved.shuffledItems, playlist.shuffledItems);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.isSameAs(saved) && playlist.loadedFromSaved);

        setCurrentPlaylist(null);
        // SAVE with no current playlist gives an ERROR broadcast and ERROR_SAVING.
        assertBroadcast(intent("SAVE", FILE), "ERROR", PlaylistStatus.ERROR_SAVING);
    }

    // LOAD of a missing, stale, corrupt or unnamed file reports why; age 0 never goes stale.
    @Test
    public void loadReportsMissingStaleAndBadFiles() throws Exception
    {
        assertBroadcast(load("none.json", DateUtils.DAY_IN_MILLIS), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        new Playlist.PlaylistLoader(builder("a.wav").build()).save(app, FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), "UTF-8"));
        // savedAtMillis is moved back 25 hours, which is older than the 24-hour DAY_IN_MILLIS
        // limit, so the load reports STALE.
        json.put("savedAtMillis", System.currentTimeMillis() - 25 * DateUtils.HOUR_IN_MILLIS);
        Files.write(file().toPath(), json.toString().getBytes("UTF-8"));
        assertBroadcast(load(FILE, DateUtils.DAY_IN_MILLIS), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        // A LOAD with no MAX_AGE extra is also STALE, while the intent from createLoadIntent still
        // loads the same 25-hour-old file as FRESH.
        assertBroadcast(intent("LOAD", FILE), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        send(createLoadIntent(app, FILE), "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, status());

        // Truncated JSON with max age 0 is still read and fails as ERROR_LOADING. An empty file
        // name goes to ERROR instead of PLAYLIST_NOT_LOADED.
        Files.write(file().toPath(), "{\"items\":".getBytes("UTF-8"));
        assertBroadcast(load(FILE, 0), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        assertBroadcast(load("", 0), "ERROR", PlaylistStatus.ERROR_LOADING);
    }

    // EXPAND builds the list from the track arrays, hands it to the player that holds that list, then
    // saves it only when asked.
    @Test
    public void expandBuildsFromArraysAndSavesWhenAsked()
    {
        AudioService player = AppHost.service(AudioService.class);
        player.setPlaylist(builder("Bark").build());
        send(expand(FILE, true), "PLAYLIST_SAVED");
        // PLAYLIST_EXPANDED arrives before PLAYLIST_SAVED.
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(ID, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(ARRAY_TITLES, titles(getCurrentPlaylist()));
        assertTrue(player.getPlaylist() == getCurrentPlaylist());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(file().delete());

        // Both SAVE_AFTER_EXPANDING false and an empty file name give exactly one broadcast and
        // status EXPANDED, and no file is written.
        for (Intent noSave : new Intent[] { expand(FILE, false), expand("", true) })
        {
            send(noSave, "PLAYLIST_EXPANDED");
            assertEquals(1, received.size());
            assertEquals(PlaylistStatus.EXPANDED, status());
            assertFalse(file().exists());
        }

        Intent noList = expand(FILE, true);
        setCurrentPlaylist(null);
        assertBroadcast(noList, "ERROR", PlaylistStatus.ERROR_EXPANDING);
    }

    // CANCEL while a load or expand runs ends it with one CANCELLED_* error instead of a result.
    @Test
    public void cancelStopsRunningLoadAndExpand() throws Exception
    {
        // Expanding with a save first leaves a file and a current list, so the cancelled load has
        // something to read and something to leave untouched.
        send(expand(FILE, true), "PLAYLIST_SAVED");
        Playlist before = getCurrentPlaylist();
        cancelWhileRunning(load(FILE, 0), PlaylistStatus.CANCELLED_LOADING);
        assertTrue(before == getCurrentPlaylist());

        cancelWhileRunning(expand(FILE, true), PlaylistStatus.CANCELLED_EXPANDING);
        // The one broadcast from a cancelled expand still carries the playlist ID.
        assertEquals(ID, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    // Holds the status preferences' lock, so the worker waits inside the job until CANCEL is in.
    private void cancelWhileRunning(Intent work, PlaylistStatus status) throws Exception
    {
        // The reflection reads the "mLock" field of the preferences implementation. While the test
        // holds it, the worker blocks as soon as it touches the status preferences.
        Object prefs = app.getSharedPreferences(P + "Audio462338.PlaylistManager", 0);
        Field field = prefs.getClass().getDeclaredField("mLock");
        field.setAccessible(true);
        received.clear();
        synchronized (field.get(prefs))
        {
            app.startService(work);
            // A thread is taken as stuck in the job when it is BLOCKED with onHandleIntent on its
            // stack.
            AppHost.waitFor("worker in the job", () -> Thread.getAllStackTraces().entrySet().stream()
                    .anyMatch(e -> e.getKey().getState() == Thread.State.BLOCKED && Arrays.stream(e.getValue())
                            .anyMatch(frame -> frame.getMethodName().equals("onHandleIntent"))));
            // CANCEL goes in while the worker is still blocked, and the lock is released only
            // after the pump.
            app.startService(intent("CANCEL", null));
            AppHost.pump();
        }
        // IntentService names its worker thread "IntentService[" plus the service name, so the
        // test waits until no such thread remains.
        AppHost.waitFor("worker done", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("IntentService[Audio462338_PlaylistManager")));
        AppHost.pump();
        // Cancellation must replace the result: exactly one broadcast, and it is ERROR.
        assertEquals(1, received.size());
        assertEquals(status.name(), find("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, status());
    }

    private static Playlist playlist(Audio462338 screen) throws Exception
    {
        // The screen keeps its list in a private field, so the test reads it by reflection.
        Field field = Audio462338.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist)field.get(screen);
    }

    private Audio462338 launch()
    {
        // The package's launch intent starts the screen the way an app launch does, and setup
        // drives it through create, start and resume.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Audio462338.class, launch).setup();
        AppHost.settle();
        return controller.get();
    }

    // The foreground notification opens the screen that built the list, marked as coming from it.
    private static void assertNotificationOpensScreen(AudioService player)
    {
        // The content intent is unwrapped to the intent it will fire.
        PendingIntent content = shadowOf(player).getLastForegroundNotification().contentIntent;
        assertNotNull(content);
        Intent open = shadowOf(content).getSavedIntent();
        assertEquals(Audio462338.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    private static MenuItem refreshItem(Audio462338 screen)
    {
        return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    // A saved playlist is loaded through the manager; Refresh expands with a spinner; stop saves.
    @Test
    public void screenLoadsSavedPlaylistRefreshesAndSavesOnStop() throws Exception
    {
        new Playlist.PlaylistLoader(builder("X", "Y").build()).save(app, FILE);
        Audio462338 screen = launch();
        // Loading the saved file on start is also followed by a save, so the test waits for both
        // broadcasts and for the manager to stop.
        AppHost.waitFor("saved list", () -> find("PLAYLIST_LOADED") != null && find("PLAYLIST_SAVED") != null
                && !AppHost.isRunning(PM));
        assertTrue(playlist(screen).loadedFromSaved);
        assertEquals(Arrays.asList("X", "Y"), titles(playlist(screen)));
        RecyclerView recycler = (RecyclerView)screen.findViewById(R.id.recycler);
        assertEquals(2, recycler.getAdapter().getItemCount());

        MenuItem refresh = refreshItem(screen);
        received.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the expand runs, the Refresh item shows a ProgressBar as its action view, and the
        // view is cleared once EXPANDED arrives.
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        AppHost.waitFor("expanded", () -> find("PLAYLIST_EXPANDED") != null);
        assertNull(MenuItemCompat.getActionView(refresh));
        AppHost.waitFor("saved", () -> find("PLAYLIST_SAVED") != null && !AppHost.isRunning(PM));
        assertEquals(ARRAY_TITLES, titles(playlist(screen)));
        assertEquals(3, recycler.getAdapter().getItemCount());

        // The file is deleted first, so the file found after stop proves that stopping saved it.
        // It is then read back with PlaylistLoader and compared item by item.
        assertTrue(file().delete());
        controller.pause().stop();
        AppHost.waitFor("saved on stop", () -> file().exists() && !AppHost.isRunning(PM));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertEquals(playlist(screen).items, new Playlist(loader, app).items);
    }

    // A first launch finds no file, expands from the arrays, plays track 1 and offers Refresh; leaving
    // saves, and the next launch loads that file with the modes of preferences.
    @Test
    public void firstLaunchExpandsThenNextLaunchLoadsSavedFile() throws Exception
    {
        Audio462338 screen = launch();
        // With no file the load reports NOT_FOUND, so the screen expands from the arrays.
        assertEquals(PlaylistStatus.NOT_FOUND.name(), find("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertFalse(playlist(screen).loadedFromSaved);
        assertEquals(ARRAY_TITLES, titles(playlist(screen)));
        assertEquals(3, ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertNull(MenuItemCompat.getActionView(refreshItem(screen)));
        AudioService player = AppHost.service(AudioService.class);
        // "Bark" is the first title in the arrays, so the player starts with track 1.
        AppHost.waitFor("track 1", () -> player.isPlaying() && "Bark".equals(player.getTrackTitle()));
        assertNotificationOpensScreen(player);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        // The file is deleted before leaving, so the file the next launch loads is the one written
        // on stop, with shuffle on.
        assertTrue(file().delete());
        controller.pause().stop().destroy();
        AppHost.waitFor("saved on stop", () -> file().exists() && !AppHost.isRunning(PM));

        received.clear();
        screen = launch();
        // The second launch must load that file instead of expanding, and a SAVED status follows.
        assertEquals(ID, find("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(playlist(screen).loadedFromSaved);
        assertEquals(ARRAY_TITLES, titles(playlist(screen)));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist(screen).shuffleMode);
        assertEquals(PlaylistStatus.SAVED, status());
        AppHost.waitFor("loaded list playing", () -> player.isPlaying() && player.getPlaylist().loadedFromSaved);
        assertNotificationOpensScreen(player);
    }
}
