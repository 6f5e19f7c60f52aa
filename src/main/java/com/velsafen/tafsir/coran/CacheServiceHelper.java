package com.velsafen.tafsir.coran;

import android.app.PendingIntent;

/**
 * What the screen asks of the audio cache service: the records of the current cache map and the
 * downloads and deletes of their files.
 */
public interface CacheServiceHelper
{
    /**
     * Told of each change of an item's status in a cache map.
     */
    interface StatusCallback
    {
        void onStatusChanged(String url, CacheItem.ItemStatus status);
    }

    boolean hasItem(String url);

    CacheItem getItem(String url);

    String getFilePath(String fileName);

    void setItemFlag(String url, boolean value);

    void setItemStatus(String url, CacheItem.ItemStatus status);

    void setProgress2(String url, int progress);

    boolean requestDownload(String url);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean removeFile(String fileName);
}
