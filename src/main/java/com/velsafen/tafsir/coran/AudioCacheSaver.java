package com.velsafen.tafsir.coran;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.findMap) to the app file of
 * that name, and answers SAVED, CANCELLED or ERROR with the filename.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String BroadcastPrefix = "com.velsafen.tafsir.coran.AudioCacheSaver.broadcast.";
    private static final String ExtraFileName = "com.velsafen.tafsir.coran.extra.FILENAME";

    // Set when the service is stopped while a save waits to write, which then leaves the file as
    // it was.
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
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
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The foreground notification of the services that write cache files, this one and the updater. */
    static Notification savingNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync).build();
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
        AudioCacheMap map = AudioCacheService.findMap(filename);
        if(map == null)
        {
            broadcast("ERROR", filename);
            return;
        }
        if(cancelled)
        {
            broadcast("CANCELLED", filename);
            return;
        }
        try
        {
            map.save(this, filename);
            broadcast("SAVED", filename);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            broadcast("ERROR", filename);
        }
    }

    private void broadcast(String name, String filename)
    {
        Intent intent = new Intent(BroadcastPrefix + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ExtraFileName, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
}
