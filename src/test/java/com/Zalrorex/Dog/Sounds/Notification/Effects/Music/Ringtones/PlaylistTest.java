/*
 * Checks Playlist cursor moves, the loader's failure states and isSameAs under Robolectric. list
 * builds playlists of generated file names through PlaylistExpander. step places the cursor, makes
 * one move and checks both the returned moved flag and the index it lands on, so each step line
 * reads as: start index, direction, reason, expected flag, expected index. The shuffle cases
 * overwrite shuffledItems with a fixed order so that the moves can be predicted.
 */
package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private static final Playlist.Advance MANUAL = Playlist.Advance.MANUAL;
    private static final Playlist.Advance ENDED = Playlist.Advance.TRACK_ENDED;

    /**
     * Tracks are named t0.wav, t1.wav and so on, and the other three per-track arrays are left
     * empty; a null repeat or shuffle mode is passed to the expander unchanged.
     */
    private static Playlist list(int size, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle)
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        String[] files = new String[size];
        for (int i = 0; i < size; i++)
            files[i] = "t" + i + ".wav";
        expander.setTracks(files, new String[0], new String[0], new String[0]);
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        return expander.build();
    }

    /**
     * Forward calls advance with why. Backward calls previous, which takes no reason, so why is
     * ignored in that case.
     */
    private static void step(Playlist playlist, int from, boolean forward, Playlist.Advance why,
                             boolean moved, int to)
    {
        playlist.setCurrentIndex(from);
        assertEquals(moved, forward ? playlist.advance(why) : playlist.previous());
        assertEquals(to, playlist.getCurrentIndex());
    }

    // Next, previous and track end in play order under each repeat mode.
    @Test
    public void advanceAndPreviousFollowRepeatMode()
    {
        // A null repeat mode stops at both ends: a move past the last track or before the first
        // returns false and keeps the index. Index -1 means no current track, so next lands on 0
        // and previous lands on 2, the last of three.
        Playlist off = list(3, null, null);
        step(off, 0, true, MANUAL, true, 1);
        step(off, 2, true, MANUAL, false, 2);
        step(off, 2, true, ENDED, false, 2);
        step(off, 1, false, MANUAL, true, 0);
        step(off, 0, false, MANUAL, false, 0);
        step(off, -1, true, MANUAL, true, 0);
        step(off, -1, false, MANUAL, true, 2);

        // ONE_TRACK replays track 1 when it ends, but a manual next still moves on and wraps from
        // 2 to 0, while previous from 0 does not wrap.
        Playlist one = list(3, Playlist.RepeatMode.ONE_TRACK, null);
        step(one, 1, true, ENDED, true, 1);
        step(one, 1, true, MANUAL, true, 2);
        step(one, 2, true, MANUAL, true, 0);
        step(one, 0, false, MANUAL, false, 0);

        // ALL_TRACKS wraps both ways: the end of track 2 goes to 0, and previous from 0 goes to 2.
        Playlist all = list(3, Playlist.RepeatMode.ALL_TRACKS, null);
        step(all, 2, true, ENDED, true, 0);
        step(all, 0, false, MANUAL, true, 2);

        // An empty list never moves, even with wrapping on.
        Playlist empty = list(0, Playlist.RepeatMode.ALL_TRACKS, null);
        assertFalse(empty.advance(MANUAL));
        assertFalse(empty.previous());
    }

    // With shuffle the moves follow the shuffled order, which holds every track once.
    @Test
    public void shuffleFollowsShuffledOrder()
    {
        // Sorting the shuffled order of 20 tracks must give the unshuffled playlist's order, so
        // each index appears once and none is lost.
        Playlist built = list(20, null, Playlist.ShuffleMode.SHUFFLE);
        List<Integer> order = new ArrayList<>(built.shuffledItems);
        Collections.sort(order);
        assertEquals(list(20, null, null).shuffledItems, order);

        Playlist shuffled = list(3, null, Playlist.ShuffleMode.SHUFFLE);
        // Moves go by position in this order while the index stays a track index. From track 2
        // (first) next is 0, from 0 next is 1, and from 1 (last) there is no move. Previous from 0
        // is 2, and next from -1 picks the first entry, 2.
        shuffled.shuffledItems = new ArrayList<>(Arrays.asList(2, 0, 1));
        step(shuffled, 2, true, MANUAL, true, 0);
        step(shuffled, 0, true, ENDED, true, 1);
        step(shuffled, 1, true, MANUAL, false, 1);
        step(shuffled, 0, false, MANUAL, true, 2);
        step(shuffled, 2, false, MANUAL, false, 2);
        step(shuffled, -1, true, MANUAL, true, 2);
        // With ALL_TRACKS the ends of the shuffled order wrap: next goes from 1 to 2, and previous
        // goes back from 2 to 1.
        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        step(shuffled, 1, true, ENDED, true, 2);
        step(shuffled, 2, false, MANUAL, true, 1);

        // The order may hold fewer entries than there are tracks; track 0 is last here, so next
        // wraps to track 1.
        shuffled.shuffledItems = new ArrayList<>(Arrays.asList(1, 0));
        step(shuffled, 0, true, MANUAL, true, 1);
    }

    // The loader's error paths and its early return when cancelled.
    @Test
    public void loaderFailsOnMissingOrBadFile() throws Exception
    {
        // A missing file must surface as FileNotFoundException and leave the loader FAILED.
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try
        {
            loader.load(context, "missing.json");
            fail("missing file loaded");
        }
        catch (FileNotFoundException e)
        {
            assertEquals(Playlist.PlaylistLoader.LoaderState.FAILED, loader.state);
        }

        // Truncated JSON and an unknown repeat mode name must each fail with an IOException that
        // is not a FileNotFoundException. A fresh loader per case keeps the previous case's state
        // out.
        for (String bad : new String[] { "{\"items\": [", "{\"repeatMode\": \"SOMETIMES\"}" })
        {
            try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE))
            {
                out.write(bad.getBytes("UTF-8"));
            }
            loader = new Playlist.PlaylistLoader();
            try
            {
                loader.load(context, "bad.json");
                fail("bad file loaded: " + bad);
            }
            catch (IOException e)
            {
                assertFalse(e instanceof FileNotFoundException);
                assertEquals(Playlist.PlaylistLoader.LoaderState.FAILED, loader.state);
            }
        }

        loader = new Playlist.PlaylistLoader();
        // When preset to CANCELLED, loading the missing file returns without the exception seen
        // above and keeps the state, so cancellation is checked before the file is opened.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, "missing.json");
        assertEquals(Playlist.PlaylistLoader.LoaderState.CANCELLED, loader.state);
    }

    // The same playlist by id and source, a null source matching any.
    @Test
    public void isSameAsComparesIdAndSource()
    {
        // Both playlists get id "id" from list; size and repeat mode play no part in the match.
        Playlist a = list(1, null, null);
        Playlist b = list(3, Playlist.RepeatMode.ALL_TRACKS, null);
        assertTrue(a.isSameAs(b));
        // A null source on one side matches any source on the other, but two sources that are both
        // set must be equal.
        b.sourceId = "Other";
        assertTrue(a.isSameAs(b));
        a.sourceId = "Screen";
        assertFalse(a.isSameAs(b));
        b.sourceId = "Screen";
        b.id = "other";
        assertFalse(a.isSameAs(b));
        // A null id matches only another null id, and a null playlist matches nothing.
        a.id = null;
        assertFalse(a.isSameAs(b));
        b.id = null;
        assertTrue(a.isSameAs(b));
        assertFalse(a.isSameAs(null));
    }
}
