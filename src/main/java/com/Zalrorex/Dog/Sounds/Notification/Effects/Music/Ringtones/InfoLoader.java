package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.Closeable;

/**
 * Common type of the track-info loaders, so the screen can keep the running one and cancel it.
 * The loaders are AsyncTasks, whose own cancel satisfies this interface. A cancelled loader reports
 * nothing to its listener.
 */
public interface InfoLoader
{
    boolean cancel(boolean mayInterruptIfRunning);

    /**
     * Receives a live stream's status from StreamInfoLoader, on the main thread.
     */
    interface StreamListener
    {
        void onStatusLoaded(StreamStatus status);

        void onStatusFailed();
    }

    /**
     * Receives a file's metadata from HttpInfoLoader or AssetInfoLoader, on the main thread. Absent
     * values are "".
     */
    interface FileListener
    {
        void onInfoLoaded(String title, String artist, String album, String year);

        void onInfoFailed();
    }

    /**
     * Base of the file loaders: reads title, artist, album and year with MediaMetadataRetriever from
     * the source given to execute, then releases the retriever and closes a closeable source.
     */
    abstract class FileLoader<P> extends AsyncTask<P, Void, String[]> implements InfoLoader
    {
        private final FileListener listener;

        FileLoader(FileListener listener)
        {
            this.listener = listener;
        }

        /**
         * Points the retriever at the source.
         */
        abstract void setSource(MediaMetadataRetriever retriever, P source) throws Exception;

        @Override
        @SafeVarargs
        protected final String[] doInBackground(P... sources)
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                setSource(retriever, sources[0]);
                return new String[] {
                        read(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                        read(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        read(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        read(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR) };
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                return null;
            }
            finally
            {
                try
                {
                    retriever.release();
                    if (sources[0] instanceof Closeable)
                        ((Closeable)sources[0]).close();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        private static String read(MediaMetadataRetriever retriever, int key)
        {
            String value = retriever.extractMetadata(key);
            return (value != null) ? value.trim() : "";
        }

        @Override
        protected final void onPostExecute(String[] info)
        {
            if (info == null)
                listener.onInfoFailed();
            else
                listener.onInfoLoaded(info[0], info[1], info[2], info[3]);
        }
    }
}
