package com.velsafen.tafsir.coran;

/**
 * One audio cache record: whether its file is on disk, the file's name inside the cache
 * directory, its status and the playback progress stored for it.
 */
public class CacheItem
{
    /**
     * One status for both the download (QUEUED to DOWNLOADED) and the playback (PLAYING to
     * STOPPED) of the item.
     */
    public enum ItemStatus
    {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public boolean downloaded;
    public ItemStatus state = ItemStatus.NONE;
    public String fileName = "";
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
