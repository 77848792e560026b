package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (/7.html on the stream's host and port), run with
 * execute(streamUrl), and reports the parsed StreamStatus, or the failure, to its listener.
 */
public class StreamInfoLoader extends AsyncTask<String, Void, StreamStatus> implements InfoLoader
{
    private final InfoLoader.StreamListener listener;

    public StreamInfoLoader(InfoLoader.StreamListener listener)
    {
        this.listener = listener;
    }

    /**
     * Returns the parsed status, or null when the page could not be fetched or parsed.
     */
    @Override
    protected final StreamStatus doInBackground(String... urls)
    {
        HttpURLConnection connection = null;
        try
        {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection)page.openConnection();
            // Shoutcast servers answer /7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; )
                body.write(buffer, 0, count);
            in.close();

            return StreamStatus.parse(body.toString("UTF-8").replaceAll("<[^>]*>", ""));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected final void onPostExecute(StreamStatus status)
    {
        if (status == null)
            listener.onStatusFailed();
        else
            listener.onStatusLoaded(status);
    }
}
