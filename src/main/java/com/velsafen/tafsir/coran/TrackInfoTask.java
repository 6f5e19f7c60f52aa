package com.velsafen.tafsir.coran;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background fetches behind the track info dialog, so the screen can hold whichever
 * one runs in a single field and stop it with cancel(true). Subclasses report from onPostExecute,
 * which AsyncTask skips for a cancelled task: a cancelled fetch never reports.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /** Gives a retriever its source; a RuntimeException means the source cannot be read. */
    interface Source
    {
        void setOn(MediaMetadataRetriever retriever);
    }

    /**
     * Title, album, artist and year, in the order TrackMetadataListener takes them. An unreadable
     * source gives four nulls, so the dialog still shows, with the item's own title only.
     */
    static String[] readMetadata(Source source)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            source.setOn(retriever);
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
        }
        catch(RuntimeException e)
        {
            e.printStackTrace();
            return new String[4];
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
