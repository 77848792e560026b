/*
 * Drives Audio462338 and the AudioService it binds to through AppHost, covering the track list,
 * the control bar, playback buttons, shuffle and repeat controls, and state kept across
 * recreation. Each test launches through an ActivityController and settles AppHost. click and idle
 * pump AppHost after acting, idle also moving the main looper's clock, and waitPlaying blocks
 * until the service plays a given title. The built-in list holds Bark, Howl and Growl, each
 * AppHost.TRACK_DURATION long and shown as 0:03.
 */
package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio462338> controller;
    private Audio462338 screen;

    @Before
    public void setUp()
    {
        AppHost.install();
    }

    @After
    public void tearDown()
    {
        if (controller != null)
            controller.pause().stop().destroy();
        AppHost.shutdown();
    }

    /**
     * Settles before reading the activity, so binding and any first playback have already run.
     */
    private void launch(Intent intent)
    {
        controller = Robolectric.buildActivity(Audio462338.class, intent).setup();
        AppHost.settle();
        screen = controller.get();
    }

    private Intent launcher()
    {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private AudioService service()
    {
        return AppHost.service(AudioService.class);
    }

    private String text(int id)
    {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id)
    {
        return screen.findViewById(id).getVisibility();
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        AppHost.pump();
    }

    /**
     * Advances the main looper's clock by millis, which runs the screen's timed updates, then
     * pumps.
     */
    private void idle(int millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.pump();
    }

    /**
     * Checks the title as well as the playing flag, so that a track still playing from before is
     * not taken for the expected one.
     */
    private void waitPlaying(final String title)
    {
        AppHost.waitFor(title, () -> service().isPlaying() && title.equals(service().getTrackTitle()));
    }

    private void assertShows(String title, String current, String total)
    {
        assertEquals(title, text(R.id.track_title));
        assertEquals(current, text(R.id.time_current));
        assertEquals(total, text(R.id.time_total));
    }

    /**
     * The current row's title is drawn bold; a null typeface counts as not bold.
     */
    private boolean bold(int row)
    {
        Typeface typeface = ((TextView)((RecyclerView)screen.findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.item_title)).getTypeface();
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    /**
     * Runs onPrepareOptionsMenu on a freshly inflated menu so that the checked items reflect the
     * current modes.
     */
    private Menu preparedMenu()
    {
        Menu menu = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    // Launch shows the titled screen with one row per track and plays track 1 once bound.
    @Test
    public void launchShowsListAndPlaysFirstTrack()
    {
        launch(launcher());
        assertEquals("Dog Sounds", ((Toolbar)screen.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Growl", ((TextView)list.findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.item_title)).getText().toString());
        // The first row, Bark, starts on its own once the service is bound.
        waitPlaying("Bark");
        assertShows("Bark", "0:00", "0:03");
    }

    // A notification launch plays nothing; prev/next move the list's cursor while the service holds another list; AutoPlayTrack plays its track.
    @Test
    public void notificationLaunchPlaysNothingAndAutoPlayTrackPlaysIt()
    {
        // Gives the service a different one-track list before launch, so the screen's moves must
        // not reach it.
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("Other/playlist_0", "Other");
        other.setTracks(new String[] {"bark.wav"}, new String[] {"Other"}, new String[0], new String[0]);
        Playlist otherList = other.build();
        service().setPlaylist(otherList);
        launch(launcher().putExtra("fromNotification", true));
        assertShows("No track", "0:00", "0:00");
        // From index -1, two nexts reach row 1 and one previous returns to row 0. Only the
        // screen's bold row changes; the service's list keeps -1 and nothing plays.
        click(R.id.next);
        click(R.id.next);
        idle(100);
        assertTrue(bold(1));
        click(R.id.prev);
        idle(100);
        assertTrue(bold(0));
        assertFalse(bold(1));
        assertSame(otherList, service().getPlaylist());
        assertEquals(-1, otherList.getCurrentIndex());
        assertFalse(service().hasTrack());
        // Closes the first screen before launching again.
        controller.pause().stop().destroy();

        // AutoPlayTrack 1 plays the second row, Howl.
        launch(launcher().putExtra("AutoPlayTrack", 1));
        waitPlaying("Howl");
        assertShows("Howl", "0:00", "0:03");
    }

    // A tapped row plays; the control bar follows the service as time passes.
    @Test
    public void tapPlaysRowAndBarFollows()
    {
        launch(launcher());
        waitPlaying("Bark");
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitPlaying("Howl");
        assertShows("Howl", "0:00", "0:03");
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        // The bar's maximum is the track length in milliseconds.
        assertEquals(AppHost.TRACK_DURATION, seekBar.getMax());
        // 2100 ms shows as 0:02 because times are whole seconds rounded down; the seek test
        // confirms this with 1500 ms shown as 0:01.
        idle(2100);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 2000);
    }

    // Pause blinks the time label, play resumes, prev/next go through the service, Stop stops.
    @Test
    public void buttonsAndStopControlPlayback()
    {
        launch(launcher());
        waitPlaying("Bark");
        idle(1000);
        // Paused after one second of play.
        click(R.id.pause);
        AppHost.waitFor("paused", () -> service().isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // While paused, the time label blinks: hidden after 500 ms and shown again after another
        // 500 ms.
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        waitPlaying("Bark");
        // Play resumes from where pause left off, not from 0.
        assertTrue(service().getPosition() >= 1000);
        idle(1000);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        click(R.id.next);
        waitPlaying("Howl");
        // Stop clears the title and time but keeps the list cursor, so play restarts Howl and prev
        // then goes to Bark.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        AppHost.waitFor("stopped", () -> service().getState() == AudioService.PlayerState.Stopped);
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        click(R.id.play);
        waitPlaying("Howl");
        click(R.id.prev);
        waitPlaying("Bark");
    }

    // Dragging the seek bar seeks; a track's end plays the next, the list's end stops (repeat off); an ERROR shows its message.
    @Test
    public void seekTrackEndAndError()
    {
        launch(launcher());
        waitPlaying("Bark");
        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        AppHost.pump();
        assertTrue(service().getPosition() >= 1500);
        assertEquals("0:01", text(R.id.time_current));
        // 1500 + 1600 ms passes the 3000 ms end, so with repeat off the next track, Howl, starts
        // from 0.
        idle(1600);
        waitPlaying("Howl");
        assertShows("Howl", "0:00", "0:03");

        click(R.id.next);
        waitPlaying("Growl");
        // Growl is last, so its end stops the player instead of wrapping. The cursor stays on it,
        // so play later restarts Growl.
        idle(3100);
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));

        // Every data source opened from here on reports an error 500 ms in, so after 600 ms the
        // title shows the failure and the play button returns.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource ->
        {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_DURATION, 0);
            info.scheduleErrorAtOffset(500, 1, 0);
            return info;
        });
        click(R.id.play);
        waitPlaying("Growl");
        idle(600);
        assertEquals("Unable to play Growl", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    // The indicators toggle shuffle and cycle repeat with toasts, icon colours, list modes and preferences.
    @Test
    public void indicatorButtonsSetModes()
    {
        launch(launcher());
        waitPlaying("Bark");
        ImageButton shuffle = (ImageButton)screen.findViewById(R.id.indicator_shuffle);
        // The colour filter before any change, used as the reference for the off look.
        Object off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screenPlaylist().shuffleMode);
        // The chosen mode is stored under PLAYLIST_MODE in the preferences named after the
        // AudioActivity class.
        assertEquals("SHUFFLE", app.getSharedPreferences(
                "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        assertNotEquals(off, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(off, shuffle.getColorFilter());

        ImageButton repeat = (ImageButton)screen.findViewById(R.id.indicator_repeat);
        off = repeat.getColorFilter();
        // Each tap moves repeat one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and
        // only OFF restores the starting colour.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++)
        {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service().getRepeatMode());
            assertEquals(modes[i], screenPlaylist().repeatMode);
            assertEquals(i == 2, off.equals(repeat.getColorFilter()));
        }
    }

    // The menu's entries set the modes, the submenus check them, and a new screen reads them back.
    @Test
    public void menuSetsModesAndNewScreenReadsThem()
    {
        launch(launcher());
        waitPlaying("Bark");
        // A fresh screen starts with both modes off.
        assertTrue(preparedMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(preparedMenu().findItem(R.id.repeat_mode_off).isChecked());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        // Choosing single and then all shows that the last choice wins, and shuffle stays on while
        // repeat changes.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        Menu menu = preparedMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        Object shuffleOn = ((ImageButton)screen.findViewById(R.id.indicator_shuffle)).getColorFilter();
        Object repeatOn = ((ImageButton)screen.findViewById(R.id.indicator_repeat)).getColorFilter();
        // Shutting AppHost down between the launches means the second screen and service have to
        // read the modes back from storage.
        controller.pause().stop().destroy();
        AppHost.shutdown();

        launch(launcher());
        waitPlaying("Bark");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        menu = preparedMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(shuffleOn, ((ImageButton)screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(repeatOn, ((ImageButton)screen.findViewById(R.id.indicator_repeat)).getColorFilter());
        // The off entries must set both modes back.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
    }

    // Saved state: a recreated screen keeps what plays and its paused look, without auto-playing again.
    @Test
    public void recreationKeepsPlayback()
    {
        launch(launcher());
        waitPlaying("Bark");
        ((RecyclerView)screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        waitPlaying("Howl");
        click(R.id.pause);
        AppHost.waitFor("paused", () -> service().isPaused());
        // After recreation the service stays paused, and the new screen must not play again on its
        // own; it must keep the paused look, including the blinking time label.
        controller.recreate();
        AppHost.settle();
        screen = controller.get();
        assertTrue(service().isPaused());
        assertShows("Howl", "0:00", "0:03");
        assertEquals(View.VISIBLE, visibility(R.id.play));
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        waitPlaying("Howl");
        assertEquals(View.VISIBLE, visibility(R.id.pause));
    }

    /**
     * Reads the screen's private playlist field by reflection. A missing field becomes an
     * AssertionError, so the test fails with the cause attached.
     */
    private Playlist screenPlaylist()
    {
        try
        {
            java.lang.reflect.Field field = Audio462338.class.getDeclaredField("playlist");
            field.setAccessible(true);
            return (Playlist)field.get(screen);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }
}
