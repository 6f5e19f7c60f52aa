package com.velsafen.tafsir.coran;

/**
 * Delete callback for a merged cache file; it holds the service and path but ignores the result.
 */
final class AudioCacheDeleteCallback
    implements FileDeleteTask.DeleteCallback
{

    @Override
    public final void onResult(boolean deleted)
    {
        // the outcome of removing a merged cache file is not reported
    }

    final AudioCacheService service;
    final String path;

    AudioCacheDeleteCallback(AudioCacheService service, String path)
    {
        this.service = service;
        this.path = path;
    }
}
