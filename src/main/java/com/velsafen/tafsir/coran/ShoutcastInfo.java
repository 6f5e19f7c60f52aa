package com.velsafen.tafsir.coran;

/**
 * A SHOUTcast server's status line: listener counts, whether a source is on air (status non-zero),
 * the bitrate in kbit/s and the title now playing.
 */
public class ShoutcastInfo
{
    /** Shared by every caller, which compare against it by identity to mean "no status data". */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    /** The arguments come in the order of the fields on the server's /7.html page. */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String streamTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    /** Never null; empty when nothing is announced. */
    public String getStreamTitle()
    {
        return streamTitle;
    }
}
