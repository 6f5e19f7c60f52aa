package com.velsafen.tafsir.coran;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: KEY is marked
 * downloaded at PATH in the file AUDIO_CACHE_FILENAME, which is loaded, changed and saved. Answers
 * SAVED, CANCELLED or ERROR with KEY, PATH and the request's autoplay extras.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String ActionSetDownloaded = "com.velsafen.tafsir.coran.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BroadcastPrefix = "com.velsafen.tafsir.coran.AudioCacheUpdater.broadcast.";
    private static final String ExtraCacheFilename = "com.velsafen.tafsir.coran.extra.AUDIO_CACHE_FILENAME";
    private static final String ExtraKey = "com.velsafen.tafsir.coran.extra.KEY";
    private static final String ExtraPath = "com.velsafen.tafsir.coran.extra.PATH";
    private static final String ExtraAutoplay = "com.velsafen.tafsir.coran.extra.AUTOPLAY";
    private static final String ExtraAutoplayIntent = "com.velsafen.tafsir.coran.extra.AUTOPLAY_INTENT";

    // Set when the service is stopped during an update, which is then not saved.
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The service is started with startForegroundService, so each start must be answered with
     * startForeground; the notification goes away when the service stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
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
        if(intent == null || !ActionSetDownloaded.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(ExtraCacheFilename);
        String key = intent.getStringExtra(ExtraKey);
        String path = intent.getStringExtra(ExtraPath);
        try
        {
            // A map registered under the name is the one a later save of that file writes, so it
            // is the one changed; otherwise the file is read, and a file not yet written starts
            // empty.
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if(map == null)
            {
                try
                {
                    map = AudioCacheMap.load(this, filename);
                }
                catch(FileNotFoundException e)
                {
                    map = new AudioCacheMap(null);
                }
            }
            if(cancelled)
            {
                localBroadcastManager.sendBroadcast(result("CANCELLED", intent));
                return;
            }
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            map.save(this, filename);
            localBroadcastManager.sendBroadcast(result("SAVED", intent));
        }
        catch(IOException e)
        {
            e.printStackTrace();
            localBroadcastManager.sendBroadcast(result("ERROR", intent));
        }
    }

    private static Intent result(String name, Intent request)
    {
        Intent intent = new Intent(BroadcastPrefix + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ExtraKey, request.getStringExtra(ExtraKey));
        intent.putExtra(ExtraPath, request.getStringExtra(ExtraPath));
        intent.putExtra(ExtraCacheFilename, request.getStringExtra(ExtraCacheFilename));
        intent.putExtra(ExtraAutoplay, request.getBooleanExtra(ExtraAutoplay, false));
        intent.putExtra(ExtraAutoplayIntent, (Parcelable)request.getParcelableExtra(ExtraAutoplayIntent));
        return intent;
    }
}
