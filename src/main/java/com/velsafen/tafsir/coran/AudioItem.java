package com.velsafen.tafsir.coran;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. A uri without a scheme names a file bundled in the assets, under the
 * playlist's folder; any other uri is fetched from its address.
 */
public class AudioItem implements Parcelable
{
    /** The kind of track, read from the playlist's track types array ("stream" or "file"). */
    public enum Type
    {
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        static Type fromString(String value)
        {
            return "stream".equalsIgnoreCase(value != null ? value.trim() : null) ? LIVE_STREAM : FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : Type.FILE;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return uri != null && !uri.contains("://");
    }

    public boolean isShareableUrl()
    {
        String lower = uri != null ? uri.toLowerCase(Locale.US) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** Only a remote file can be kept in the audio cache: neither a bundled file nor a live stream. */
    public boolean isCacheable()
    {
        return isShareableUrl() && !type.isLiveStream();
    }

    /** Trims the uri and drops a trailing '/', so two spellings of one address compare equal. */
    public static String normalizeUri(String uri)
    {
        if(uri == null)
            return "";
        String normalized = uri.trim();
        while(normalized.endsWith("/"))
            normalized = normalized.substring(0, normalized.length() - 1);
        return normalized;
    }

    public static boolean areEqual(AudioItem a, AudioItem b)
    {
        return ObjectUtils.equal(a, b);
    }

    @Override
    public boolean equals(Object other)
    {
        if(this == other)
            return true;
        if(!(other instanceof AudioItem))
            return false;
        AudioItem item = (AudioItem)other;
        return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(artist, item.artist) && ObjectUtils.equal(album, item.album)
                && ObjectUtils.equal(year, item.year) && ObjectUtils.equal(description, item.description)
                && type == item.type;
    }

    @Override
    public int hashCode()
    {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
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
