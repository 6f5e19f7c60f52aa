package com.velsafen.tafsir.coran;

/**
 * Receives a track's tags on the main thread. Any value may be null when the file lacks the tag
 * or could not be read.
 */
public interface TrackMetadataListener
{
    void onMetadataLoaded(String title, String album, String artist, String year);
}
