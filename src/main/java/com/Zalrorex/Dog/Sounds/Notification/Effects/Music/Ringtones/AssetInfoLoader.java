package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads a bundled asset's metadata (title, artist, album, year), run with execute(fd). The
 * descriptor is closed when done.
 */
public class AssetInfoLoader extends InfoLoader.FileLoader<AssetFileDescriptor>
{
    public AssetInfoLoader(InfoLoader.FileListener listener)
    {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd)
    {
        retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }
}
