package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its play order (sequential or shuffled), repeat mode and current track.
 * Playlists are built by a PlaylistExpander, or read back from a file by a PlaylistLoader.
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Why the playlist moves on: the next button (MANUAL) or the end of a track (TRACK_ENDED).
     */
    public enum Advance { MANUAL, TRACK_ENDED }

    /**
     * Shared by all shuffles; created on first use and dropped by reset().
     */
    private static Random random;

    public String id, name, sourceId, title, folder, description, mediaType;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public boolean loadedFromSaved;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Play order used with ShuffleMode.SHUFFLE: indices into items, same size as items.
     */
    public List<Integer> shuffledItems = new ArrayList<>();
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private int currentIndex = -1;

    private Playlist()
    {
    }

    /**
     * Builds the playlist a loader has read from a saved file.
     */
    public Playlist(PlaylistLoader loader, Context context)
    {
        Playlist read = loader.playlist;
        id = read.id;
        name = read.name;
        sourceId = read.sourceId;
        title = read.title;
        folder = read.folder;
        description = read.description;
        mediaType = read.mediaType;
        expandMode = read.expandMode;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        items = new ArrayList<>(read.items);
        shuffledItems = new ArrayList<>(read.shuffledItems);
        currentIndex = read.currentIndex;
        loadedFromSaved = true;
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index)
    {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /**
     * Whether the index is valid and its item has a url to play.
     */
    public boolean canPlay(int index)
    {
        String url = getUrl(index);
        return url != null && url.length() > 0;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    private boolean isShuffled()
    {
        return shuffleMode == ShuffleMode.SHUFFLE && shuffledItems.size() == items.size();
    }

    /** Item index at a position of the play order. */
    private int indexAt(int position)
    {
        return isShuffled() ? shuffledItems.get(position) : position;
    }

    /** Position of the current item in the play order, -1 for none. */
    private int currentPosition()
    {
        if (!isValidIndex(currentIndex))
            return -1;
        return isShuffled() ? shuffledItems.indexOf(currentIndex) : currentIndex;
    }

    /**
     * Moves back in play order, wrapping to the last track only with ALL_TRACKS. With no current
     * track it starts at the last one.
     *
     * @return false when there is nothing before; the current track then stays.
     */
    public boolean previous()
    {
        int count = size();
        if (count == 0)
            return false;

        int position = currentPosition();
        if (position < 0)
            position = count - 1;
        else if (--position < 0)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = count - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves on in play order. ONE_TRACK stays on the track when it ended; ONE_TRACK and
     * ALL_TRACKS wrap from the last track to the first. With no current track it starts at the
     * first one.
     *
     * @return false when there is nothing next (OFF at the last track); the current track then
     * stays.
     */
    public boolean advance(Advance advance)
    {
        int count = size();
        if (count == 0)
            return false;

        int position = currentPosition();
        if (position < 0)
            position = 0;
        else if (advance == Advance.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK)
            return true;
        else if (++position >= count)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS && repeatMode != RepeatMode.ONE_TRACK)
                return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Makes a new random play order of all items.
     */
    public void shuffle()
    {
        List<Integer> order = identityOrder(items.size());
        if (random == null)
            random = new Random();
        Collections.shuffle(order, random);
        shuffledItems = order;
    }

    private static List<Integer> identityOrder(int size)
    {
        List<Integer> order = new ArrayList<>(size);
        for (int i = 0; i < size; i++)
            order.add(i);
        return order;
    }

    /**
     * Whether other is the same playlist by id and source (not by content). A null sourceId on
     * either side matches any source.
     */
    public boolean isSameAs(Playlist other)
    {
        return other != null
                && (id == null ? other.id == null : id.equals(other.id))
                && (sourceId == null || other.sourceId == null || sourceId.equals(other.sourceId));
    }

    /**
     * Whether the context (an activity) keeps a saved playlist: whether the app holds its playlist
     * manager, the class {@code <class name>_PlaylistManager}. The file need not exist yet.
     */
    public static boolean hasSavedPlaylist(Context context)
    {
        try
        {
            Class.forName(context.getClass().getName() + "_PlaylistManager", false, context.getClassLoader());
            return true;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Clears the static state: the Random used for shuffling.
     */
    public static void reset()
    {
        random = null;
    }

    /**
     * Builds a Playlist from track arrays, either directly (setTracks, for a static list) or as a
     * cancellable job run by the playlist manager (expand).
     */
    public static class PlaylistExpander
    {
        public enum ExpanderState { NEW, RUNNING, STATIC, FINISHED, CANCELLED }

        public String id, name, activityClassName, title, description, mediaType, folder;
        public volatile ExpanderState state = ExpanderState.NEW;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The activity class name (the built playlist's sourceId) defaults to the context's class.
         */
        public PlaylistExpander(Context context)
        {
            activityClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * Replaces the items with one per file. Shorter titles, descriptions or types arrays read
         * as "", "" and "asset". Stops early when cancelled.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            items.clear();
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                items.add(new AudioItem(files[i],
                        i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.Source.fromType(i < types.length ? types[i] : "asset")));
            }
        }

        /**
         * Builds the items as a job: RUNNING while it works, then FINISHED unless cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types)
        {
            if (!isCancelled())
                state = ExpanderState.RUNNING;
            setTracks(files, titles, descriptions, types);
            if (!isCancelled())
                state = ExpanderState.FINISHED;
            return this;
        }

        /**
         * Makes a new Playlist of the items; missing modes become SEQUENTIAL, OFF and AUTOMATIC.
         */
        public Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.sourceId = activityClassName;
            playlist.title = title;
            playlist.folder = folder;
            playlist.description = description;
            playlist.mediaType = mediaType;
            playlist.expandMode = (expandMode != null) ? expandMode : ExpandMode.AUTOMATIC;
            playlist.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
            playlist.items = new ArrayList<>(items);
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            else
                playlist.shuffledItems = identityOrder(items.size());
            return playlist;
        }

        public void cancel()
        {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Reads a Playlist from, or writes one to, a JSON file in the app's files directory.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { NEW, RUNNING, COMPLETED, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to stop a running load.
         */
        public volatile LoaderState state = LoaderState.NEW;
        /**
         * Time the loaded file was saved (or, after save, the time written).
         */
        public long loadedAtMillis;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        /**
         * Makes a loader that saves the given playlist.
         */
        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Whether the load was stopped (CANCELLED) before it was done.
         */
        public boolean isFinished()
        {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads a playlist saved by save(). A missing file throws FileNotFoundException, an
         * unreadable or malformed one IOException (state FAILED). Returns early, leaving the state
         * CANCELLED, when cancelled meanwhile.
         */
        public void load(Context context, String filename) throws IOException
        {
            if (isFinished())
                return;
            state = LoaderState.RUNNING;
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(filename);
                try
                {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; )
                        bytes.write(buffer, 0, n);
                }
                finally
                {
                    in.close();
                }
                if (isFinished())
                    return;

                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist read = new Playlist();
                read.id = json.optString("id", null);
                read.name = json.optString("name", null);
                read.sourceId = json.optString("sourceId", null);
                read.title = json.optString("title", null);
                read.folder = json.optString("folder", null);
                read.description = json.optString("description", null);
                read.mediaType = json.optString("mediaType", null);
                read.expandMode = readEnum(ExpandMode.class, json.optString("expandMode", null));
                read.shuffleMode = readEnum(ShuffleMode.class, json.optString("shuffleMode", null));
                read.repeatMode = readEnum(RepeatMode.class, json.optString("repeatMode", null));
                read.currentIndex = json.getInt("currentIndex");

                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++)
                {
                    if (isFinished())
                        return;
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(item.optString("url", null),
                            item.optString("title", null), item.optString("description", null),
                            readEnum(AudioItem.Source.class, item.optString("source", null)));
                    audioItem.artist = item.optString("artist", null);
                    audioItem.album = item.optString("album", null);
                    audioItem.year = item.optString("year", null);
                    read.items.add(audioItem);
                }
                JSONArray order = json.getJSONArray("shuffledItems");
                for (int i = 0; i < order.length(); i++)
                    read.shuffledItems.add(order.getInt(i));

                loadedAtMillis = json.getLong("savedAtMillis");
                playlist = read;
                if (!isFinished())
                    state = LoaderState.COMPLETED;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                // Malformed JSON, or a mode or source name that is not one of the enums.
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
            catch (IOException e)
            {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        private static <E extends Enum<E>> E readEnum(Class<E> type, String name)
        {
            return (name == null) ? null : Enum.valueOf(type, name);
        }

        /**
         * Writes the playlist given to the constructor, with the current time as save time.
         */
        public void save(Context context, String filename) throws IOException
        {
            state = LoaderState.RUNNING;
            try
            {
                loadedAtMillis = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("savedAtMillis", loadedAtMillis);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("sourceId", playlist.sourceId);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("mediaType", playlist.mediaType);
                json.put("expandMode", name(playlist.expandMode));
                json.put("shuffleMode", name(playlist.shuffleMode));
                json.put("repeatMode", name(playlist.repeatMode));
                json.put("currentIndex", playlist.currentIndex);

                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items)
                {
                    items.put(new JSONObject()
                            .put("url", audioItem.url)
                            .put("title", audioItem.title)
                            .put("description", audioItem.description)
                            .put("source", name(audioItem.source))
                            .put("artist", audioItem.artist)
                            .put("album", audioItem.album)
                            .put("year", audioItem.year));
                }
                json.put("items", items);
                json.put("shuffledItems", new JSONArray(playlist.shuffledItems));

                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
                state = LoaderState.COMPLETED;
            }
            catch (JSONException e)
            {
                state = LoaderState.FAILED;
                throw new IOException("Could not write playlist " + filename, e);
            }
            catch (IOException e)
            {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        private static String name(Enum<?> value)
        {
            return (value == null) ? null : value.name();
        }
    }
}
