package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a Playlist with MediaPlayer. Screens bind to it through ServiceBinder and
 * drive it with PLAY, PAUSE, STOP, PREV and NEXT intents; it reports what it does through local
 * broadcasts and stays in the foreground while a track plays.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener
{
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.audio.action.STOP";
    private static final String ACTION_PREV = "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.audio.action.PREV";
    private static final String ACTION_NEXT = "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.audio.action.NEXT";

    private static final String NOTIFICATION_CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, so the playlist manager can hand lists over through the static methods.
     */
    private static AudioService instance;

    /**
     * Index the service starts from when it auto-plays a list given through playlistLoaded.
     */
    public int startIndex;

    private boolean autoPlay;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    /**
     * Id of the list a PLAY waits for while the playlist manager loads it (null when none), and the
     * track it then plays.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
            handlePlay(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_PREV.equals(action))
        {
            if (playlist != null && playlist.previous())
                startTrack(playlist.getCurrentIndex());
        }
        else if (ACTION_NEXT.equals(action))
        {
            if (playlist != null && playlist.advance(Playlist.Advance.MANUAL))
                startTrack(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    //region Public API

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public void setPlaylist(Playlist p)
    {
        playlist = p;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Whether the service starts playing by itself (from startIndex) when the playlist manager
     * hands it a list that no PLAY is waiting for. Used once, then cleared.
     */
    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public PlayerState getState()
    {
        return state;
    }

    public void seekTo(int millis)
    {
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused))
        {
            player.seekTo(millis);
            Intent intent = new Intent("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", millis);
            send(intent);
        }
    }

    /**
     * True while a track is loaded in the player (preparing, playing or paused).
     */
    public boolean hasTrack()
    {
        return player != null && currentItem != null;
    }

    public String getTrackTitle()
    {
        return titleOf(currentItem);
    }

    /**
     * The track the service is on, or was last on; null before the first one.
     */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public int getDuration()
    {
        return isReady() ? player.getDuration() : -1;
    }

    public int getPosition()
    {
        return isReady() ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    /**
     * True when the current track plays from its URL rather than from the assets or the cache.
     */
    public boolean isStreaming()
    {
        return streaming;
    }

    /**
     * True when the service holds a playlist and is stopped, ready to play it.
     */
    public boolean isLoaded()
    {
        return playlist != null && state == PlayerState.Stopped;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null && playlist.shuffleMode != null)
                ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null && playlist.repeatMode != null)
                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode m)
    {
        if (playlist != null)
            playlist.repeatMode = m;
    }

    /**
     * Called by the playlist manager (on its worker thread) with a list it loaded. A PLAY waiting
     * for that list plays it now; otherwise, with auto-play set, the list plays from startIndex.
     */
    public static void playlistLoaded(final Playlist p)
    {
        runOnMain(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;
                if (service == null || p == null)
                    return;

                if (service.pendingPlaylistId != null)
                {
                    if (service.pendingPlaylistId.equals(p.id))
                    {
                        service.pendingPlaylistId = null;
                        service.playlist = p;
                        service.play(service.pendingIndex);
                    }
                }
                else if (service.autoPlay)
                {
                    service.autoPlay = false;
                    service.playlist = p;
                    service.play(service.startIndex);
                }
            }
        });
    }

    /**
     * Called by the playlist manager with the fresh version of a list. The service takes it when it
     * is the list it holds and has items, keeping the current track by its URL.
     */
    public static void playlistExpanded(final Playlist p)
    {
        runOnMain(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;
                if (service == null || p == null || p.size() == 0
                        || service.playlist == null || !service.playlist.isSameAs(p))
                {
                    return;
                }

                AudioItem current = (service.currentItem != null)
                        ? service.currentItem : service.playlist.getCurrentItem();
                for (int i = 0; i < p.size(); i++)
                {
                    if (AudioItem.isSameTrack(current, p.getItem(i)))
                    {
                        p.setCurrentIndex(i);
                        break;
                    }
                }
                p.playerState = service.state;
                service.playlist = p;
            }
        });
    }

    //endregion

    //region MediaPlayer callbacks

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if (mp != player)
            return;

        mp.start();
        setState(PlayerState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player)
            return;

        if (playlist != null && playlist.advance(Playlist.Advance.TRACK_ENDED))
            startTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == player)
            fail();
        return true;
    }

    //endregion

    //region Playback

    /**
     * Handles PLAY. With a PLAYLIST_ID other than the held list's, the list is loaded through the
     * PLAYLIST_LOAD_INTENT first and the track plays once playlistLoaded delivers it.
     */
    private void handlePlay(Intent intent)
    {
        int index = intent.getIntExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", -1);
        playerType = intent.getIntExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", playerType);
        String playlistId = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID");

        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            PendingIntent load = intent.getParcelableExtra(
                    "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT");
            if (load != null)
            {
                try
                {
                    load.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    pendingPlaylistId = null;
                }
            }
            return;
        }

        play(index);
    }

    /**
     * Plays a track of the held list (-1: its current index, or 0), resuming it when the service
     * is paused on that same track.
     */
    private void play(int index)
    {
        if (playlist == null)
            return;

        if (index < 0)
            index = Math.max(playlist.getCurrentIndex(), 0);

        if (state == PlayerState.Paused && player != null
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index)))
        {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlayerState.Playing);
            startForeground(NOTIFICATION_ID, buildNotification());
            return;
        }

        startTrack(index);
    }

    /**
     * Starts a track afresh: from the assets, from the audio cache's file, or streamed from its
     * URL; playback begins in onPrepared.
     */
    private void startTrack(int index)
    {
        if (!playlist.canPlay(index))
            return;

        releasePlayer();
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        boolean changed = !AudioItem.isSameTrack(currentItem, item);
        currentItem = item;
        if (changed)
            send(new Intent("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED"));
        sendNowPlaying(titleOf(item));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        (folder == null || folder.isEmpty()) ? item.url : folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else
            {
                String path = (item.source == AudioItem.Source.LIVE) ? null : cachedPath(item.url);
                streaming = (path == null);
                player.setDataSource(streaming ? item.url : path);
            }
            setState(PlayerState.Preparing);
            player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException e)
        {
            fail();
        }
    }

    /**
     * Path of the cached file for a URL, or null when the audio cache has no file for it.
     */
    private static String cachedPath(String url)
    {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(url))
        {
            String path = cache.getPath(url);
            if (path != null && new File(path).exists())
                return path;
        }
        return null;
    }

    private void pause()
    {
        if (state == PlayerState.Playing && player != null)
        {
            player.pause();
            setState(PlayerState.Paused);
            stopForeground(false);
        }
    }

    private void stop()
    {
        releasePlayer();
        setState(PlayerState.Stopped);
        sendNowPlaying("");
        stopForeground(true);
    }

    /**
     * Ends a track that could not be played: Stopped, then an ERROR broadcast naming it.
     */
    private void fail()
    {
        releasePlayer();
        setState(PlayerState.Stopped);
        stopForeground(true);
        Intent intent = new Intent("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track, titleOf(currentItem)));
        send(intent);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        streaming = false;
    }

    private boolean isReady()
    {
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    //endregion

    //region Broadcasts and notification

    /**
     * Sets the state, mirrors it on the held playlist and broadcasts it.
     */
    private void setState(PlayerState newState)
    {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;

        Intent intent = new Intent("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.STATE", newState.name());
        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", playerType);
        send(intent);
    }

    private void sendNowPlaying(String text)
    {
        Intent intent = new Intent("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT", text);
        send(intent);
    }

    private void send(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The foreground notification: the track title, opening the screen that built the playlist
     * (named by its sourceId) with "fromNotification" set.
     */
    private Notification buildNotification()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentText(titleOf(currentItem));

        if (playlist != null && playlist.sourceId != null && !playlist.sourceId.isEmpty())
        {
            try
            {
                Intent open = new Intent(this, Class.forName(playlist.sourceId));
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                open.putExtra("fromNotification", true);
                builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
            }
            catch (ClassNotFoundException e)
            {
                // No screen to open: the notification goes without a content intent.
            }
        }
        return builder.build();
    }

    private static String titleOf(AudioItem item)
    {
        if (item == null)
            return "";
        return (item.title != null && !item.title.isEmpty()) ? item.title
                : (item.url != null) ? item.url : "";
    }

    /**
     * Runs a task on the main thread: at once when already there, else posted to its looper.
     */
    private static void runOnMain(Runnable task)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
            task.run();
        else
            new Handler(Looper.getMainLooper()).post(task);
    }

    //endregion
}
