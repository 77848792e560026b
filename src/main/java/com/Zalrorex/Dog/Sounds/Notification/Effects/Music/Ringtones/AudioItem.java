package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist: where it lives (url and source) and what is known about it.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track comes from: a file in the app's assets, a remote file, or a live stream.
     */
    public enum Source
    {
        ASSET, REMOTE, LIVE;

        public boolean isLive()
        {
            return this == LIVE;
        }

        /**
         * Reads a value of the track types array ("asset", "remote", "live", any case); anything
         * else is ASSET.
         */
        public static Source fromType(String type)
        {
            for (Source source : values())
            {
                if (source.name().equalsIgnoreCase(type))
                    return source;
            }
            return ASSET;
        }
    }

    public String title, url, artist, album, year, description;
    public Source source;

    public AudioItem(String url, String title, String description, Source source)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    /**
     * Whether the track is outside the app's assets (a remote file or a live stream).
     */
    public boolean isRemote()
    {
        return source == Source.REMOTE || source == Source.LIVE;
    }

    /**
     * Whether the url means something to someone else, so it can go into a share text.
     */
    public boolean isShareable()
    {
        return isRemote();
    }

    public static AudioItem empty()
    {
        return new AudioItem("", "", "", Source.ASSET);
    }

    /**
     * Whether both items exist and point at the same url once normalized.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        return a != null && b != null && normalizeUrl(a.url).equals(normalizeUrl(b.url));
    }

    /**
     * Trims and lower-cases a url and drops trailing slashes; null gives "".
     */
    public static String normalizeUrl(String url)
    {
        return (url == null) ? "" : url.trim().toLowerCase(Locale.US).replaceAll("/+$", "");
    }

    private Object[] fields()
    {
        return new Object[] { title, url, artist, album, year, description, source };
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof AudioItem && Arrays.equals(fields(), ((AudioItem)o).fields());
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(fields());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(source == null ? null : source.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String url = in.readString(), title = in.readString(), description = in.readString();
            String source = in.readString();
            AudioItem item = new AudioItem(url, title, description,
                    source == null ? null : Source.valueOf(source));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
