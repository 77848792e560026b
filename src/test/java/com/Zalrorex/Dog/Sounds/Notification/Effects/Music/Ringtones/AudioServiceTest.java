/*
 * Robolectric tests that drive AudioService with start intents and check its state, its foreground
 * notification and the local broadcasts it sends. setUp binds to the service and keeps the
 * instance, and it collects four broadcast actions into sent. Tests then install a playlist
 * directly, send command intents through send, which pumps AppHost afterwards, and compare now()
 * strings such as "Playing 1 howl". endTrack advances the main looper past AppHost.TRACK_DURATION
 * so that a track finishes. tearDown unregisters the receiver before AppHost.shutdown.
 */
package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioService.PlayerState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Every action and extra name is this prefix plus a suffix, for example P + "broadcast.ERROR"
     * or P + "extra.TRACK_INDEX".
     */
    private static final String P = "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts are kept in arrival order, because broadcastsFollowPlayback compares the whole
     * sequence and unplayableSourceReportsError reads the last entry.
     */
    private final List<Intent> sent = new ArrayList<>();
    private AudioService service;
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            sent.add(intent);
        }
    };

    @Before
    public void setUp()
    {
        AppHost.install();
        IntentFilter filter = new IntentFilter();
        // The filter also needs the DEFAULT category: an intent matches only if every category it
        // carries is in the filter.
        for (String a : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR" })
            filter.addAction(P + "broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The bind uses the START intent with BIND_AUTO_CREATE, so binding alone creates the
        // service.
        app.bindService(cmd("START"), new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                // The binder exposes the running instance through serviceReference, which lets
                // tests call getState, seekTo and the rest directly.
                service = (AudioService)((ServiceBinder)binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback arrives asynchronously, so each test waits here until service is
        // set.
        AppHost.waitFor("binding", () -> service != null);
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        AppHost.shutdown();
    }

    private Intent cmd(String action)
    {
        return new Intent(P + "audio.action." + action, null, app, AudioService.class);
    }

    private Intent play(int index)
    {
        return cmd("PLAY").putExtra(P + "extra.TRACK_INDEX", index);
    }

    private void send(Intent... intents)
    {
        // All intents are started before a single pump, so send(PREV, PREV) applies both steps
        // before the next assertion.
        for (Intent intent : intents)
            app.startService(intent);
        AppHost.pump();
    }

    private static Playlist list(String id, Playlist.RepeatMode repeat, String... files)
    {
        // Each title is the file name without ".wav" ("howl.wav" gives "howl"), and that title is
        // what now() reports.
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++)
            titles[i] = files[i].replace(".wav", "");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Dogs");
        // repeat may be null; tests that never reach the end of a track pass null.
        expander.repeatMode = repeat;
        expander.setTracks(files, titles, new String[0], new String[0]);
        return expander.build();
    }

    private Playlist three(Playlist.RepeatMode repeat)
    {
        // Indexes are 0 bark, 1 howl and 2 growl. The list is returned so a test can change its
        // shuffle fields after the service holds it.
        Playlist p = list("dogs", repeat, "bark.wav", "howl.wav", "growl.wav");
        service.setPlaylist(p);
        return p;
    }

    private String now()
    {
        return service.getState() + " " + service.getPlaylist().getCurrentIndex() + " " + service.getTrackTitle();
    }

    private void endTrack()
    {
        // Idling TRACK_DURATION + 1 ms lets the track's completion fire, and the pump after it
        // delivers whatever that completion starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_DURATION + 1));
        AppHost.pump();
    }

    // START and binding, then PLAY, PAUSE, resume, NEXT, PREV, STOP sent as intents.
    @Test
    public void intentsDrivePlayback()
    {
        // A second START after binding must leave the service running and Stopped.
        send(cmd("START"));
        assertTrue(AppHost.isRunning(AudioService.class));
        assertEquals(Stopped, service.getState());
        three(Playlist.RepeatMode.OFF);
        send(play(1));
        assertEquals("Playing 1 howl", now());
        assertEquals("howl", shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send(cmd("PAUSE"));
        assertEquals("Paused 1 howl", now());
        send(cmd("PLAY"));
        assertEquals("Playing 1 howl", now());
        assertTrue(service.getPosition() >= 1000);
        send(cmd("NEXT"));
        assertEquals("Playing 2 growl", now());
        send(cmd("PREV"), cmd("PREV"));
        assertEquals("Playing 0 bark", now());
        send(cmd("STOP"));
        assertEquals(Stopped, service.getState());
        assertFalse(service.hasTrack());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    // A PLAY for a list the service lacks sends PLAYLIST_LOAD_INTENT and plays once loaded.
    @Test
    public void playForMissingListLoadsItFirst() throws Exception
    {
        // The saved list has id "saved" and a reversed order, so its index 2 is bark. The service
        // still holds "dogs".
        new Playlist.PlaylistLoader(list("saved", null, "growl.wav", "howl.wav", "bark.wav"))
                .save(app, "Audio462338_playlist.json");
        three(Playlist.RepeatMode.OFF);
        Intent load = Audio462338_PlaylistManager.createLoadIntent(app, "Audio462338_playlist.json");
        // The PLAY names a list id the service does not hold and carries a PendingIntent for the
        // manager's LOAD, which the service must fire before it plays.
        send(play(2).putExtra(P + "extra.PLAYLIST_ID", "saved")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        AppHost.waitFor("loaded list playing", () -> service.isPlaying());
        assertEquals("saved", service.getPlaylist().id);
        assertEquals("Playing 2 bark", now());
    }

    // Rule: a track's end moves on by repeat mode (ONE_TRACK, OFF, ALL_TRACKS) and shuffle order.
    @Test
    public void trackEndFollowsRepeatAndShuffle()
    {
        // With ONE_TRACK, the end of howl restarts howl at index 1.
        three(Playlist.RepeatMode.ONE_TRACK);
        send(play(1));
        endTrack();
        assertEquals("Playing 1 howl", now());
        // With ALL_TRACKS, the end of the last track (index 2) wraps to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(play(2));
        endTrack();
        assertEquals("Playing 0 bark", now());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(play(2));
        endTrack();
        assertEquals(Stopped, service.getState());
        Playlist p = three(Playlist.RepeatMode.OFF);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle order 2, 0, 1: starting at growl, track ends step to bark, then howl, then stop,
        // because repeat is OFF.
        p.shuffledItems = Arrays.asList(2, 0, 1);
        send(play(2));
        endTrack();
        assertEquals("Playing 0 bark", now());
        endTrack();
        assertEquals("Playing 1 howl", now());
        endTrack();
        assertEquals(Stopped, service.getState());
    }

    // Rule: an unplayable source ends in Stopped and an ERROR broadcast naming the track.
    @Test
    public void unplayableSourceReportsError()
    {
        // "missing.wav" is the unplayable track, and its title "missing" appears in the error
        // message.
        service.setPlaylist(list("dogs", null, "bark.wav", "missing.wav"));
        send(play(1));
        assertEquals(Stopped, service.getState());
        Intent last = sent.get(sent.size() - 1);
        assertEquals(P + "broadcast.ERROR", last.getAction());
        assertEquals("Unable to play missing", last.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertFalse(service.hasTrack());
    }

    // Rule: a remote track plays from the audio cache's file when cached, else (and live streams always) from its URL.
    @Test
    public void remoteTrackPlaysFromCacheOrStreams() throws Exception
    {
        // The cache entry is marked cached with a file name, and that file is created, so the
        // first track can play from disk.
        String url = "http://127.0.0.1:9/a.mp3";
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setCached(url, true);
        cache.setFileName(url, "a.mp3");
        new File(cache.getDirectory()).mkdirs();
        new File(cache.getDirectory(), "a.mp3").createNewFile();
        AudioCacheService.registerCache("audio_cache.dat", cache);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("web", "Web");
        // There are no titles, so now() shows the URL. Track 0 is remote and cached, track 1 is
        // remote and uncached, and track 2 reuses the cached URL but is typed "live".
        expander.setTracks(new String[] { url, "http://127.0.0.1:9/b.mp3", url }, new String[0], new String[0],
                new String[] { "remote", "remote", "live" });
        service.setPlaylist(expander.build());
        send(play(0));
        assertEquals("Playing 0 " + url, now());
        assertFalse(service.isStreaming());
        send(cmd("NEXT"));
        assertTrue(service.isPlaying() && service.isStreaming());
        send(cmd("NEXT"));
        assertTrue(service.isPlaying() && service.isStreaming());
    }

    // Rule: the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED and POSITION_CHANGED broadcasts the screen follows.
    @Test
    public void broadcastsFollowPlayback()
    {
        three(Playlist.RepeatMode.OFF);
        send(play(0));
        // The pump delivers the POSITION_CHANGED broadcast. The upper bound of 1600 allows for a
        // little playback after the seek.
        service.seekTo(1500);
        AppHost.pump();
        assertTrue(service.getPosition() >= 1500 && service.getPosition() < 1600);
        send(cmd("PAUSE"), cmd("STOP"));
        List<String> seen = new ArrayList<>();
        for (Intent i : sent)
        {
            // Removing P plus "broadcast." (10 characters) leaves the bare action, such as
            // "STATE_CHANGED".
            String a = i.getAction().substring(P.length() + 10);
            // A missing extra renders as "null" or -1, so a state broadcast reads like
            // "STATE_CHANGED Playingnull-1".
            seen.add(a + " " + i.getStringExtra(P + "extra.STATE") + i.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
                    + i.getIntExtra(P + "extra.SEEK_POSITION", -1));
        }
        // Expected order: the bark text, Preparing, Playing, the 1500 seek, Paused, Stopped, and a
        // final text change after stopping.
        assertEquals("[NOW_PLAYING_TEXT_CHANGED nullbark-1, STATE_CHANGED Preparingnull-1, "
                + "STATE_CHANGED Playingnull-1, POSITION_CHANGED nullnull1500, STATE_CHANGED Pausednull-1, "
                + "STATE_CHANGED Stoppednull-1, NOW_PLAYING_TEXT_CHANGED null-1]", seen.toString());
    }

    // Rule: playlistExpanded swaps in a fresh list of the same playlist, keeping the current track.
    @Test
    public void expandedListKeepsCurrentTrack() throws Exception
    {
        Playlist old = three(Playlist.RepeatMode.OFF);
        send(play(1));
        AudioService.playlistExpanded(list("other", null, "howl.wav"));
        AudioService.playlistExpanded(list("dogs", null));
        AppHost.pump();
        assertSame(old, service.getPlaylist());
        Playlist fresh = list("dogs", null, "growl.wav", "bark.wav", "howl.wav");
        // The call comes from a separate thread, and the swap is visible only after the following
        // pump.
        Thread worker = new Thread(() -> AudioService.playlistExpanded(fresh));
        worker.start();
        worker.join();
        AppHost.pump();
        assertSame(fresh, service.getPlaylist());
        // howl sits at index 2 in the fresh order, and the new list keeps the Playing state.
        assertEquals(2, fresh.getCurrentIndex());
        assertEquals(Playing, fresh.playerState);
        // howl is last in the fresh list and repeat is OFF, so its end stops playback.
        endTrack();
        assertEquals(Stopped, service.getState());
    }
}
