/*
 * Drives the context-menu and toolbar actions of the Audio462338 screen end to end: setting
 * ringtone, notification and alarm sounds, the permission dialogs around that, refusals, shared
 * text and the track info dialog. setUp installs AppHost, registers Media as the "media" provider,
 * mounts external storage, grants storage access and collects SetRingtoneService's RINGTONE_SET
 * and ERROR local broadcasts into results. launch may first write a saved playlist. select feeds a
 * menu item of a given group and index to onContextItemSelected, and the assert helpers read back
 * broadcasts, dialogs, toasts and started intents. serve starts a local HTTP server whose handler
 * is held back by gate.
 */
package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.Semaphore;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.AppOpsManager.*;
import static android.content.DialogInterface.*;
import static android.media.MediaMetadataRetriever.*;
import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;
import static org.robolectric.util.reflector.Reflector.reflector;

@RunWith(RobolectricTestRunner.class)
public class RingtoneInfoTest
{
    /**
     * Prefix of SetRingtoneService's action and extra names, as in SET + "RINGTONE_SET".
     */
    private static final String SET = SetRingtoneService.class.getName() + ".";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order; assertSound reads entry n as the n-th sound that was set.
     */
    private final List<Intent> results = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            results.add(intent);
        }
    };
    private Media media;
    private ActivityController<Audio462338> controller;
    private Audio462338 screen;
    private HttpServer server;
    /**
     * Each server request takes one permit, so the first two requests pass and a third waits for a
     * release. tearDown releases one so that a waiting handler can finish before the server stops.
     */
    private final Semaphore gate = new Semaphore(2);
    /**
     * Port 9 until serve swaps in the real port; tests that never call serve use it only inside
     * item URLs and the expected share text.
     */
    private String base = "http://127.0.0.1:9";
    /**
     * Written by the server's handler thread and read by the test thread, hence volatile.
     */
    private volatile int hits;

    @Before
    public void setUp()
    {
        AppHost.install();
        media = Robolectric.setupContentProvider(Media.class, "media");
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(SET + "RINGTONE_SET");
        filter.addAction(SET + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown()
    {
        // The activity is torn down before AppHost shuts down, and only then are the receiver,
        // gate and server released.
        if (controller != null)
            controller.pause().stop().destroy();
        AppHost.shutdown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        gate.release();
        if (server != null)
            server.stop(0);
    }

    // Ringtone, then alarm: each its type's default, a copied file
    @Test
    public void ringtoneThenAlarm() throws Exception
    {
        // With no file written, the built-in list is used: its first item is bark.wav and its
        // third is growl.wav. Group 1 sets the ringtone and group 3 the alarm, and the index picks
        // the row.
        launch(null, false);
        select(1, 0);
        // Waiting for the first broadcast keeps results in request order before the alarm is
        // requested.
        AppHost.waitFor("ringtone", () -> results.size() == 1);
        select(3, 2);
        AppHost.waitFor("alarm", () -> results.size() == 2);
        assertSound(0, TYPE_RINGTONE, DIRECTORY_RINGTONES, "bark.wav");
        assertSound(1, TYPE_ALARM, DIRECTORY_ALARMS, "growl.wav");
    }

    // Write-settings screen (no grant drops it), storage request, rationale
    @Test
    public void permissionSteps() throws Exception
    {
        // With neither the write-settings app-op nor storage permission, both permission steps are
        // needed.
        canWrite(false);
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        launch(null, false);
        // Group 2, index 1 asks for the notification sound, and the positive button opens the
        // system write-settings screen for a result. Returning without the grant requests nothing;
        // returning with it goes on to the storage permission request.
        for (boolean grant : new boolean[] { false, true })
        {
            select(2, 1);
            button(BUTTON_POSITIVE);
            Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            canWrite(grant);
            shadowOf(screen).receiveResult(settings, 0, null);
            assertEquals(grant, shadowOf(screen).getLastRequestedPermission() != null);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Request code 2 belongs to the notification path here; the alarm path below uses 3.
        assertEquals(2, request.requestCode);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Builds the result the permission dialog would deliver, with 0 as PERMISSION_GRANTED, and
        // dispatches it through the activity's own result routing so the screen receives it as a
        // real permission answer.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { 0 });
        reflector(ActivityReflector.class, screen)
                .dispatchActivityResult("@android:requestPermissions:", 2, -1, data, "");
        AppHost.waitFor("notification", () -> results.size() == 1);
        assertSound(0, TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, "howl.wav");
        // With storage denied again and the rationale flag set, group 3 shows the explanation
        // first. The negative button requests nothing, so the last request keeps code 2, while the
        // positive button requests with code 3.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        for (int which : new int[] { BUTTON_NEGATIVE, BUTTON_POSITIVE })
        {
            select(3, 0);
            assertEquals("Storage access is needed to save the sound.", text(latest(), "android:id/message"));
            button(which);
            assertEquals(which == BUTTON_POSITIVE, shadowOf(screen).getLastRequestedPermission().requestCode == 3);
        }
    }

    // Refusals: one toast each, nothing started; no ringtone entry without telephony
    @Test
    public void refusals() throws Exception
    {
        // Each item string begins with a comma, which launch strips from the first one.
        launch(item("bark.wav", "Bark", "ASSET", "") + item(base + "/live", "Radio", "LIVE", ""), false);
        refuse(3, 1, "Unable to set a live stream as alarm sound");
        ShadowEnvironment.setExternalStorageState(MEDIA_REMOVED);
        refuse(2, 0, "Unable to set the notification sound: no external storage");
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        // Row 0's context menu holds group 1 at position 1 while telephony is present. With
        // PHONE_TYPE_NONE that entry is dropped and the group 2 entry moves up, yet selecting
        // group 1 directly still gives a refusal toast.
        assertEquals(1, menu().getItem(1).getGroupId());
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(2, menu().getItem(1).getGroupId());
        refuse(1, 0, "Unable to set a ringtone on a device without telephony");
    }

    // Row Share: title, artist/album/year if any, a remote track's URL
    @Test
    public void shareRow() throws Exception
    {
        // Share text is "Listening to" plus the title, then in parentheses whichever of artist,
        // album and year are set, then the URL for remote items only; an asset gets no URL.
        launch(item("bark.wav", "Bark", "ASSET", ",artist:'Rex',year:'2019'")
                + item(base + "/a", "Song", "REMOTE", ",artist:'Rex',album:'Yard',year:'2020'")
                + item(base + "/b", "Tune", "REMOTE", ",album:'Yard',year:'2020'")
                + item(base + "/c", "", "REMOTE", ",artist:'Rex'"), false);
        assertEquals("Listening to Bark (Rex, 2019)", share(0));
        assertEquals("Listening to Song (Rex, Yard, 2020) " + base + "/a", share(1));
        assertEquals("Listening to Tune (Yard, 2020) " + base + "/b", share(2));
        // With an empty title the URL stands alone, and the artist is not shown either.
        assertEquals("Listening to " + base + "/c", share(3));
    }

    // Toolbar Share: screen name, what plays, the list's track; Go to current track
    @Test
    public void toolbarShare() throws Exception
    {
        // Launched from a notification, so nothing plays and the toolbar Share names only the app.
        launch(item(base + "/a", "Song", "REMOTE", ",artist:'Rex'") + item("bark.wav", "Bark", "ASSET", ""), true);
        assertEquals("Listening to Dog Sounds", share(-1));
        recycler().findViewHolderForAdapterPosition(0).itemView.performClick();
        AudioService player = AppHost.service(AudioService.class);
        AppHost.waitFor("playing", player::hasTrack);
        // While a track plays, the text has its title and URL but no details. After Stop it falls
        // back to the list's track together with its artist.
        assertEquals("Listening to Song " + base + "/a", share(-1));
        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.waitFor("stopped", () -> !player.hasTrack());
        assertEquals("Listening to Song (Rex) " + base + "/a", share(-1));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // After Stop there is no current track, so Go to current track only shows a toast.
        assertEquals("No current track", toast());
    }

    // Bundled sound info from file metadata after a progress dialog, also across a recreation
    @Test
    public void bundledSoundInfo() throws Exception
    {
        // Maps the asset's file descriptor and offset to a key, so the metadata added here matches
        // what the screen's metadata reader opens for bark.wav.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor fd = app.getAssets().openFd("bark.wav"))
        {
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The padded title is expected back trimmed, as "Woof".
            addMetadata(source, METADATA_KEY_TITLE, " Woof ");
            addMetadata(source, METADATA_KEY_ARTIST, "Rex");
            addMetadata(source, METADATA_KEY_YEAR, "2020");
        }
        launch(null, false);
        select(6, 0);
        // Group 6 is track info. A progress dialog shows while metadata is read, and it is gone
        // once the info dialog appears.
        Dialog progress = latest();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertInfo("Woof", "Rex", null, "2020", null, "A short bark");
        assertFalse(progress.isShowing());
        // A second request is left running across recreate, and its result must still reach the
        // new screen.
        select(6, 0);
        screen = controller.recreate().get();
        assertInfo("Woof", "Rex", null, "2020", null, "A short bark");
    }

    // Remote file, live stream (no retry), cancel, bad asset, restore without item
    @Test
    public void trackInfoRules() throws Exception
    {
        // Started first so that base carries the real port into the item URLs.
        serve();
        addMetadata(base + "/a", METADATA_KEY_ALBUM, "Yard");
        launch(item(base + "/a", "Song", "REMOTE", "") + item(base + "/live", "Radio", "LIVE", "")
                + item(base + "/l2", "Radio 2", "LIVE", "") + item(base + "/l3", "Radio 3", "LIVE", "")
                + item("gone.wav", "Gone", "ASSET", ""), false);
        select(6, 0);
        assertInfo("Song", null, "Yard", null, null, null);
        // The first status request always gets a 404. The second info request for the same stream
        // does not ask the server again, so hits stays 1 and the URL is recorded as bad.
        for (int i = 0; i < 2; i++)
        {
            select(6, 1);
            assertInfo("Radio", null, null, null, null, "Live dogs");
        }
        assertEquals(1, hits);
        assertEquals(base + "/live", screen.lastBadStatusUrl);
        // Radio 2's request is the second hit and passes with the expected User-Agent. The page's
        // numbers come back as 3 listeners, 10 peak, 100 max, 5 unique and 128 kbps, and the text
        // after the sixth comma, commas included, is appended to the title as the current song.
        select(6, 2);
        assertInfo("Radio 2\n\nSong, Title", null, null, null, "Status: online\nListeners: 3 (5 unique)"
                + "\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps", "Live dogs");
        // This third request blocks on gate. Cancelling its progress dialog cancels the task, and
        // once the gate is released the finished task must not open an info dialog, so the
        // progress dialog stays the latest.
        select(6, 3);
        Dialog progress = latest();
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>)screen.pendingTask;
        progress.cancel();
        AppHost.pump();
        assertTrue(task.isCancelled());
        gate.release();
        AppHost.waitFor("loader", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertSame(progress, latest());
        // gone.wav is not among the assets, so the progress dialog closes and a toast reports the
        // failure.
        select(6, 4);
        AppHost.pump();
        assertFalse(latest().isShowing());
        assertEquals("Unable to get the track info", toast());
        // Recreating during the same failing request must also close the progress dialog, but the
        // expected toast then concerns the selected item rather than the track info.
        select(6, 4);
        screen = controller.recreate().get();
        AppHost.pump();
        assertFalse(latest().isShowing());
        assertEquals("Could not get the selected item", toast());
    }

    /**
     * Writes the playlist the screen restores from, with currentIndex -1 so no row is current and
     * an empty shuffle order, then launches through the package's launch intent; notified sets
     * fromNotification.
     */
    private void launch(String items, boolean notified) throws Exception
    {
        if (items != null)
        {
            try (OutputStream out = app.openFileOutput("Audio462338_playlist.json", 0))
            {
                // Keys are unquoted and strings single-quoted, matching what item() writes;
                // savedAtMillis is the current time.
                out.write(("{savedAtMillis:" + System.currentTimeMillis() + ",currentIndex:-1,shuffledItems:[],items:["
                        + items.substring(1) + "]}").getBytes("UTF-8"));
            }
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.putExtra("fromNotification", notified);
        controller = Robolectric.buildActivity(Audio462338.class, intent).setup();
        screen = controller.get();
        AppHost.settle();
    }

    /**
     * Builds one JSON item prefixed by a comma. LIVE items get the description "Live dogs" and
     * others an empty one. more is appended raw, so it must start with its own comma.
     */
    private static String item(String url, String title, String source, String more)
    {
        return ",{url:'" + url + "',title:'" + title + "',source:'" + source + "',description:'"
                + (source.equals("LIVE") ? "Live dogs" : "") + "'" + more + "}";
    }

    private static String toast()
    {
        return ShadowToast.getTextOfLatestToast();
    }

    private static Dialog latest()
    {
        return ShadowDialog.getLatestDialog();
    }

    private RecyclerView recycler()
    {
        return (RecyclerView)screen.findViewById(R.id.recycler);
    }

    /**
     * Sends a synthetic menu item straight to the context-item handler. The group picks the action
     * (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and the index picks the row.
     */
    private void select(int group, int index)
    {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /**
     * Creates row 0's real context menu so its entries and their groups can be checked.
     */
    private ContextMenuBuilder menu()
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler().findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * Pumps after the click so that work posted by the button handler runs.
     */
    private void button(int which)
    {
        ((AlertDialog)latest()).getButton(which).performClick();
        AppHost.pump();
    }

    /**
     * Sets this app's write-settings app-op to allowed or errored.
     */
    private void canWrite(boolean on)
    {
        app.getSystemService(AppOpsManager.class).setMode(OP_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), on ? MODE_ALLOWED : MODE_ERRORED);
    }

    /**
     * The broadcast's URI must be the system default for type, and its row in Media must point at
     * the asset's name in that public folder. The file length must also equal the asset's, which
     * shows a full copy was made.
     */
    private void assertSound(int result, int type, String folder, String asset) throws Exception
    {
        assertEquals(SET + "RINGTONE_SET", results.get(result).getAction());
        Uri uri = getActualDefaultRingtoneUri(app, type);
        assertEquals(results.get(result).getStringExtra(SET + "RINGTONE_URI"), String.valueOf(uri));
        // Media ids start at 1, so id 1 maps to rows[0].
        File file = new File(media.rows.get((int)ContentUris.parseId(uri) - 1).getAsString("_data"));
        assertEquals(new File(getExternalStoragePublicDirectory(folder), asset), file);
        try (AssetFileDescriptor fd = app.getAssets().openFd(asset))
        {
            assertEquals(fd.getLength(), file.length());
        }
    }

    /**
     * Counting toasts beforehand proves exactly one new toast appeared, and no service may have
     * been started.
     */
    private void refuse(int group, int index, String toast)
    {
        int count = ShadowToast.shownToastCount();
        select(group, index);
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(toast, toast());
        assertEquals(count + 1, ShadowToast.shownToastCount());
    }

    /**
     * A negative index uses the toolbar Share; otherwise the row's Share entry (group 4) is used.
     */
    private String share(int index)
    {
        if (index < 0)
            shadowOf(screen).clickMenuItem(R.id.share);
        else
            select(4, index);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Waits for a showing info dialog, then checks the _heading, _line and _text views of artist,
     * album, year, shoutcast and description in that order. A null field expects all three views
     * GONE; otherwise they must be VISIBLE with the given text.
     */
    private void assertInfo(String title, String... fields)
    {
        AppHost.waitFor("info", () -> latest() instanceof AlertDialog && latest().isShowing());
        Dialog info = latest();
        assertEquals(title, text(info, "title_text"));
        String[] names = { "artist", "album", "year", "shoutcast", "description" };
        for (int i = 0; i < names.length; i++)
        {
            for (String part : new String[] { "_heading", "_line", "_text" })
                assertEquals(names[i] + part, (fields[i] == null) ? View.GONE : View.VISIBLE,
                        view(info, names[i] + part).getVisibility());
            assertEquals(fields[i], (fields[i] == null) ? null : text(info, names[i] + "_text"));
        }
        info.dismiss();
    }

    private View view(Dialog dialog, String name)
    {
        // Resolves views by resource name, looking the id up at run time in the app's package.
        return dialog.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
    }

    private String text(Dialog dialog, String name)
    {
        return ((TextView)view(dialog, name)).getText().toString();
    }

    private void serve() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange ->
        {
            // Only the second and later requests can get a 200, and only with a Mozilla/5.0
            // User-Agent. The counter rises before the gate, so it counts blocked requests too.
            boolean found = hits++ > 0 && "Mozilla/5.0".equals(exchange.getRequestHeaders().getFirst("User-Agent"));
            gate.acquireUninterruptibly();
            // Comma-separated status values followed by the song title, which itself contains a
            // comma.
            byte[] body = "<html><body>3,1,10,100,5,128,Song, Title</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Minimal media provider registered under "media" that keeps inserted rows in memory. Queries
     * return null, and updates and deletes change nothing.
     */
    public static class Media extends ContentProvider
    {
        List<ContentValues> rows = new ArrayList<>();

        public boolean onCreate()
        {
            return true;
        }

        /**
         * Returns an id equal to the new row count, so the first insert gets id 1.
         */
        public Uri insert(Uri uri, ContentValues values)
        {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        /**
         * Answers with the stored mime_type of the row named by the id.
         */
        public String getType(Uri uri)
        {
            return rows.get((int)ContentUris.parseId(uri) - 1).getAsString("mime_type");
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }
    }
}
