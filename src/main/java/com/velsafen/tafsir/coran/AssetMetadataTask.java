package com.velsafen.tafsir.coran;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its asset file descriptor. The descriptor covers a slice
 * of the package file, so offset and length are passed on. The descriptor is closed here.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]>
{
    private final TrackMetadataListener listener;

    public AssetMetadataTask(TrackMetadataListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files)
    {
        final AssetFileDescriptor file = files[0];
        try
        {
            return readMetadata(new Source()
            {
                @Override
                public void setOn(MediaMetadataRetriever retriever)
                {
                    retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                }
            });
        }
        finally
        {
            try
            {
                file.close();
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
