package com.velsafen.tafsir.coran;

/**
 * The audio cache service as its cache maps see it.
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
}
