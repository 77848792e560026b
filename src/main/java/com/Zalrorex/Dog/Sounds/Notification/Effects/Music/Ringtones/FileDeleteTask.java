/*
 * Each path given to execute becomes a File deleted on the task's worker thread, and the Callback
 * from the constructor receives the combined outcome.
 */
package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onComplete(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths)
        {
            // The non-short-circuit &= still tries every path after a failure; with no paths the
            // result stays true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        callback.onComplete(result);
    }
}
