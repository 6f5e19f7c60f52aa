package com.velsafen.tafsir.coran;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background fetches behind the track info dialog, so the screen can hold whichever
 * one runs in a single field and stop it with cancel(true). Subclasses report from onPostExecute,
 * which AsyncTask skips for a cancelled task: a cancelled fetch never reports.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /** Title, album, artist and year, in the order TrackMetadataListener takes them. */
    static String[] readMetadata(MediaMetadataRetriever retriever)
    {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
    }
}
