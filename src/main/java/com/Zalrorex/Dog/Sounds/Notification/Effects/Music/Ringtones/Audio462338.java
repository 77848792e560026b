package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio462338 extends AndromoActivity 
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog ids passed to showDialog and the request code used for the system write-settings
     * screen; onCreateDialog and onPrepareDialog switch on the two dialog ids, and
     * onActivityResult switches on FILE_ACCESS_REQUEST.
     */
    private static final int
            GETTING_INFO_DIALOG = 3,
            TRACK_INFO_DIALOG   = 2,
            FILE_ACCESS_REQUEST = 50;

    //---------------------------------------------------------------------------------------------
    //region Fields
    //---------------------------------------------------------------------------------------------

    private final static String LAST_BAD_STATUS_URL_KEY = "LastBad7Html";

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable hands it
     * this activity and the string material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Accent colour from the toolbar swatch; it is set only when onToolbarSwatchReady receives a
     * value other than -1, and it is painted onto the control bar at that moment.
     */
    private int accentColor;
    /**
     * Last text given to setTrackTitleText, kept even when the title view cannot be found; it is
     * saved and restored with the instance state and compared with the no_track string to tell
     * whether a real title is showing.
     */
    private String statusText;

    /**
     * Player service taken from the binder's serviceReference in onServiceConnected and cleared in
     * onDestroy; most playback actions check it for null before use and do nothing, or fall back,
     * when it is absent.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once bindService for the cache service returns true or the connection reports in; false
     * after onStop unbinds or the connection drops.
     */
    private boolean cacheBound;
    /**
     * Cache service instance, null until cacheConnection connects and again after onStop; the
     * context menu download and delete actions send intents instead when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Listens for the SetRingtoneService result actions; registered and released on the same
     * onStart and onStop schedule as the other receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Listens for the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts,
     * which drive every playlist swap after startup.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate before any receiver is registered; every receiver here goes through
     * this local manager, so only broadcasts sent inside the app process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Started each time the cache service connects and cancelled in onStop; it reconciles cache
     * entries with the playlist and with playback on a background thread.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated when TRACK_INFO_DIALOG is created; onPrepareDialog fills its views and
     * onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    private static boolean autoShowTrackInfo = true;

    /**
     * Vertical scroll of the track info text; saved on recreation, applied after the dialog is
     * filled, and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Text of the track info dialog, set by showTrackInfo or FileInfoCallback and written to the
     * saved state so the dialog can be refilled after recreation; a null or empty value hides that
     * section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; set before GETTING_INFO_DIALOG is shown and cleared as
     * soon as a loader reports back or the fetch is cancelled. It is saved as a parcelable, and
     * onCreate uses its presence to ask for a fresh playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * Position of this class in the activity_000_classes array, or -1 when it is not listed; share
     * messages use it to name this screen through ActivityNames.
     */
    int activityIndex = -1;

    /**
     * Loader currently fetching track info, or null; cancelled in onDestroy and when the progress
     * dialog is cancelled, and cleared when a callback delivers its result.
     */
    InfoLoader pendingTask;
    /**
     * True while the track info dialog should be open; its OK button and cancel clear it, and
     * onCreate uses it, like trackInfoItem, to force a playlist load with no age allowance.
     */
    boolean showingTrackInfo;
    /**
     * URL of the last live status page that failed to load; isNewStatus compares against it so
     * that page is not fetched again. Marked volatile so a write made on any thread is visible to
     * the others.
     */
    volatile String lastBadStatusUrl;

    /**
     * True when a saved playlist exists, so the playlist comes through the playlist manager
     * instead of being built from resources; onStop saves and onRestart reloads only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Set on a first launch that did not come from the notification; the first time both the
     * service and the playlist are present, track 0 starts and the flag clears.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance when the activity is torn down for a
     * configuration change, and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * answer, both -1 when nothing waits; every path that sets or clears one of them handles the
     * other with it.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;

    // UI fields
    protected RecyclerView recyclerView;
    /**
     * Also used by saveListScroll and restoreListScroll to read the first fully visible row and to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, non-null only when the menu was built with refreshNeeded true;
     * showRefreshAction puts an indeterminate spinner in its place.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before the refresh item existed; onCreateOptionsMenu
     * shows the spinner once the item is created.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; true when a saved playlist can be expanded.
     */
    private boolean refreshNeeded;

    // Player fields
    private Playlist playlist;
    /**
     * Reread from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cleared together with cacheBound when the cache service disconnects.
     */
    private AudioCacheProvider.StatusListener cacheStatusListener;
    /**
     * Cleared in onStop; updateSeekBar and the Stopped broadcast handler look it up again before
     * use.
     */
    private SeekBar seekBar;
    /**
     * Views found lazily by setCurrentTimeText, setTotalTimeText and setTrackTitleText;
     * trackTitleView is also dropped in onStop and playTrack so the next update finds and
     * refreshes it.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Play and pause buttons; updatePlayPauseButtons makes exactly one of the two visible, and
     * looks them up again if they are still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created on first use by showToast and reused, so a new message replaces the text of the
     * toast already showing instead of stacking another one.
     */
    private Toast toast = null;

    /**
     * Colour for the play, pause and skip icons and the time and title texts; applyThemeColors
     * replaces it with the toolbar theme's primary colour or with a given body text colour.
     */
    private int normalColor = -536870913;
    /**
     * Tinted variant of normalColor, used for the shuffle and repeat indicators when they are off;
     * starts equal to normalColor until the theme resolves.
     */
    private int tintColor = -536870913;

    // Service fields
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop unbinds, so onStart does not bind a
     * second time while the first connection is still pending or has dropped.
     */
    private boolean serviceBinding = false;

    /**
     * Gate both the entries added in onCreateItemContextMenu and the handling in
     * onContextItemSelected for ringtone, notification, alarm and share.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned in the action bar with the share icon; when false it is
     * removed from the inflated menu.
     */
    private boolean showShareAction = true;

    /**
     * Flipped on each blink tick so the current time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean labelVisible = false;
    /**
     * Handler bound to the looper of the thread that constructs the activity, the main thread;
     * loader results are posted through it so dialogs are touched only on that thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the AutoPlayTrack extra, or -1; it is played once the service and playlist
     * are both ready and then reset to -1.
     */
    private int autoPlayTrack = -1;

    //endregion

    //---------------------------------------------------------------------------------------------
    //region Service connections
    //---------------------------------------------------------------------------------------------

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is cast to the local ServiceBinder and unwrapped, which works only when
            // the service runs in this same process.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Refreshes the controls now that the position, duration and title can be read from
            // the service.
            updateSeekBar();

            // Resumes the blinking time label when the service is already paused on this screen's
            // playlist.
            if (audioService != null && isServicePlayingPlaylist())
            {
                if (audioService.getState() == AudioService.PlayerState.Paused)
                    startStatusBlink();
            }

            if (playlist != null && audioService != null)
            {
                // Three cases: a service with no tracks takes this playlist without starting; a
                // service holding an equal playlist keeps it and this screen adopts the service's
                // copy; any other playlist stays in the service untouched.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(svcPlaylist))
                {
                    // Adopting the service's object means both sides share one instance, so index
                    // changes made by the service show up in the adapter without another hand-off.
                    playlist = svcPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(svcPlaylist);
                }

                // Starts pending playback now that both sides are ready; an explicit track from
                // the launching intent wins over the first-launch autoplay of track 0, and both
                // flags are cleared so it happens once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons take the saved preference first, then the playlist's mode, then the service's
            // mode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // serviceBinding stays set, so onStart does not bind again while the system
            // reconnects; onStop still unbinds because it checks either flag.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Same in-process binder unwrapping as the player connection.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // Switch the service to the shared cache file, saving any other open cache first
            // All activities share one cache file. If the service has a cache open under another
            // name, that cache is written out and closed before switching, so its entries are not
            // lost. The length check always passes for this constant.
            String cacheFile = "audio_cache.dat";
            if (cacheFile.length() > 0)
            {
                if (audioCacheService.cacheMap != null)
                {
                    if (!cacheFile.equals(audioCacheService.currentFilename))
                    {
                        // With no current file name there is nothing to save, so the shared file
                        // is opened directly.
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0)
                            audioCacheService.openCache(cacheFile, true);
                        else
                        {
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.openCache(cacheFile, false);
                        }
                    }
                }
                else
                    audioCacheService.openCache(cacheFile, false);
            }

            // Merge this activity's own cache file into the shared one
            // This activity's own cache file is handed to AudioCacheLoader with the
            // MERGE_AND_DELETE extra set. The step is skipped when that file is already loaded or
            // is itself the open cache.
            String mergeFile = "Audio462338_cache.dat";
            if (mergeFile.length() > 0 && AudioCacheService.getCache(mergeFile) == null
                    && !mergeFile.equals(audioCacheService.currentFilename))
            {
                Intent merge = new Intent(audioCacheService, AudioCacheLoader.class);
                merge.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",
                        mergeFile);
                merge.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",
                        true);
                audioCacheService.startService(merge);
            }

            // A new task is created on every connection, since an AsyncTask instance can execute
            // only once; it reads the playlist and both services through its activity field.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio462338.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // audioCacheService itself is left in place here; onStop nulls it when it unbinds.
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    //endregion

    //---------------------------------------------------------------------------------------------
    //region Methods
    //---------------------------------------------------------------------------------------------

    /**
     * Gets the analytics event name prefix.
     *
     * @return The event name.
     */
    private static String getAnalyticsEventName()
    {
        // Lower-cases the type word and appends the suffix, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gets the tag name for analytics.
     *
     * @return The tag name.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio462338_activity_title);
    }

    /**
     * Gets the activity tag name for analytics.
     *
     * @return The activity tag name.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Returns a value that indicates whether this activity handles its own window color.
     *
     * @return <code>true</code> if this activity handles its own window color; otherwise,
     * <code>false</code>, and window color is handled by the theme.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Determines whether back button navigation bypasses parent activities.
     *
     * @return <code>true</code> to navigate back to a grandparent activity on back navigation;
     * <code>false</code> to navigate back to the immediate parent.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Returns a value that determines whether the parent activities are reachable.
     *
     * @return <code>true</code> if the parent is reachable; otherwise, <code>false</code>.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns a value indicating whether the activity uses the toolbar.
     *
     * @return <code>true</code> to use the toolbar; otherwise, <code>false</code>.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Gets the parent class names array.
     * @return The list of parent names.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // Same array that onCreate scans to find activityIndex.
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    /**
     * Sets the content view.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Initializes the content view and extras.
     *
     * @param savedInstanceState The activity's saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio462338_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            // inflate and find controls
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the root of music_controls keeps the id it has in its
            // own layout.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Every control button routes to this activity's onClick, which switches on the view id; a
        // button missing from the layout is simply left unwired.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton
                = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        //------------------------------------------------------------------------------

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its adapter contents, so item changes do
        // not force it to re-measure itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class among the names in activity_000_classes, which are listed without the
        // package prefix; with package p, the entry Audio462338 matches the class name
        // p.Audio462338 and its position becomes activityIndex.
        if (activityIndex == -1)
        {
            String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            activityIndex = -1;

            for (int index = 0, count = activityNames.length; index < count; index++)
            {
                if (className.equals(packagePrefix + activityNames[index]))
                {
                    activityIndex = index;
                    break;
                }
            }
        }

        //--------------------------------------------------------------------------------

        boolean isFirstRun = (savedInstanceState == null);

        // On recreation the track info fields and menu flags are restored, so an open info dialog
        // and the refresh spinner come back as they were.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUrl = savedInstanceState.getString(Audio462338.LAST_BAD_STATUS_URL_KEY);
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service reconnects and updates it.
            if (statusText != null)
                setTrackTitleText(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // -1 means no explicit track; a launch from the notification is flagged so it does not
            // restart playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay only on a fresh launch that did not come from the notification, so rotating or
        // returning to the player does not restart track 0.
        autoPlayPending = (isFirstRun && !fromNotification);

        // Three paths: with the manager idle and a saved playlist present, the manager is asked to
        // load it; with no saved playlist, the static playlist is built from the resource arrays
        // now; with the manager busy, this screen waits for its broadcast and shows the spinner
        // while it expands.
        if (!Audio462338_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable)
            {
                refreshNeeded = true;

                // Track info showing or being fetched forces a maximum age of 0; otherwise a saved
                // playlist up to one day old (86,400,000 ms) is passed as acceptable.
                long maxAge;
                if (showingTrackInfo || trackInfoItem != null)
                    maxAge = 0;
                else
                    maxAge = DateUtils.DAY_IN_MILLIS;

                startPlaylistManager(maxAge);
            }
            else
            {
                // Uses the same id that expandPlaylist gives its playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio462338/playlist_0";
                builder.state = Playlist.PlaylistExpander.ExpanderState.STATIC;

                Resources res = getResources();
                builder.setTracks(
                        res.getStringArray(R.array.Audio462338_track_files),
                        res.getStringArray(R.array.Audio462338_track_titles),
                        res.getStringArray(R.array.Audio462338_track_descriptions),
                        res.getStringArray(R.array.Audio462338_track_types));

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();

                // Attaches or updates the adapter and may start autoplay if the service is already
                // bound.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a first run while the manager is busy, the menu flags come from whether a saved
            // playlist exists; on recreation they were restored above.
            if (isFirstRun)
            {
                boolean canExpandPlaylist = Playlist.hasSavedPlaylist(this);
                playlistExpandable = canExpandPlaylist;
                refreshNeeded = canExpandPlaylist;
            }

            if (Audio462338_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyThemeColors take its colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Restores the previously saved state of the activity.
     *
     * @param savedInstanceState The previously saved state of the activity.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Persists the state of the activity in case it needs to be restored later.
     *
     * @param outState The bundle in which the activity state is persisted.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // trackInfoItem is non-null only between asking for info and the loader's answer, so its
        // presence in the bundle tells onCreate a fetch was in progress.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString(Audio462338.LAST_BAD_STATUS_URL_KEY, lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read only while the dialog is showing and its view exists;
        // otherwise nothing is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These keys must match the ones onCreate reads; the bundle key names differ from the
        // field names.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is being destroyed because of a configuration change.
     * @return An object to be retained across the configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set here and cleared in onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the activity is about to be destroyed.
     */
    @Override
    public void onDestroy()
    {
        // Cancels any info fetch and drops the references to the item and the service before the
        // activity is destroyed.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when the user is about to leave the activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
        // do nothing
    }

    /**
     * Initializes options menu items.
     *
     * @param menu The context options menu.
     *
     * @return <code>true</code> to show the menu; otherwise, <code>false</code>.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is shown it is forced into the action bar with its icon; otherwise the item
        // is removed from the inflated menu.
        if (showShareAction)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when a saved playlist can be expanded; keeping a reference
        // lets a spinner requested earlier through progressPending appear now.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles a context menu item selection event.
     *
     * @param item The selected menu item.
     *
     * @return <code>true</code> to indicate that the menu item selection was handled correctly;
     * otherwise, <code>false</code>.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Entries are added with the track index as item id and the action as group id, so the id
        // names the track and the group names the action; an id of -1 belongs to the base class.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        // Groups 1 to 3 set the ringtone, notification or alarm sound; from API 23 writing system
        // settings needs its own grant, so the settings screen is asked for first and the storage
        // permission afterwards.
        switch (item.getGroupId())
        {
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestFileSetPermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestFileSetPermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestFileSetPermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    // Share builds a plain text message from the track's details; a missing
                    // playlist or item shows a toast and nothing is sent.
                    Intent sharingIntent = null;

                    if (playlist == null)
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    else
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem == null)
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        else
                        {
                            // describeItem joins title, artist, album, year and, for shareable
                            // items, the URL into the share text.
                            String msg = describeItem(audioItem);
                            if (msg.length() == 0)
                            {
                                msg = getString(R.string.listening_to,
                                        ActivityNames.getName(this, activityIndex));
                            }

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                    }

                    if (sharingIntent != null)
                        startActivity(sharingIntent);
                }
                break;

            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Showing GETTING_INFO_DIALOG opens the progress dialog, and
                        // onPrepareDialog then starts loading info for trackInfoItem.
                        trackInfoItem = audioItem;
                        showDialog(GETTING_INFO_DIALOG);
                    }
                }
                break;

            // Download then play, offered only for remote, non-live tracks: a service
            // PendingIntent carrying the track index, player type 0, playlist id, manager prefix,
            // title and a pending intent for loading the saved playlist is handed to the cache
            // service as the autoplay intent of the download.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // because pending intents that differ only in extras would otherwise be
                        // treated as the same one and share their extras.
                        int actionRequestCode = RequestCodes.next();
                        String title = audioItem.title;

                        Intent playNow =
                                new Intent("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY",
                                        null, this, AudioService.class);

                        playNow.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                                index);
                        playNow.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
                                0);

                        playNow.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID",
                                playlist.id);

                        playNow.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio462338_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty())
                            playNow.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE",
                                    title);

                        // Wrapped as a second pending intent so Audio462338_playlist.json can be
                        // loaded later without this activity.
                        final Intent loadPlaylist = Audio462338_PlaylistManager.createLoadIntent(
                                this, "Audio462338_playlist.json");

                        playNow.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0));

                        PendingIntent playIntent = PendingIntent.getService(
                                this, actionRequestCode, playNow, 0);

                        if (playIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same
                            // download goes out as a DOWNLOAD intent with autoplay set, which
                            // starts the service.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.url, false, true, playIntent);
                            else
                            {
                                Intent download =
                                        new Intent("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);

                                download.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        audioItem.url);
                                download.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                        true);
                                download.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT",
                                        playIntent);

                                startService(download);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                }
                break;

            // Download only, with autoplay false; same remote and non-live condition as group 11.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive())
                    {
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.url);
                        else
                        {
                            Intent download =
                                    new Intent("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                            download.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                    audioItem.url);
                            download.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                    false);

                            startService(download);
                        }
                    }
                }

                break;

            case 13:
                // Requires the bound cache service, because the status check reads its map
                // directly.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Cancel a queued or running download of the item
                        String url = audioItem.url;
                        if (audioCacheService.cacheMap != null && url != null && url.length() > 0)
                        {
                            // Only queued or downloading items get a cancel request; the timestamp
                            // and the current cache file name travel with it to FileDownloader.
                            CacheItem.Status status = audioCacheService.getItem(url).status;
                            if (status == CacheItem.Status.QUEUED
                                    || status == CacheItem.Status.DOWNLOADING)
                            {
                                Intent cancel = new Intent(
                                        "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);

                                cancel.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        url);
                                cancel.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancel.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFilename);
                                audioCacheService.startService(cancel);
                            }
                        }
                    }
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the chosen track, just as tapping its row does.
                playTrack(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause acts only when the service is on this same playlist and canPlay accepts
                // the index; startIndex and autoplay are reset before the action is sent.
                if (audioService == null || playlist == null)
                    break;

                if (!playlist.isSameAs(audioService.getPlaylist())
                        || !playlist.canPlay(index))
                {
                    break;
                }

                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
                break;

            case 17:
                // Stop uses the same guard as pause and sends the service's stop action.
                if (audioService == null || playlist == null)
                    break;

                if (!playlist.isSameAs(audioService.getPlaylist())
                        || !playlist.canPlay(index))
                {
                    break;
                }

                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                break;

            case 18:
                // Rewind: when the service plays this playlist, it seeks to 0 and the stored
                // progress is cleared; otherwise only the cached progress is cleared. The list is
                // redrawn when either happened.
                if (audioService == null || playlist == null)
                    break;

                boolean refreshView = false;
                if (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.canPlay(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUrl(index), 0);

                    refreshView = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUrl(index), 0);
                    refreshView = true;
                }

                if (refreshView)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;

            case 19:
                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.delete(audioItem.url);
                        else
                        {
                            Intent erase =
                                    new Intent("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);

                            erase.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                    audioItem.url);
                            startService(erase);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every matched group reports the item as handled, including ones whose flag or check
        // skipped the action.
        return true;
    }

    /**
     * Handles an options menu item selection event.
     *
     * @param item The selected menu item.
     *
     * @return <code>true</code> to indicate that the menu item selection was handled correctly;
     * otherwise, <code>false</code>.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // Saving the scroll first lets restoreListScroll put the list back in place once
                // the expanded playlist arrives.
                saveListScroll();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                // Sends the service's stop action; with no service the item is still reported
                // handled.
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

                handled = true;
                break;

            case R.id.share:
                String shareMsg = "";

                // Share text: the playing track's title plus its URL when shareable; else the
                // playlist's current item; else a message naming this screen.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getTrackTitle();
                    // A title equal to the no_track placeholder counts as no title.
                    boolean noTitle = trackTitle == null
                            || trackTitle.length() == 0
                            || trackTitle.equals(getString(R.string.no_track));

                    shareMsg = !noTitle ? getString(R.string.listening_to, trackTitle)
                            : shareMsg;

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable())
                    {
                        // A space separates the URL only when a title came first; title T and URL
                        // u give the listening_to text for T, a space, then u.
                        shareMsg += (shareMsg.length() > 0) ? " " : "";
                        shareMsg += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareMsg = describeItem(currentItem);
                }

                if (shareMsg.length() == 0)
                {
                    shareMsg = getString(R.string.listening_to,
                            ActivityNames.getName(this, activityIndex));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                startActivity(sharingIntent);
                handled = true;
                break;

            // The shuffle cases leave handled false, so the base class also sees these items after
            // setShuffleMode stores the choice.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes apply only when a playlist exists; setRepeatMode also updates the
                // service and stores the choice.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Always answers that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Items not handled above go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Called when creating context menu for the view.
     *
     * @param menu The context menu.
     * @param index The position of the item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Entries use the action as group id and the track index as item id, which
        // onContextItemSelected reads back; an index outside the playlist adds nothing.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem audioItem = playlist.getItem(index);

        // Track info (group 6) is offered only when the item exists; otherwise a generic header is
        // shown.
        if (audioItem == null)
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        else
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }

        // The ringtone entry appears only when hasTelephony reports a phone, which includes
        // devices with no telephony service at all.
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    /**
     * Called when an item is selected or when the user taps the item.
     *
     * @param index The position of the clicked item.
     */
    @Override
    public void onItemClick(int index)
    {
        // Negative positions are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when the Activity becomes visible.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Reread each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding guards against a second bind while the first is still connecting; the
        // START action and player type 0 travel with the bind intent.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent playerIntent = new Intent("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.audio.action.START",
                    null, this, AudioService.class);

            playerIntent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only if none is registered already, and its filter lists
        // every action its onReceive checks.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter(
                    "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
            // A broadcast matches only if all of its categories are in the filter, so senders may
            // use CATEGORY_DEFAULT or no category.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter =
                    new IntentFilter("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.Audio462338.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistManagerFilter.addAction(
                    "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.Audio462338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            playlistManagerFilter.addAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.Audio462338.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.Audio462338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.Audio462338.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // Refreshes the controls in case the service is already bound from an earlier start.
        updateSeekBar();
    }

    /**
     * Called when the Activity is revisited from the backstack, after having been stopped.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Returning to a screen with a saved playlist: if the manager reports it expanded, it is
        // expanded again; if it was saved, it is reloaded with a one-day maximum age.
        if (playlistExpandable)
        {
            AdHelper.resume();

            PlaylistStatus status = Audio462338_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistManager(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Called when the paused activity has resumed execution.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Called when the Activity loses visibility.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position and player state are stored each time the screen leaves the
        // foreground.
        saveListScroll();

        configChanging = false;
    }

    /**
     * Called when the Activity is no longer in use.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio462338_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling lets the task's loop stop at its next isCancelled check before the services
        // below are unbound and nulled.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending or disconnected bind is unbound too. Unbinding clears both flags, so the next
        // onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped so the next updates look the views up again;
        // hideRefreshAction also clears progressPending.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Called when the activity has detected the user's press of the back button.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int accentColor, int bodyText)
    {
        // -1 means no accent colour, and the control bar keeps its background.
        if (accentColor != -1)
        {
            this.accentColor = accentColor;
            LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
            if (bar != null)
                bar.setBackgroundColor(this.accentColor);
        }

        // bodyText becomes the normal icon and text colour, and -1 makes applyThemeColors fall
        // back to the theme.
        applyThemeColors(bodyText);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
                // dialog is shown.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                return builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Both closing paths clear the flag, so a recreated
                                        // activity does not think the dialog is still open.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();

            case GETTING_INFO_DIALOG:
                // Indeterminate progress shown while a loader fetches the info; onPrepareDialog
                // starts the loader when this dialog is shown.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling drops the running loader and the item, and
                                // removeDialog discards the managed dialog instead of keeping it
                                // for reuse.
                                if (pendingTask != null)
                                {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    trackInfoItem = null;
                                    removeDialog(GETTING_INFO_DIALOG);
                                }
                            }
                        });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Called before a dialog is shown.
     *
     * @param id The unique dialog id.
     * @param dialog The dialog to be shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Fills each section from the trackInfo fields; a null or empty value hides its heading,
        // line and text. Artist "" and album "A", for example, show only the album section.
        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String title = trackInfoTitle;

                    // A missing title falls back to the track_has_no_title string.
                    if (title == null || title.length() == 0)
                        title = getString(R.string.track_has_no_title);

                    textView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() == 0)
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Posting delays the scroll until after the new text has been laid out.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == GETTING_INFO_DIALOG)
        {
            // Chooses a loader by source: live streams fetch a status page, asset tracks are read
            // from the app's assets, and everything else is fetched over HTTP.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
            {
                if (audioItem.source.isLive())
                {
                    String url = audioItem.url;
                    // A live item's status is fetched only when its URL differs from
                    // lastBadStatusUrl; otherwise the dialog opens with an empty status.
                    if (isNewStatus(url))
                    {
                        trackInfoItem = audioItem;
                        StreamInfoCallback callback = new StreamInfoCallback(this, audioItem);
                        final StreamInfoLoader streamInfoLoader = new StreamInfoLoader(callback);
                        pendingTask = streamInfoLoader;
                        streamInfoLoader.execute(url);
                    }
                    else
                        showTrackInfo(audioItem, StreamStatus.empty());
                }
                else
                {
                    trackInfoItem = audioItem;
                    FileInfoCallback callback = new FileInfoCallback(this, audioItem);

                    if (audioItem.isAsset())
                    {
                        final AssetInfoLoader assetLoader = new AssetInfoLoader(callback);
                        pendingTask = assetLoader;
                        try
                        {
                            String url = audioItem.url;

                            // Asset paths are relative to the playlist folder when one is set;
                            // folder f and url a.mp3 open f/a.mp3.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                url = playlist.folder + "/" + url;

                            // openFd throws IOException for a missing asset or one stored
                            // compressed; the catch clears the fetch state and posts the error
                            // callback to the main handler.
                            assetLoader.execute(getAssets().openFd(url));
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                            pendingTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null)
                                mainHandler.post(new InfoErrorCallback(this, audioItem));
                        }
                    }
                    else
                    {
                        HttpInfoLoader httpLoader = new HttpInfoLoader(callback);
                        pendingTask = httpLoader;
                        httpLoader.execute(audioItem.url);
                    }
                }
            }
            else
            {
                // Posted rather than run directly, so it runs after onPrepareDialog returns.
                if (mainHandler != null)
                    mainHandler.post(new NoItemCallback(this));
            }
        }
    }

    /**
     * Called when the delayed ad load is triggered.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showAd(this, adLayout);
    }

    /**
     * Prepares the menu.
     *
     * @param menu The context menu.
     *
     * @return <code>true</code> to show the menu; otherwise, <code>false</code>.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry for the current shuffle mode; any mode other than SEQUENTIAL
        // counts as on.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null)
        {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resID = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem subMenuOption = subMenu.findItem(resID);
                if (subMenuOption != null)
                    subMenuOption.setChecked(true);
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null)
        {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null)
            {
                // Same for repeat; repeat_mode_off is checked for any mode not listed.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resID = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        resID = R.id.repeat_mode_single;
                        break;

                    case OFF:
                        resID = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        resID = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subMenuOption = subMenu.findItem(resID);
                if (subMenuOption != null)
                    subMenuOption.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Back from the write-settings screen: if the grant is now there, the saved type and
            // track move on to the storage permission step; if not, the request is forgotten.
            case FILE_ACCESS_REQUEST:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRequestTrack != -1)
                        requestFileSetPermission(pendingRequestCode, pendingRequestTrack);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            // Request codes 1 to 3 are the sound types that requestFileSetPermission used as
            // request codes, so the code alone says which sound to set. An empty result array, as
            // for an interrupted request, counts as denied.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is reset for every request code, including ones handed to the base
        // class.
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    //endregion

    //---------------------------------------------------------------------------------------------
    //region Utility methods
    //---------------------------------------------------------------------------------------------

    private String describeItem(AudioItem audioItem)
    {
        // Builds the listening_to text: title, then artist, album and year in parentheses joined
        // by commas, then the URL when shareable. Title T, artist A and year Y give T (A, Y);
        // album B alone gives T (B); with no title only the URL is used, with no details added.
        String msg = "";

        if (audioItem != null)
        {
            msg = audioItem.title;

            if (msg == null || msg.length() == 0)
            {
                msg = audioItem.url;
                msg = (msg != null && msg.length() > 0) ? audioItem.url : "";
            }
            else
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    msg += " (";
                    msg += (hasArtist) ? artist : "";

                    if (hasArtist)
                    {
                        msg += (hasAlbum) ? ", " + album : "";

                        if (hasYear)
                            msg += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        msg += album;
                        msg += (hasYear) ? ", " + year : "";
                    }
                    else
                        msg += (hasYear) ? year : "";

                    msg += ")";
                }

                // Shareable items get their URL after a separating space.
                if (audioItem.isShareable())
                    msg += (msg.length() > 0) ? " " : "";

                if (audioItem.isShareable())
                    msg += audioItem.url;
            }
        }

        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only a read-write mount passes; a read-only mount fails here, unlike the looser check in
        // CacheSyncTask.
        String status = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(status));
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M) writing system settings needs no runtime grant, so it is treated as
        // allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    private boolean hasTelephony()
    {
        // A missing telephony service counts as a phone, so only a device reporting
        // PHONE_TYPE_NONE is treated as having none.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void requestFileSetPermission(int type, int index)
    {
        // The request is recorded before asking, because the answer arrives later in
        // onRequestPermissionsResult, which reads pendingRequestTrack.
        pendingRequestCode = type;
        pendingRequestTrack = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, a confirm dialog explains first;
            // OK asks with the stored type as request code, while cancel or back forgets the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener
                        = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio462338.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener
                        = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                };

                showConfirmDialog(msg, onClickListener, onCancelListener);
            }
            else
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
        }
        else
        {
            // Permission is already held: the sound is set now and the pending pair cleared, since
            // no callback will come.
            switch (type)
            {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    private void requestWriteSettingsPermission(final int type, int index)
    {
        // The pending pair is read again by onActivityResult when the settings screen returns.
        pendingRequestCode = type;
        pendingRequestTrack = index;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener
                = new DialogInterface.OnClickListener()
        {
            // ACTION_MANAGE_WRITE_SETTINGS exists only from API 23, and this dialog is reached
            // only when canWriteSettings returned false, which happens only on API 23 and later.
            @SuppressLint ("NewApi")
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the write-settings page for this app's package; the result comes
                        // back under FILE_ACCESS_REQUEST.
                        Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settings.setData(Uri.parse("package:com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones"));
                        startActivityForResult(settings, FILE_ACCESS_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener
                = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        };

        showConfirmDialog(msg, onClickListener, onCancelListener);
    }

    private String getSoundTypeName(int type)
    {
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException.
        int resourceID = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceID = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceID = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceID = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resourceID);
    }

    // Asks the ringtone service to set the track as the given sound type
    private void setAsSound(int index, int type)
    {
        // Checks in order for mounted storage, a playlist, a valid item, a non-live source and,
        // for ringtones, a phone; each failure shows a toast and stops. Otherwise
        // SetRingtoneService receives the item, folder and type, and its results arrive as
        // RINGTONE_SET or ERROR broadcasts.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.source.isLive())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM",
                audioItem);
        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE",
                type);
        startService(intent);
    }

    private void showToast(String msg)
    {
        // Null or empty messages are ignored.
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void savePlaylist()
    {
        // The playlist object goes through a static on the manager class rather than in the
        // intent, so it must be set before the service is started.
        Intent intent = new Intent("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.Audio462338.PlaylistManager.action.SAVE",
                null, this, Audio462338_PlaylistManager.class);

        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio462338_playlist.json");

        Audio462338_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void applyThemeColors(int color)
    {
        // -1 means take the toolbar theme's primary colour; if the theme attribute does not
        // resolve, normalColor keeps its previous value. tintColor starts equal to normalColor and
        // becomes a tinted variant when the theme resolves.
        if (color == -1)
        {
            int resID = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resID != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, resID));
                normalColor = color;
            }
        }
        else
            normalColor = color;

        tintColor = normalColor;

        int resID = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resID != 0)
            tintColor = ThemeUtils.getTintedColor(ThemeUtils.getThemeColors(this, resID), normalColor);

        // Play, pause and skip icons and the time and title texts use normalColor; the shuffle and
        // repeat indicators use tintColor.
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(normalColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(normalColor);

        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null)
            icon.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.next);
        if (icon != null)
            icon.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null)
            icon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null)
            icon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(normalColor);
    }

    private void startPlaylistManager(long maxAgeMillis)
    {
        // Asks the manager to load the saved playlist file with a maximum age in milliseconds; the
        // outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
        // expandPlaylist.
        Intent intent = new Intent("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.Audio462338.PlaylistManager.action.LOAD",
                null, this, Audio462338_PlaylistManager.class);

        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio462338_playlist.json");

        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Builds a playlist without tracks under the same id as the static one and passes it
        // through the manager's static slot; the intent carries the resource array ids so the
        // manager can fill it, and asks it to save afterwards.
        Intent intent = new Intent("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.Audio462338.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio462338_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio462338/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist newPlaylist = builder.build();

        Audio462338_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio462338_track_files);

        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio462338_track_titles);

        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio462338_track_descriptions);

        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio462338_track_types);

        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio462338_playlist.json");

        intent.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    private void refreshPlaylistAdapter()
    {
        // The adapter is created once with this activity as its click and context menu listener;
        // later calls only swap its playlist.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        // Autoplay here needs the service to be loaded, or paused on another playlist; if neither
        // holds, the pending request is still cleared, so it is dropped rather than retried.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
                boolean isLoaded = audioService.isLoaded()
                        || (audioService.isPaused() && !isPlayingList);

                if (isLoaded)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
                boolean isLoaded = audioService.isLoaded()
                        || (audioService.isPaused() && !isPlayingList);

                if (isLoaded)
                    playTrack(0);

                autoPlayPending = false;
            }
        }
    }

    // Hands the new playlist to the service, keeping the track the service is on
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a bound service or a new playlist.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null)
        {
            Playlist.reset();

            // Both callers pass the playlist field itself, so this compares the service's playlist
            // field by field with the new one; an identical object or equal fields skip the index
            // search.
            boolean isEqual = playlist == oldPlaylist || (playlist instanceof Playlist &&
                    (Equality.areEqual(oldPlaylist.sourceId, playlist.sourceId) &&
                            Equality.areEqual(oldPlaylist.id,
                                    playlist.id) &&
                            Equality.areEqual(oldPlaylist.title, playlist.title) &&
                            Equality.areEqual(oldPlaylist.folder, playlist.folder) &&
                            Equality.areEqual(oldPlaylist.shuffleMode,
                                    playlist.shuffleMode) &&
                            Equality.areEqual(oldPlaylist.expandMode,
                                    playlist.expandMode) &&
                            Equality.areEqual(oldPlaylist.repeatMode,
                                    playlist.repeatMode) &&
                            Equality.areEqual(oldPlaylist.loadedFromSaved,
                                    playlist.loadedFromSaved) &&
                            Equality.areEqual(oldPlaylist.items, playlist.items) &&
                            Equality.areEqual(oldPlaylist.shuffledItems,
                                    playlist.shuffledItems)));

            // If isSameAs rejects the new playlist, the service keeps its own. Otherwise the
            // current index carries over: the old index if it still names the service's current
            // item, else the first item equal to it, else the first whose URL matches ignoring
            // case.
            if (!isEqual)
            {
                if (!oldPlaylist.isSameAs(newPlaylist))
                    return;

                int index = oldPlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(index),
                        audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    index = -1;

                    if (currentItem != null)
                    {
                        if (newPlaylist.items != null)
                        {
                            int count = newPlaylist.items.size();
                            for (int i = 0; i < count; i++)
                            {
                                if (currentItem.equals(newPlaylist.items.get(i)))
                                {
                                    index = i;
                                    break;
                                }
                            }
                        }

                        if (index == -1)
                        {
                            String currentPath = currentItem.url;
                            if (newPlaylist.items != null && currentPath != null)
                            {
                                int count = newPlaylist.items.size();
                                for (int i = 0; i < count; i++)
                                {
                                    if (currentPath.equalsIgnoreCase(newPlaylist.items.get(i).url))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }

            // The service's player state is copied into the new playlist before the hand-off.
            newPlaylist.playerState = audioService.getState();
        }

        // Also reached when the service held no playlist at all.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes live in this named file, separate from the per-activity
        // preferences that hold the scroll position.
        return getSharedPreferences(
                "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListScroll()
    {
        final String listIndexKey = "listIndex";

        // getPreferences is private to this activity class; index 0 is used when nothing was
        // saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt(listIndexKey, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListScroll()
    {
        final String listIndexKey = "listIndex";
        final String playerStateKey = "playerState";
        final String currentTrackKey = "currentTrack";

        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(listIndexKey, index);

                    if (playlist != null)
                    {
                        editor.putString(playerStateKey, playlist.playerState.name());
                        editor.putInt(currentTrackKey, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    private void updateSeekBar()
    {
        // Looked up again on every call, since onStop clears the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Live controls only while the service plays this screen's playlist; otherwise
            // everything resets to 0:00 and the no_track title, and the rows are redrawn.
            if (audioService != null && (isServicePlayingPlaylist()))
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // Max is the track duration, so progress values and seekTo share the service's
                    // units.
                    seekBar.setMax(audioService.getDuration());

                    // Display info about current track
                    if (trackTitleView == null || statusText == null || statusText.equals(
                            getString(R.string.no_track)))
                    {
                        // The title is refreshed only when the view was dropped or shows no real
                        // title, so a message set by a broadcast is not overwritten.
                        setTrackTitleText(audioService.getTrackTitle());
                    }

                    String timeText;

                    int posn = audioService.getPosition();
                    // -1 means the position is unknown and shows as 0:00.
                    if (posn != -1)
                    {
                        seekBar.setProgress(posn);
                        timeText = TimeFormat.format(posn);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    posn = audioService.getDuration();
                    timeText = ((posn != -1) ? TimeFormat.format(posn) : "0:00");
                    setTotalTimeText(timeText);

                    // Starts the one-second updater only while playing; it reposts itself while
                    // playback continues.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                // A user drag seeks only when this playlist is the one playing; the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isServicePlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // no action needed
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // no action needed
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                hideStatusBlink();

                // The rows are redrawn when the controls reset.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Play shows unless the service is playing this screen's playlist; pause shows only then.
        isPlaying = isPlaying && isServicePlayingPlaylist();
        ImageButton button = playButton;
        if (button == null)
        {
            button = (ImageButton)findViewById(R.id.play);
            playButton = button;
        }

        if (button != null)
            button.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);

        button = pauseButton;
        if (button == null)
        {
            button = (ImageButton)findViewById(R.id.pause);
            pauseButton = button;
        }

        if (button != null)
            button.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
    }

    // Play a specific track
    private void playTrack(int index)
    {
        // The item comes from the adapter, so without an adapter, an item at the index or a bound
        // service, only the local index changes.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

        if (audioItem != null && audioService != null)
        {
            // The whole playlist goes to the service, then the PLAY action carries the index.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playNow =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playNow.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                    index);
            startService(playNow);
            // Dropping the view reference makes updateSeekBar refresh the title for the new track.
            trackTitleView = null;

            // If not bound yet, it binds with the same intent, and onServiceConnected refreshes
            // the controls instead.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playNow, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    private boolean isServicePlayingPlaylist()
    {
        // False while the service is unbound or holds another playlist; most control updates
        // depend on it.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // getSavedShuffleMode returns SEQUENTIAL when nothing is stored, so the playlist and
        // service fallbacks apply only when no preferences object is returned.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null)
        {
            shuffleMode = (playlist != null)
                    ? playlist.shuffleMode
                    : (audioService != null)
                    ? audioService.getShuffleMode()
                    : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same order as getShuffleMode; nothing stored gives OFF.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null)
        {
            repeatMode = (playlist != null)
                    ? playlist.repeatMode
                    : (audioService != null)
                    ? audioService.getRepeatMode()
                    : Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            String mode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

        return shuffleMode;
    }

    private void startStatusBlink()
    {
        // The running flag keeps a second start from posting the task twice.
        if (blinkHelper != null)
        {
            if (!blinkHelper.running)
            {
                blinkHelper.handler.postDelayed(blinkHelper.task, blinkHelper.delay);
                blinkHelper.running = true;
            }
        }
    }

    private void hideStatusBlink()
    {
        // Stops blinking and leaves the time label visible; nothing happens until the label view
        // has been found.
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showTrackInfo(final AudioItem audioItem, final StreamStatus status)
    {
        // Clears the fetch state at once, then builds the dialog text on the main handler: for a
        // real status, the title followed by the status description, and a block with online
        // state, current and unique listeners, peak, maximum and bitrate; for an empty status,
        // only the title.
        pendingTask = null;
        trackInfoItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GETTING_INFO_DIALOG);
                    String title = "";
                    String shoutcast = "";

                    if (status != null && status != StreamStatus.empty())
                    {
                        String lineBreak = System.getProperty("line.separator");

                        title = audioItem.title;

                        if (status.getDescription().length() > 0)
                            title += lineBreak + lineBreak + status.getDescription();

                        shoutcast = getString((status.online != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                        shoutcast += lineBreak
                                + getString(R.string.metadata_current_listeners,
                                status.currentListeners,
                                status.uniqueListeners);

                        shoutcast += lineBreak
                                + getString(R.string.metadata_peak_listeners,
                                status.peakListeners);

                        shoutcast += lineBreak
                                + getString(R.string.metadata_max_listeners,
                                status.maxListeners);

                        shoutcast += lineBreak
                                + getString(R.string.metadata_bitrate, status.bitrate);
                    }
                    else
                    {
                        title = audioItem.title;
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewStatus(audioItem.url);
                }
            });
        }
    }

    // Returns whether the URL differs from the last fetched status page
    private boolean isNewStatus(String url)
    {
        // False for null or for the URL whose status last failed; after a fetch for URL u fails,
        // only a different URL is fetched again.
        return (url != null && !url.equals(lastBadStatusUrl));
    }

    private void setTrackTitleText(final String text)
    {
        // statusText always holds the last text set, even when the view cannot be found.
        statusText = text;
        TextView titleView = trackTitleView;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
            trackTitleView = titleView;
        }

        if (titleView != null)
            titleView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        TextView timeView = currentTimeView;
        if (timeView == null)
        {
            timeView = (TextView)findViewById(R.id.time_current);
            currentTimeView = timeView;
        }

        if (timeView != null)
            timeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        TextView timeView = totalTimeView;
        if (timeView == null)
        {
            timeView = (TextView)findViewById(R.id.time_total);
            totalTimeView = timeView;
        }

        if (timeView != null)
            timeView.setText(text);
    }

    private void hideRefreshAction()
    {
        // Removing the action view brings back the refresh icon; progressPending is cleared so a
        // rebuilt menu shows no spinner.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);

        progressPending = false;
    }

    private void showRefreshAction()
    {
        // Without a menu item yet, the request is remembered and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            ProgressBar progressBar = new ProgressBar(this);
            progressBar.setIndeterminate(true);
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, progressBar);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        // Applies the mode to the local playlist and to the service's playlist, then updates the
        // icon and stores the choice under PLAYLIST_MODE by enum name.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean isShuffled = false;
                if (playlist != null && playlist.shuffledItems != null)
                {
                    // The service copies the local shuffled order when the sizes match or it has
                    // no items, so both lists agree; 5 shuffled local items and 5 service items
                    // copy, while 5 and 6 make the service shuffle on its own.
                    boolean canCopy;
                    if (audioPlaylist.items == null || audioPlaylist.items.size() == 0)
                        canCopy = true;
                    else
                        canCopy = (playlist.shuffledItems.size() == audioPlaylist.items.size());

                    if (canCopy)
                    {
                        isShuffled = true;
                        audioPlaylist.shuffledItems
                                = new ArrayList<>(playlist.shuffledItems);
                    }
                }

                if (!isShuffled)
                    audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            // Off shows tintColor and on shows normalColor; the SHUFFLE case keeps whatever
            // drawable is already set.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleButton.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        // Unlike shuffle, repeat is set on the service itself and on the local playlist, then
        // stored under REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            // ONE_TRACK uses the repeat-one drawable and the others the plain repeat drawable;
            // ALL_TRACKS and ONE_TRACK end with normalColor, OFF with tintColor.
            switch (repeatMode)
            {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatButton.setColorFilter(
                            ThemeUtils.resolveColor(Audio462338.this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    repeatButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatButton.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Nothing stored gives OFF; valueOf throws IllegalArgumentException for an unknown
            // name.
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        return repeatMode;
    }

    // Show confirmation dialog
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener, which switches on the button; back or touching
        // outside goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    // Handles clicks on the player controls
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playNow
                            = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    // Play sends the playlist's current index, or 0 when there is no playlist.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playNow.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                            index);
                    playNow.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
                            0);
                    startService(playNow);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            }

            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }

            else if (id == R.id.prev)
            {
                // Through the service when it plays this playlist; otherwise only the local index
                // moves and the rows are redrawn.
                if (isServicePlayingPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.next)
            {
                if (isServicePlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    //endregion

    //---------------------------------------------------------------------------------------------
    //region Nested classes
    //---------------------------------------------------------------------------------------------

    /**
     * Hands StreamInfoLoader's result to the screen through showTrackInfo. A status page that
     * could not be read is remembered in lastBadStatusUrl, so isNewStatus skips it next time, and
     * the item's own info is shown instead.
     */
    static final class StreamInfoCallback implements InfoLoader.StreamListener
    {
        private final Audio462338 activity;
        private final AudioItem item;

        StreamInfoCallback(Audio462338 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onStatusLoaded(StreamStatus status)
        {
            activity.showTrackInfo(item, status);
        }

        @Override
        public void onStatusFailed()
        {
            // Set before showTrackInfo, so a later request for the same URL skips the fetch.
            activity.lastBadStatusUrl = item.url;
            activity.showTrackInfo(item, StreamStatus.empty());
        }
    }

    /**
     * Hands a file loader's metadata to the screen and shows the track info dialog. A missing
     * title, or a failed read, falls back to the item's own title.
     */
    static final class FileInfoCallback implements InfoLoader.FileListener
    {
        private final Audio462338 activity;
        private final AudioItem item;

        FileInfoCallback(Audio462338 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onInfoLoaded(String title, String artist, String album, String year)
        {
            show((title.length() > 0) ? title : item.title, artist, album, year);
        }

        @Override
        public void onInfoFailed()
        {
            show(item.title, "", "", "");
        }

        private void show(final String title, final String artist, final String album, final String year)
        {
            // The dialog work is posted to the main handler so it runs on the UI thread, whichever
            // thread the loader calls back on.
            activity.pendingTask = null;
            activity.trackInfoItem = null;

            activity.mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog goes first; the shoutcast text is emptied, which hides
                    // that section for file tracks.
                    activity.removeDialog(GETTING_INFO_DIALOG);
                    activity.trackInfoTitle = title;
                    activity.trackInfoArtist = artist;
                    activity.trackInfoAlbum = album;
                    activity.trackInfoYear = year;
                    activity.trackInfoShoutcast = "";
                    activity.trackInfoDescription = item.description;
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Posted when a track's info could not be loaded: removes the progress dialog and says so.
     */
    static final class InfoErrorCallback implements Runnable
    {
        private final Audio462338 activity;

        /**
         * @param item The track whose info failed; the message does not name it.
         */
        InfoErrorCallback(Audio462338 activity, AudioItem item)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            activity.removeDialog(GETTING_INFO_DIALOG);
            Toast.makeText(activity, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted when track info was asked for with no item: removes the progress dialog and says so.
     */
    static final class NoItemCallback implements Runnable
    {
        private final Audio462338 activity;

        NoItemCallback(Audio462338 activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            activity.removeDialog(GETTING_INFO_DIALOG);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Handles actions from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts while the service is on any other playlist are ignored.
            String action = intent.getAction();
            if (!isServicePlayingPlaylist())
                return;

            if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");

                // The STATE extra must hold a PlayerState constant name, or valueOf throws.
                AudioService.PlayerState state =
                        AudioService.PlayerState.valueOf(stateName);

                switch (state)
                {
                    case Preparing:
                        // Preparing counts as playing for the buttons and resets the position to
                        // 0:00.
                        if (audioService != null)
                            setTrackTitleText(audioService.getTrackTitle());

                        updatePlayPauseButtons(true);
                        hideStatusBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        hideStatusBlink();
                        break;

                    case Paused:
                        // Paused shows play and blinks the time label.
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;

                    case Stopped:
                        // Stopped resets the position and blanks a real title, leaving the
                        // no_track placeholder as it is.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        hideStatusBlink();

                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates apply only once the seek bar has been found.
                if (seekBar != null)
                {
                    int posn = intent.getIntExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(posn);
                    setCurrentTimeText(TimeFormat.format(posn));
                }
            }

            else if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text shows no_track; while stopped with a real title
                // showing, the new title is blanked instead.
                if (trackTitle == null || trackTitle.length() == 0)
                    trackTitle = getString(R.string.no_track);
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        trackTitle = "";
                    }
                }

                setTrackTitleText(trackTitle);
            }

            else if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title text; a null message leaves it unchanged.
                String message = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitleText(message);
            }
        }
    }

    // Handles actions from PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A load success swaps in the manager's playlist, keeps the user's modes, hands it to
            // the service, redraws and saves; a failed load falls back to expanding from
            // resources.
            if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.Audio462338.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it compares the service with the
                // old playlist: true when the service has none or holds one isSameAs the old.
                boolean playingList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Read before the swap so the user's shuffle and repeat choices carry over to the
                // loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist freshPlaylist = Audio462338_PlaylistManager.getCurrentPlaylist();

                if (freshPlaylist != null)
                {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (playingList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isServicePlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                            startStatusBlink();
                    }
                }
            }
            else if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.Audio462338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.Audio462338.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-off as a load, without saving here, since expandPlaylist already asked
                // the manager to save after expanding; the spinner is then hidden.
                boolean playingList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist freshPlaylist = Audio462338_PlaylistManager.getCurrentPlaylist();

                if (freshPlaylist != null)
                {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.Audio462338.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.Audio462338.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING changes the screen, by hiding the spinner; the STATUS extra
                // must be a PlaylistStatus name.
                String statusName = intent.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    //endregion

    //---------------------------------------------------------------------------------------------
    //region Runnables
    //---------------------------------------------------------------------------------------------

    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the current time label's visibility.
            TextView textView = currentTimeView;

            if (textView != null)
            {
                if (labelVisible)
                    textView.setVisibility(View.VISIBLE);
                else
                    textView.setVisibility(View.INVISIBLE);

                labelVisible = !labelVisible;
            }
        }
    });

    // Updates the SeekBar while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Reads the position every second and reposts itself only while the service reports
            // playing, so it stops on its own after pause or stop.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    //endregion

    //---------------------------------------------------------------------------------------------
    //region AsyncTasks
    //---------------------------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by cacheConnection before execute; the task reads the playlist and both services
         * through it.
         */
        Audio462338 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean modified)
        {
            // Redraws only when an entry changed and the task was not cancelled.
            if (!isCancelled() && modified && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // Walks every playlist item: a pinned entry whose file is gone is marked not cached; a
            // DOWNLOADED entry is marked cached if its file exists, else reset to NONE; queued
            // items are downloaded when allowed; stale play marks become STOPPED.
            boolean modified = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                String storageState = Environment.getExternalStorageState();

                // Unlike isExternalStorageMounted, a read-only mount counts here, since the checks
                // only read whether files exist.
                boolean canReadExtStorage =
                        (Environment.MEDIA_MOUNTED.equals(storageState)
                                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));

                boolean canDownload = NetworkChecker.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());

                    AudioItem currentItem = (isPlaylistPlaying)
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            // URLs are compared after normalizeUrl and ignoring case; a null URL
                            // on either side means not current.
                            boolean isCurrentFile = (currentItem != null
                                    && item.url != null
                                    && currentItem.url != null)
                                    && AudioItem.normalizeUrl(item.url)
                                    .equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);

                                if (cacheItem.pinned)
                                {
                                    String fileName = cacheItem.fileName;
                                    boolean available = (canReadExtStorage
                                            && activity.audioCacheService != null
                                            && fileName != null
                                            && fileName.length() > 0
                                            && new File(
                                            activity.audioCacheService.getDirectory(),
                                                    fileName).exists());

                                    if (!available)
                                    {
                                        activity.audioCacheService.setCached(uri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    String fileName = cacheItem.fileName;
                                    boolean available = (canReadExtStorage
                                            && activity.audioCacheService != null
                                            && fileName != null
                                            && fileName.length() > 0
                                            && new File(
                                            activity.audioCacheService.getDirectory(),
                                                    fileName).exists());

                                    if (available)
                                        activity.audioCacheService.setCached(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);

                                    modified = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // Queued downloads resume only when NetworkChecker allows and only
                                // for remote, non-live items.
                                if (canDownload && status == CacheItem.Status.QUEUED)
                                {
                                    if (item.isRemote() && !item.source.isLive())
                                        activity.audioCacheService.download(item.url);
                                }
                                else if (status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark left on any item other than the
                                    // one now playing is reset to STOPPED.
                                    if (!isPlaylistPlaying || !isCurrentFile)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The item now playing gets STREAMING, PLAYING or PAUSED to match the
                            // service, and counts as a change on each pass.
                            if (isPlaylistPlaying && isCurrentFile)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.Status.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.Status.PLAYING);
                                    }

                                    modified = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.Status.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the file checks run; play statuses are left
                    // alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);

                                if (cacheItem.pinned)
                                {
                                    String fileName = cacheItem.fileName;
                                    boolean available = (canReadExtStorage
                                            && activity.audioCacheService != null
                                            && fileName != null
                                            && fileName.length() > 0
                                            && new File(
                                            activity.audioCacheService.getDirectory(),
                                                    fileName).exists());

                                    if (!available)
                                    {
                                        activity.audioCacheService.setCached(uri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    String fileName = cacheItem.fileName;
                                    boolean available = (canReadExtStorage
                                            && activity.audioCacheService != null
                                            && fileName != null
                                            && fileName.length() > 0
                                            && new File(
                                            activity.audioCacheService.getDirectory(),
                                                    fileName).exists());

                                    if (available)
                                        activity.audioCacheService.setCached(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);

                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            // True if any entry changed, which tells onPostExecute to redraw.
            return modified;
        }
    }

    //endregion
}
