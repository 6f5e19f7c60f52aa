package com.velsafen.tafsir.coran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new cache map and registers it with AudioCacheService under
 * that name. Answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the filename and the
 * MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String BroadcastPrefix = "com.velsafen.tafsir.coran.AudioCacheLoader.broadcast.";
    private static final String ExtraFileName = "com.velsafen.tafsir.coran.extra.FILENAME";
    private static final String ExtraMergeAndDelete = "com.velsafen.tafsir.coran.extra.MERGE_AND_DELETE";

    // Set when the service is stopped during a load, whose map is then not registered.
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String filename = intent.getStringExtra(ExtraFileName);
        boolean merge = intent.getBooleanExtra(ExtraMergeAndDelete, false);
        try
        {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            if(cancelled)
            {
                broadcast("CANCELLED", filename, merge);
                return;
            }
            // Registered before LOADED is sent, so the service finds the map by name.
            AudioCacheService.registerMap(filename, map);
            broadcast("LOADED", filename, merge);
        }
        catch(FileNotFoundException e)
        {
            broadcast("FILE_NOT_FOUND", filename, merge);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            broadcast("ERROR", filename, merge);
        }
    }

    private void broadcast(String name, String filename, boolean merge)
    {
        Intent intent = new Intent(BroadcastPrefix + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ExtraFileName, filename);
        intent.putExtra(ExtraMergeAndDelete, merge);
        localBroadcastManager.sendBroadcast(intent);
    }
}
