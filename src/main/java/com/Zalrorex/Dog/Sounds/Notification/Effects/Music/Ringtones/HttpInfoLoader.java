package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's metadata (title, artist, album, year) from its URL, run with
 * execute(url).
 */
public class HttpInfoLoader extends InfoLoader.FileLoader<String>
{
    public HttpInfoLoader(InfoLoader.FileListener listener)
    {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url)
    {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
