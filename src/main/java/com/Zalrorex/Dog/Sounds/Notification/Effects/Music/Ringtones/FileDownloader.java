/*
 * A download request is an Intent with no action, carrying FROM_URI, TO_PATH, TIMESTAMP and
 * optional OVERWRITE, ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES extras. onStartCommand records
 * cancel timestamps in cancels and, under lock, flags the running download when its URL and
 * timestamp match. onHandleIntent checks cancels before starting, publishes currentUrl and
 * currentTimestamp, then hands off to download, which opens the connection through connect,
 * validates status and MIME type, and streams into a ".part" file before renaming it. Every
 * broadcast copies the request's extras, so receivers can tell which request it reports on.
 */
package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that downloads one file at a time over HTTP(S) on its worker thread and reports the
 * transfer through local broadcasts. A CANCEL request is handled on the main thread in
 * onStartCommand, so it reaches a download while it runs as well as one still queued.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP";
    /**
     * Timeouts are in milliseconds; MAX_REDIRECTS caps how many Location hops connect follows.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final int MAX_REDIRECTS = 5;
    /** Least time between two PROGRESS broadcasts. */
    private static final long PROGRESS_INTERVAL = 500;

    /** Latest cancel timestamp per URL; a request for that URL with a TIMESTAMP at or before it is cancelled. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    /** Guards currentUrl, currentTimestamp and cancelled between the main and the worker thread. */
    private final Object lock = new Object();
    private String currentUrl;
    private long currentTimestamp;
    /** Set by a CANCEL for the running download; checked by the copy loop. */
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel without TIMESTAMP uses the current time, so it covers every request for
            // that URL stamped up to now.
            long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (url != null)
            {
                synchronized (lock)
                {
                    Long previous = cancels.get(url);
                    // Only the latest cancel time is kept: cancels at 100 and then 50 leave 100,
                    // so a request stamped 80 is still cancelled.
                    cancels.put(url, previous == null ? timestamp : Math.max(previous, timestamp));
                    // A running download stamped after the cancel keeps going: a request stamped
                    // 200 ignores a cancel stamped 150.
                    if (url.equals(currentUrl) && currentTimestamp <= timestamp)
                    {
                        cancelled = true;
                    }
                }
            }
        }
        // The cancel Intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // CANCEL intents carry an action and are skipped here; only action-less intents are
        // download requests.
        if (intent == null || intent.getAction() != null)
        {
            return;
        }
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its URL stops it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        synchronized (lock)
        {
            Long cancelTime = (url == null) ? null : cancels.get(url);
            // The flag is recomputed for each request, so a cancel that stopped the previous
            // download does not carry over.
            cancelled = (cancelTime != null) && (timestamp <= cancelTime);
            currentUrl = url;
            currentTimestamp = timestamp;
        }
        try
        {
            if (cancelled)
            {
                broadcast(intent, "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            }
            else
            {
                download(intent, url);
            }
        }
        finally
        {
            synchronized (lock)
            {
                // With currentUrl cleared, a CANCEL arriving between requests only updates cancels
                // and sets no flag.
                currentUrl = null;
            }
        }
    }

    /**
     * Fetches url into TO_PATH through a temporary file beside it, broadcasting DOWNLOADING,
     * PROGRESS and then DOWNLOADED, CANCELLED or ERROR. Only a complete download is renamed onto
     * TO_PATH.
     */
    private void download(Intent request, String url)
    {
        File target = null;
        File temp = null;
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            // A missing TO_PATH makes the File constructor throw, which the catch below turns into
            // an ERROR broadcast.
            target = new File(request.getStringExtra(EXTRA_TO_PATH)).getAbsoluteFile();
            // Without OVERWRITE, an existing target counts as done and no connection is made.
            if (!request.getBooleanExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false) && target.exists())
            {
                broadcast(request, "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
                return;
            }
            // The mkdirs result is ignored; a missing directory surfaces when the temp file is
            // opened.
            target.getParentFile().mkdirs();
            connection = connect(url, request.getStringExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any non-2xx code fails, including a redirect still pending after connect's limit.
            if (code < 200 || code > 299)
            {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null)
            {
                // Parameters are dropped before the case-insensitive match: "Audio/MPEG;
                // charset=x" becomes "Audio/MPEG" and matches "audio/mpeg".
                type = type.split(";")[0].trim();
                for (String mimeType : unacceptable)
                {
                    if (type.equalsIgnoreCase(mimeType))
                    {
                        throw new IOException("Unacceptable content type " + type + ": " + url);
                    }
                }
            }
            // Is -1 when the server sends no length, so TOTAL_BYTES then reports -1.
            long total = connection.getContentLength();
            // The ".part" file sits in the target's directory, so the final rename stays within
            // one directory.
            temp = new File(target.getParentFile(), target.getName() + ".part");
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            broadcast(request, "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            byte[] buffer = new byte[16384];
            long done = 0;
            long lastProgress = System.currentTimeMillis();
            int count;
            // The flag is checked before each read, so a cancel takes effect only once the current
            // read returns.
            while (!cancelled && (count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
                done += count;
                long now = System.currentTimeMillis();
                // Throttles PROGRESS to one per 500 ms; the first comes no earlier than 500 ms
                // after the transfer starts, and the last bytes may never be reported before
                // DOWNLOADED.
                if (now - lastProgress >= PROGRESS_INTERVAL)
                {
                    lastProgress = now;
                    Intent progress = newBroadcast(request, "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
                    progress.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            // The stream is closed before the temp file is deleted or renamed; nulling out keeps
            // the catch from closing it twice.
            out.close();
            out = null;
            if (cancelled)
            {
                temp.delete();
                broadcast(request, "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
                return;
            }
            // When the plain rename fails, the old target is deleted and the rename retried; if
            // either step fails, the catch deletes the temp file and broadcasts ERROR.
            if (!temp.renameTo(target) && !(target.delete() && temp.renameTo(target)))
            {
                throw new IOException("Cannot rename " + temp + " to " + target);
            }
            broadcast(request, "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
        }
        catch (Exception e)
        {
            // Catches every Exception, runtime ones included, so each started request ends with a
            // broadcast.
            close(out);
            if (temp != null)
            {
                temp.delete();
            }
            Intent error = newBroadcast(request, "com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            // Some exceptions have no message, so their toString is sent instead.
            error.putExtra("com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
        finally
        {
            close(in);
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Opens a GET connection to url, following redirects itself so that a redirect between http
     * and https is followed too.
     */
    private static HttpURLConnection connect(String url, String accept) throws IOException
    {
        URL location = new URL(url);
        // The first request runs with redirects at 0; each followed Location adds one.
        for (int redirects = 0; ; redirects++)
        {
            HttpURLConnection connection = (HttpURLConnection) location.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setInstanceFollowRedirects(false);
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String next = connection.getHeaderField("Location");
            // Returns the response for a non-3xx code, a 304, or a redirect without Location;
            // after five followed redirects the sixth response is returned as is, and download
            // rejects it as non-2xx.
            if (code < 300 || code > 399 || code == 304 || next == null || redirects >= MAX_REDIRECTS)
            {
                return connection;
            }
            connection.disconnect();
            // A relative Location is resolved against the URL that returned it.
            location = new URL(location, next);
        }
    }

    /** A broadcast with the given action carrying all extras of the request. */
    private static Intent newBroadcast(Intent request, String action)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get FROM_URI, TO_PATH and TIMESTAMP
        // back.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String action)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(request, action));
    }

    /**
     * Close failures are swallowed, so cleanup cannot replace the broadcast already chosen.
     */
    private static void close(java.io.Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException ignore)
            {
            }
        }
    }
}
