package com.velsafen.tafsir.coran;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote file from its address. */
public class StreamMetadataTask extends TrackInfoTask<String, String[]>
{
    private final TrackMetadataListener listener;

    public StreamMetadataTask(TrackMetadataListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The one-argument setDataSource takes a file path; only the form with headers
            // accepts a network address.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readMetadata(retriever);
        }
        catch(RuntimeException e)
        {
            // An unreachable or unreadable file still shows the dialog, with the item's own title.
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

    @Override
    protected void onPostExecute(String[] metadata)
    {
        listener.onMetadataLoaded(metadata[0], metadata[1], metadata[2], metadata[3]);
    }
}
