/*
 * Runs as an Android service that holds the current AudioCacheMap, which ties audio URLs to local
 * file paths, cached flags and item statuses, and hands the slow work to other services.
 * FileDownloader is started with a source URI and a target path, while AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater are started with a cache filename; all of them answer with
 * local broadcasts. The four inner receivers registered in onCreate turn those answers into map
 * updates and into this service's own AudioCache broadcasts. A static registry keyed by cache
 * filename holds maps across service instances, and startSave registers the map there before
 * starting the saver with only the filename. Each download call raises a counter that keeps the
 * service in the foreground, and when the counter returns to zero the map is saved if it changed
 * after the last save began.
 */
package com.velsafen.tafsir.coran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheServiceHelper
{

    /**
     * Sets up state that does not need a Context: empty filenames, the two listeners that turn map
     * events into broadcasts, and a first map. That map gets its status listener only in onCreate.
     */
    public AudioCacheService()
    {
        // Empty strings rather than null, so that startLoad and the receivers can call equals and
        // length on these fields without null checks.
        currentFilename = "";
        pendingLoadFilename = "";
        // Stamping lastChangeTime on every item status change is what makes hasUnsavedChanges()
        // true until a save started after it reports SAVED.
        mapStatusListener = new CacheServiceHelper.StatusCallback() {

            @Override
            public void onStatusChanged(String url, CacheItem.ItemStatus status)
            {
                lastChangeTime = System.currentTimeMillis();
                // The status goes out as the name of its enum constant, together with the URL it
                // belongs to.
                Intent intent = new Intent();
                intent.setAction("com.velsafen.tafsir.coran.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.velsafen.tafsir.coran.extra.STATUS", status.name());
                intent.putExtra("com.velsafen.tafsir.coran.extra.FILE", url);
                localBroadcastManager.sendBroadcast(intent);
                // The external listener, if one is set, hears each change after the local
                // broadcast has been sent.
                if(statusListener != null)
                    statusListener.onStatusChanged(url, status);
            }
        };
        // Reports delete results from the map: a success becomes a DELETED broadcast, and a
        // failure becomes an ERROR broadcast whose message is a string resource formatted with the
        // path.
        mapListener = new AudioCacheMap.MapListener() {

            @Override
            public void onDeleteResult(String url, String path, boolean deleted)
            {
                if(deleted)
                {
                    broadcastDeleted(url, path);
                    return;
                }
                // Only the failure case reaches this line, because the success branch returns
                // early.
                broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
            }
        };
        // This map is replaced in onCreate only if it is null or the EMPTY sentinel, so normally
        // it survives into the running service.
        currentMap = new AudioCacheMap(mapListener);
    }

    /**
     * The listener is handed to every map that becomes current, in openCache and mergeCache, so
     * delete results from whichever map is current reach this instance.
     */
    private AudioCacheMap.MapListener mapListener;
    private CacheServiceHelper.StatusCallback mapStatusListener;

    /**
     * Maps in the static registry are keyed by cache filename. A null map removes the entry, and a
     * null or empty filename is ignored, so nothing can ever be stored under an empty key.
     */
    public static void registerMap(String filename, AudioCacheMap map)
    {
        if(filename != null && filename.length() > 0)
        {
            // The registry is created lazily on the first registration. It is a ConcurrentHashMap
            // because it is static and may be reached from code outside this service.
            if(cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if(cacheMaps != null)
                if(map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, for a registry not yet created, and for a name that
     * has no map registered under it.
     */
    public static AudioCacheMap findMap(String filename)
    {
        if(filename != null)
            if(filename.length() > 0)
                if(cacheMaps != null)
                    return cacheMaps.get(filename);
        return null;
    }

    /**
     * Persists a flag in the private preferences named "AudioCacheService" under the key
     * "notfound_" followed by the filename. For example, "a.cache" becomes "notfound_a.cache". A
     * null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename)
    {
        if(filename != null)
            if(filename.length() > 0)
            {
                SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if(preferences != null)
                {
                    SharedPreferences.Editor editor = preferences.edit();
                    if(editor != null)
                    {
                        editor.putBoolean("notfound_" + filename, true);
                        // apply writes asynchronously, so an isNotFound call made right after this
                        // one still sees the in-memory value that apply has already updated.
                        editor.apply();
                    }
                }
            }
    }

    /**
     * Reads the flag that markNotFound writes and returns false when it is absent. No code in this
     * file sets that key back to false.
     */
    static boolean isNotFound(Context context, String filename)
    {
        boolean notFound = false;
        if(filename.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(preferences != null)
                notFound = preferences.getBoolean("notfound_" + filename, false);
        }
        return notFound;
    }

    /**
     * Both times start at zero, so a fresh service reports no unsaved changes until something
     * stamps lastChangeTime.
     */
    private boolean hasUnsavedChanges()
    {
        // Strict comparison: a change stamped in the same millisecond as the last save's start
        // counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Called after a load or a merge, so that the map that just came from disk, now combined with
     * the in-memory entries, is written out again by the next saveIfChanged.
     */
    private void markChanged()
    {
        lastChangeTime = System.currentTimeMillis();
    }

    /** The save's start, before the saver's snapshot, so a change made while it writes stays unsaved. */
    private void markSaved()
    {
        // Example: a save starts at t=1000 and an item changes at t=1005; when SAVED arrives,
        // lastSaveTime becomes 1000, and 1005 > 1000 keeps hasUnsavedChanges true.
        lastSaveTime = saveStartTime;
    }

    /**
     * Saves the current map under currentFilename. startSave drops the request if that name is
     * empty or a save of the same file is already running.
     */
    private void saveIfChanged()
    {
        if(hasUnsavedChanges())
        {
            startSave(currentFilename, currentMap);
        }
    }

    /**
     * The builder is created once and then reused, and callers replace its content text before
     * each build. Its channel id "audio_cache" matches the channel that onCreate creates on
     * Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache")).setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on the first use. Adding a URL that is already tracked has no effect, so
     * a URL counts once however often it is reported.
     */
    private void trackPending(String url)
    {
        if(pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    /**
     * Drops the set back to null once it is empty; isPending treats null as "nothing pending".
     */
    private void untrackPending(String url)
    {
        if(pendingUrls != null)
        {
            pendingUrls.remove(url);
            if(pendingUrls.isEmpty())
                pendingUrls = null;
        }
    }

    /**
     * Null-safe on both sides: a null URL or a missing set yields false.
     */
    final boolean isPending(String url)
    {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    // Leaves the foreground state once no download is running any more.
    private void downloadFinished()
    {
        // The count is clamped at zero, so extra finish calls cannot drive it negative. Example:
        // with one active download, two finish calls give 0 and then -1, which resets to 0.
        activeDownloads--;
        if(activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            // stopForeground(true) also removes the download notification. The save is started
            // first so that it begins while the service is still in the foreground.
            stopForeground(true);
        }
    }

    // Returns the part of a path after the last '/' or, failing that, the last '\'.
    private static String fileNameOf(String path)
    {
        // A null path yields an empty name instead of a NullPointerException.
        if(path == null)
            return "";
        int index = path.lastIndexOf('/');
        // Falls back to the backslash only when the path has no '/' at all. Example: "dir/a.mp3"
        // has '/' at index 3, so the result is the substring from index 4, "a.mp3"; a path with
        // neither separator is returned unchanged.
        if(index < 0)
            index = path.lastIndexOf('\\');
        if(index >= 0)
        {
            index++;
            path = path.substring(index);
        }
        return path;
    }

    /**
     * Only one save per filename can be outstanding: savingFilename blocks repeats until the saver
     * receiver sees SAVED, CANCELLED or ERROR for that name. A save for a different name
     * overwrites savingFilename.
     */
    private void startSave(String filename, AudioCacheMap map)
    {
        if(filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver gets only the filename in its intent, so the map must be in the static
            // registry under that name before the service starts.
            registerMap(filename, map);
            intent.putExtra("com.velsafen.tafsir.coran.extra.FILENAME", filename);
            savingFilename = filename;
            // The start time is taken before the saver runs. markSaved later copies it into
            // lastSaveTime, so edits made during the write still count as unsaved.
            saveStartTime = System.currentTimeMillis();
            // On Android O and later, a service started this way must call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Always writes the current map, even when the given filename differs from currentFilename.
     */
    final void saveCache(String filename)
    {
        startSave(filename, currentMap);
    }

    /**
     * Skips a load of a file that is already loading. loadingFilename is reset by the loader
     * receiver on LOADED for the current file, on CANCELLED, on FILE_NOT_FOUND or on ERROR.
     */
    final void startLoad(String filename)
    {
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.velsafen.tafsir.coran.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // Starting a load of the file that was waiting on a save satisfies that wait, so it is
            // cleared here.
            if(filename.equals(pendingLoadFilename))
                pendingLoadFilename = "";
        }
    }

    // Asks the updater to record a finished download in a cache file other than the current one.
    private void requestCacheUpdate(String cacheFilename, String key, String path, Intent source)
    {
        // All three values must be non-empty; otherwise no update is requested and nothing is
        // reported.
        if(cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty())
        {
            Intent intent = new Intent("com.velsafen.tafsir.coran.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            // Copies every extra of the downloader broadcast, such as the autoplay flag and
            // intent, so that the updater's SAVED broadcast can carry them back. The three extras
            // set afterwards override any copies.
            if(source != null)
                intent.putExtras(source.getExtras());
            intent.putExtra("com.velsafen.tafsir.coran.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            intent.putExtra("com.velsafen.tafsir.coran.extra.KEY", key);
            intent.putExtra("com.velsafen.tafsir.coran.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Merges the current map into a freshly loaded one, then drops the loaded cache file.
    private boolean mergeCache(String filename)
    {
        // Returns false, without changing anything, when the name is empty, names the current file
        // or has no registered map. Otherwise the loaded map takes in the current map's entries
        // and becomes the current map.
        if(filename != null && filename.length() > 0 && !filename.equals(currentFilename))
        {
            AudioCacheMap map = findMap(filename);
            if(map != null)
            {
                map.listener = mapListener;
                map.statusListener = mapStatusListener;
                // Entries flow from the current map into the loaded one, so the result contains
                // both and is then registered under currentFilename, not under the loaded file's
                // name.
                if(map != currentMap && currentMap != null)
                    map.mergeFrom(currentMap);
                currentMap = map;
                registerMap(currentFilename, currentMap);
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the cache file is expected to be.
                File file = getFileStreamPath(filename);
                String absolutePath = file.getAbsolutePath();
                if(file.exists())
                    new FileDeleteTask(new AudioCacheDeleteCallback(this, absolutePath)).execute(absolutePath);
                // Marks the merged file as not found and removes its registry entry, so later
                // lookups by that name find neither a file nor a map.
                markNotFound(this, filename);
                if(cacheMaps != null)
                    cacheMaps.remove(filename);
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the named cache again with merging on, so entries added to the current map while the
     * file was loading are folded into whatever map is now registered under that name.
     */
    private void reopenCache(String filename)
    {
        openCache(filename, true);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.velsafen.tafsir.coran.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velsafen.tafsir.coran.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.velsafen.tafsir.coran.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velsafen.tafsir.coran.extra.FROM_URI", url);
        intent.putExtra("com.velsafen.tafsir.coran.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.velsafen.tafsir.coran.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velsafen.tafsir.coran.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.velsafen.tafsir.coran.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velsafen.tafsir.coran.extra.FROM_URI", url);
        intent.putExtra("com.velsafen.tafsir.coran.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, for failures that cannot be tied to one
     * URL.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.velsafen.tafsir.coran.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velsafen.tafsir.coran.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.velsafen.tafsir.coran.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velsafen.tafsir.coran.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.velsafen.tafsir.coran.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * If no map is registered under the name, a new empty map is registered and a load is started,
     * and the map is filled when LOADED arrives. Otherwise the registered map is adopted at once,
     * and merge decides whether the current entries are copied into it first.
     */
    final void openCache(String filename, boolean merge)
    {
        AudioCacheMap map = findMap(filename);
        if(map == null)
        {
            // The previous current map is replaced without being saved; callers that need its
            // contents save it or merge it first.
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = mapStatusListener;
            registerMap(filename, currentMap);
            startLoad(filename);
        } else
        {
            map.listener = mapListener;
            map.statusListener = mapStatusListener;
            if(merge && currentMap != null && map != currentMap)
                map.mergeFrom(currentMap);
            currentMap = map;
        }
        // currentFilename changes even while the load is still running, which is what lets the
        // loader receiver accept LOADED for this name.
        currentFilename = filename;
    }

    /**
     * These delegating accessors do nothing when there is no current map: setters are skipped,
     * queries return false or "", and getItem returns CacheItem.empty().
     */
    public final void setItemFlag(String url, boolean value)
    {
        if(currentMap != null)
            currentMap.setFlag(url, value);
    }

    public final boolean hasItem(String url)
    {
        if(currentMap != null)
            return currentMap.contains(url);
        else
            return false;
    }

    public final boolean isCached(String url)
    {
        if(currentMap != null)
            return currentMap.isCached(url);
        else
            return false;
    }

    public final String getCachedPath(String url)
    {
        if(currentMap != null)
            return currentMap.getPath(url);
        else
            return "";
    }

    public final String getFilePath(String fileName)
    {
        if(currentMap != null)
            return currentMap.pathOf(fileName);
        else
            return "";
    }

    public final CacheItem getItem(String url)
    {
        if(currentMap != null)
            return currentMap.getItem(url);
        else
            return CacheItem.empty();
    }

    public final void setProgress(String url, int progress)
    {
        if(currentMap != null)
            currentMap.setProgress(url, progress);
    }

    public final void setItemStatus(String url, CacheItem.ItemStatus status)
    {
        if(currentMap != null)
            currentMap.setStatus(url, status);
    }

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean requestDownload(String url)
    {
        return download(url, false, false, null);
    }

    /**
     * Needs an item cached in the current map. Once that holds it returns
     * true, even if the stored path is empty. The actual delete result arrives later as a DELETED
     * or ERROR broadcast.
     */
    public final boolean removeFile(final String fileName)
    {
        boolean removed = false;
        if(currentMap != null && fileName != null && fileName.length() > 0 && currentMap.isCached(fileName))
        {
            final String path = currentMap.getPath(fileName);
            if(path != null && path.length() > 0)
            {
                File file = new File(path);
                if(file.exists())
                {
                    // The callback runs later and reads the currentMap field at that moment, so it
                    // updates whichever map is current when the delete finishes.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                        @Override
                        public final void onResult(boolean deleted)
                        {
                            if(deleted)
                            {
                                currentMap.setFlag(fileName, false);
                                currentMap.setStatus(fileName, CacheItem.ItemStatus.READY);
                                broadcastDeleted(fileName, path);
                            } else
                            {
                                broadcastErrorFor(fileName, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                    removed = true;
                } else
                {
                    // The file is already gone, so the item is cleared at once and no DELETED
                    // broadcast is sent.
                    currentMap.setFlag(fileName, false);
                    currentMap.setStatus(fileName, CacheItem.ItemStatus.READY);
                    removed = true;
                }
            }
            removed = true;
        }
        return removed;
    }

    /**
     * A URL already pending returns true with no new work. Every other call counts one active
     * download and enters the foreground before its arguments are checked; a call that starts no
     * download leaves it again.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean result = isPending(url);
        if(!result)
        {
            // Each accepted call clears the notification text and calls startForeground again, so
            // the service stays in the foreground while any counted download runs.
            Notification notification = getNotificationBuilder().setContentText("").build();
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            // Invalid input still passes through downloadFinished, which undoes the count that was
            // just added.
            if(currentMap == null || url == null || url.length() <= 0)
            {
                result = false;
                downloadFinished();
            } else
            {
                // The cache shortcut applies only without overwrite, only to a URL flagged as
                // cached, and only if its file still exists. A cached entry whose file is missing
                // falls through and is downloaded again.
                if(!overwrite)
                    if(currentMap.isCached(url))
                    {
                        String cachedPath = currentMap.getPath(url);
                        File file = new File(cachedPath);
                        if(file.exists())
                        {
                            currentMap.setStatus(url, CacheItem.ItemStatus.READY);
                            Intent intent = new Intent();
                            intent.setAction("com.velsafen.tafsir.coran.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory("android.intent.category.DEFAULT");
                            intent.putExtra("com.velsafen.tafsir.coran.extra.FROM_URI", url);
                            intent.putExtra("com.velsafen.tafsir.coran.extra.TO_PATH", cachedPath);
                            localBroadcastManager.sendBroadcast(intent);
                            // A cache hit needs no download, so the count is released at once and
                            // true is returned.
                            downloadFinished();
                            return true;
                        }
                    }
                if(NetworkUtils.isNetworkAvailable())
                {
                    // A fresh path is generated and stored before the downloader starts, and the
                    // intent reads it back from the map, so the map and the downloader agree on
                    // the target.
                    currentMap.setStatus(url, CacheItem.ItemStatus.QUEUED);
                    File cacheDir = new File(currentMap.getCacheDir());
                    cacheDir.mkdirs();
                    String newPath = currentMap.generatePath(url);
                    currentMap.setPath(url, newPath);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.velsafen.tafsir.coran.extra.FROM_URI", url);
                    downloadIntent.putExtra("com.velsafen.tafsir.coran.extra.TO_PATH", currentMap.getPath(url));
                    downloadIntent.putExtra("com.velsafen.tafsir.coran.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.velsafen.tafsir.coran.extra.AUTOPLAY", autoplay);
                    // The cache filename goes with the request so that the receivers can tell
                    // later whether the result belongs to the current cache (ownCache) or must go
                    // through the updater.
                    downloadIntent.putExtra("com.velsafen.tafsir.coran.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloadIntent.putExtra("com.velsafen.tafsir.coran.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoplayIntent != null)
                        downloadIntent.putExtra("com.velsafen.tafsir.coran.extra.AUTOPLAY_INTENT", autoplayIntent);
                    downloadIntent.putExtra("com.velsafen.tafsir.coran.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    // Asks the downloader to reject HTML responses.
                    unacceptableTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.velsafen.tafsir.coran.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    startService(downloadIntent);
                    // The URL becomes pending only after the downloader has been started. It stays
                    // counted until a DOWNLOADED, CANCELLED or ERROR broadcast, or an updater
                    // result, finishes it.
                    trackPending(url);
                    result = true;
                } else
                {
                    // Without a network the status is left unchanged, and the count is released so
                    // that the foreground state does not linger.
                    result = false;
                    downloadFinished();
                }
            }
        }
        return result;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before the first status change, because mapStatusListener and every
        // broadcast method send through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService("notification");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // A channel of low importance makes no sound.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The EMPTY sentinel is never used as the live map, because writes would go into a shared
        // placeholder.
        if(currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(mapListener);
        // Attached here because the constructor builds its map without a status listener.
        currentMap.statusListener = mapStatusListener;
        // Each receiver is registered only if its field is null, and onDestroy unregisters it and
        // sets the field back to null.
        if(downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.velsafen.tafsir.coran.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.velsafen.tafsir.coran.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.velsafen.tafsir.coran.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.velsafen.tafsir.coran.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.velsafen.tafsir.coran.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if(saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.velsafen.tafsir.coran.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.velsafen.tafsir.coran.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.velsafen.tafsir.coran.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // savingFilename starts empty once the saver receiver is listening, so the first
                // startSave is not blocked.
                savingFilename = "";
            }
        }
        if(loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.velsafen.tafsir.coran.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.velsafen.tafsir.coran.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.velsafen.tafsir.coran.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.velsafen.tafsir.coran.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // The same reset for loads, so the first startLoad is not blocked.
                loadingFilename = "";
            }
        }
        if(updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.velsafen.tafsir.coran.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.velsafen.tafsir.coran.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.velsafen.tafsir.coran.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START only starts the service and does nothing else. SET_ITEM is accepted and ignored.
        // Unknown actions fall through without effect.
        String action = intent.getAction();
        if(!action.equals("com.velsafen.tafsir.coran.AudioCache.action.START"))
        {
            if(action.equals("com.velsafen.tafsir.coran.AudioCache.action.SAVE_CACHE"))
            {
                String filename = intent.getStringExtra("com.velsafen.tafsir.coran.extra.FILENAME");
                // A missing or empty FILENAME extra falls back to the current cache file.
                if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
                boolean onlyIfChanged = intent.getBooleanExtra("com.velsafen.tafsir.coran.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED the save is skipped when nothing changed after the last
                // save began; without it, the current map is always written.
                if(!onlyIfChanged || hasUnsavedChanges())
                    saveCache(filename);
            } else
            if(action.equals("com.velsafen.tafsir.coran.AudioCache.action.LOAD_CACHE"))
            {
                String filename = intent.getStringExtra("com.velsafen.tafsir.coran.extra.FILENAME");
                if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
                startLoad(filename);
            } else
            if(!action.equals("com.velsafen.tafsir.coran.AudioCache.action.SET_ITEM"))
                if(action.equals("com.velsafen.tafsir.coran.AudioCache.action.DOWNLOAD"))
                {
                    String url = intent.getStringExtra("com.velsafen.tafsir.coran.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.velsafen.tafsir.coran.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.velsafen.tafsir.coran.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.velsafen.tafsir.coran.extra.AUTOPLAY_INTENT");
                    // The result is dropped here; callers of this action learn the outcome only
                    // through broadcasts.
                    download(url, overwrite, autoplay, autoplayIntent);
                } else
                if(action.equals("com.velsafen.tafsir.coran.AudioCache.action.DELETE"))
                {
                    String url = intent.getStringExtra("com.velsafen.tafsir.coran.extra.FROM_URI");
                    removeFile(url);
                }
        }
        // The system does not restart the service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // The receivers are unregistered first, so results that arrive while the service is torn
        // down go unheard. This includes the SAVED broadcast for the save started below.
        if(downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before currentMap is set to null because startSave needs the map. It registers the
        // map in the static registry, where the saver can still find it after this instance is
        // gone.
        saveIfChanged();
        if(currentMap != null)
        {
            // Detaching the listeners keeps a map that stays in the registry from calling back
            // into this destroyed instance.
            currentMap.statusListener = null;
            currentMap.listener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Static, so registered maps outlive any single service instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The map that every query and download works on. It is null after onDestroy.
     */
    AudioCacheMap currentMap;
    /**
     * The name the current map is saved under and the key for ownCache checks. An empty value
     * means no cache file is open.
     */
    String currentFilename;
    /**
     * Time in milliseconds of the last item change, compared against lastSaveTime to decide
     * whether a save is needed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Recorded when a save starts and copied into lastSaveTime only when that save reports SAVED.
     */
    private long saveStartTime;
    private String savingFilename;
    private String loadingFilename;
    /**
     * A load waiting for the running save to end. It is consumed when the save reports and cleared
     * when that file starts loading.
     */
    private String pendingLoadFilename;
    private CacheServiceHelper.StatusCallback statusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Download calls that have not finished yet. It holds the foreground state while above zero.
     */
    private int activeDownloads;
    /**
     * URLs whose downloads this service is waiting on. It is null when none are pending.
     */
    private Set<String> pendingUrls;

    /**
     * Handles the results of requestCacheUpdate. It releases a download's count only if its key is
     * still pending, so a download already finished by FileDownloaderReceiver is not counted
     * twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.velsafen.tafsir.coran.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.velsafen.tafsir.coran.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.velsafen.tafsir.coran.extra.PATH");
                    // Starts autoplay from the intent extras that requestCacheUpdate copied from
                    // the downloader's broadcast.
                    if(intent.getBooleanExtra("com.velsafen.tafsir.coran.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.velsafen.tafsir.coran.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException e)
                            {
                                // the autoplay target is gone; nothing to start
                            }
                        }
                    }
                    // Both paths announce DOWNLOADED; only a pending key also clears its pending
                    // state and releases its count.
                    if(isPending(key))
                    {
                        untrackPending(key);
                        broadcastDownloaded(key, path);
                        downloadFinished();
                        return;
                    }
                    broadcastDownloaded(key, path);
                }
                return;
            }
            if("com.velsafen.tafsir.coran.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.velsafen.tafsir.coran.extra.KEY");
                // A cancel or error from the updater sends no broadcast of its own. It only frees
                // a download that was still pending.
                if(key != null && key.length() > 0 && isPending(key))
                {
                    untrackPending(key);
                    downloadFinished();
                }
                return;
            }
            if("com.velsafen.tafsir.coran.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.velsafen.tafsir.coran.extra.KEY");
                if(key != null && key.length() > 0 && isPending(key))
                {
                    untrackPending(key);
                    downloadFinished();
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. Results for the current cache are always handled, and
     * results for another cache file are handled only when the current map also holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.velsafen.tafsir.coran.extra.AUDIO_CACHE_FILENAME");
            // Compares the cache file named in the broadcast with the one open now. A null name is
            // never the service's own cache.
            boolean ownCache = cacheFilename != null && cacheFilename.equals(currentFilename);
            if("com.velsafen.tafsir.coran.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String url = intent.getStringExtra("com.velsafen.tafsir.coran.extra.FROM_URI");
                if(url != null && url.length() > 0 && (ownCache || currentMap.contains(url)))
                {
                    String path = intent.getStringExtra("com.velsafen.tafsir.coran.extra.TO_PATH");
                    currentMap.setStatus(url, CacheItem.ItemStatus.DOWNLOADING);
                    // Marks the URL as pending even if the download was started elsewhere, so that
                    // its later result is counted down here.
                    trackPending(url);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.velsafen.tafsir.coran.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.velsafen.tafsir.coran.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.velsafen.tafsir.coran.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if("com.velsafen.tafsir.coran.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String url = intent.getStringExtra("com.velsafen.tafsir.coran.extra.FROM_URI");
                if(url != null && url.length() > 0)
                {
                    if(ownCache || currentMap.contains(url))
                    {
                        String path = intent.getStringExtra("com.velsafen.tafsir.coran.extra.TO_PATH");
                        // The cached flag is set before the status change, so listeners reacting
                        // to DOWNLOADED already see the item as cached.
                        currentMap.setFlag(url, true);
                        currentMap.setStatus(url, CacheItem.ItemStatus.DOWNLOADED);
                        if(intent.getBooleanExtra("com.velsafen.tafsir.coran.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velsafen.tafsir.coran.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException e)
                                {
                                    // the autoplay target is gone; nothing to start
                                }
                            }
                        }
                        // Computed before untrackPending, which would otherwise make isPending
                        // false. Downloads for the own cache always release a count, even if they
                        // were not pending.
                        boolean finished = ownCache || isPending(url);
                        untrackPending(url);
                        broadcastDownloaded(url, path);
                        if(finished)
                            downloadFinished();
                    }
                    // A download for another cache file is always sent to the updater, so that the
                    // file it belongs to records the path, whether or not the current map also had
                    // the URL.
                    if(!ownCache)
                    {
                        String path = intent.getStringExtra("com.velsafen.tafsir.coran.extra.TO_PATH");
                        requestCacheUpdate(cacheFilename, url, path, intent);
                    }
                }
                return;
            }
            if("com.velsafen.tafsir.coran.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String url = intent.getStringExtra("com.velsafen.tafsir.coran.extra.FROM_URI");
                if(url != null && url.length() > 0 && (ownCache || currentMap.contains(url)))
                {
                    long progressBytes = intent.getLongExtra("com.velsafen.tafsir.coran.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.velsafen.tafsir.coran.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.velsafen.tafsir.coran.extra.TO_PATH");
                    // The notification shows only the file name, not the full target path.
                    String name = path != null ? fileNameOf(path) : "";
                    // Redraws the same notification id used by startForeground, so progress
                    // replaces the existing notification instead of adding another.
                    Notification notification = getNotificationBuilder().setContentText(name).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if("com.velsafen.tafsir.coran.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.velsafen.tafsir.coran.extra.FROM_URI");
                if(url != null && url.length() > 0 && (ownCache || currentMap.contains(url)))
                {
                    currentMap.setStatus(url, CacheItem.ItemStatus.CANCELLED);
                    // A cancelled download that belongs to the current cache or is still pending
                    // releases one count.
                    if(ownCache || isPending(url))
                    {
                        untrackPending(url);
                        downloadFinished();
                    }
                }
                return;
            }
            if("com.velsafen.tafsir.coran.FileDownloader.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.velsafen.tafsir.coran.extra.FROM_URI");
                if(url != null && url.length() > 0 && (ownCache || currentMap.contains(url)))
                {
                    currentMap.setStatus(url, CacheItem.ItemStatus.ERROR);
                    String message = intent.getStringExtra("com.velsafen.tafsir.coran.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on with its URL; without one, the
                    // generic ERROR is sent.
                    if(message != null && message.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.velsafen.tafsir.coran.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.velsafen.tafsir.coran.extra.FILE", url);
                        errorIntent.putExtra("com.velsafen.tafsir.coran.extra.ERROR_MESSAGE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else
                    {
                        broadcastError();
                    }
                    if(ownCache || isPending(url))
                    {
                        untrackPending(url);
                        downloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE marks loads whose file is folded into the
     * current map and then deleted, rather than opened as the current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.velsafen.tafsir.coran.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.velsafen.tafsir.coran.extra.FILENAME");
                if(filename != null && filename.length() > 0)
                {
                    if(intent.getBooleanExtra("com.velsafen.tafsir.coran.extra.MERGE_AND_DELETE", false))
                    {
                        // On a successful merge the result is marked changed so the combined map
                        // gets saved. A failed merge sends nothing.
                        if(mergeCache(filename))
                        {
                            markChanged();
                            broadcastLoaded(filename);
                            return;
                        }
                    } else
                    if(filename.equals(currentFilename))
                    {
                        // Example: openCache("a") registered an empty map M1 and started loading;
                        // if "a" now maps to a different map M2, the entries added to M1 meanwhile
                        // are merged into M2, which becomes current.
                        reopenCache(filename);
                        if(filename.equals(pendingLoadFilename))
                            pendingLoadFilename = "";
                        markChanged();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
                return;
            }
            if("com.velsafen.tafsir.coran.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.velsafen.tafsir.coran.extra.FILENAME");
                // Only the cancel of the file being loaded is reported and clears loadingFilename.
                if(filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if("com.velsafen.tafsir.coran.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.velsafen.tafsir.coran.extra.FILENAME");
                // For a merge load a missing file is not an error: it is recorded as not found and
                // nothing is broadcast.
                if(intent.getBooleanExtra("com.velsafen.tafsir.coran.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if(filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            if("com.velsafen.tafsir.coran.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.velsafen.tafsir.coran.extra.FILENAME");
                // Errors of merge loads are dropped silently, and errors for any file other than
                // the one loading are ignored.
                if(!intent.getBooleanExtra("com.velsafen.tafsir.coran.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file named in savingFilename. Each outcome clears it
     * and starts any load that was waiting for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.velsafen.tafsir.coran.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.velsafen.tafsir.coran.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename))
                {
                    // Only SAVED advances lastSaveTime; CANCELLED and ERROR leave the changes
                    // counted as unsaved, so the next saveIfChanged tries again.
                    markSaved();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.velsafen.tafsir.coran.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.velsafen.tafsir.coran.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if(pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        // A load that waited for this save starts only after savingFilename has
                        // been cleared.
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
                return;
            }
            if("com.velsafen.tafsir.coran.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.velsafen.tafsir.coran.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
                return;
            }
            if("com.velsafen.tafsir.coran.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.velsafen.tafsir.coran.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if(pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }
}
