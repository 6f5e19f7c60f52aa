package com.velsafen.tafsir.coran;

import android.media.MediaMetadataRetriever;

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
    protected String[] doInBackground(final String... uris)
    {
        return readMetadata(new Source()
        {
            @Override
            public void setOn(MediaMetadataRetriever retriever)
            {
                // The one-argument setDataSource takes a file path; only the form with headers
                // accepts a network address.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(String[] metadata)
    {
        listener.onMetadataLoaded(metadata[0], metadata[1], metadata[2], metadata[3]);
    }
}
