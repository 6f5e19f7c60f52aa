package com.velsafen.tafsir.coran;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache records, keyed by URL. The service changes them on the main thread while the
 * screen's sync task, the saver, the loader and the updater use them on background threads, so
 * the records are only touched under the map's lock; listeners are called outside it.
 */
public class AudioCacheMap
{
    /**
     * Told whether a file that a merge replaced could be deleted.
     */
    public interface MapListener
    {
        void onDeleteResult(String url, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile MapListener listener;
    public volatile CacheServiceHelper.StatusCallback statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapListener listener)
    {
        this.listener = listener;
    }

    /**
     * Takes the records of other, except that a downloaded record here is kept over one of other
     * without a file. A downloaded file that the taken record no longer points at is deleted.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        for(Map.Entry<String, CacheItem> entry : other.copyItems().entrySet())
        {
            String url = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem.ItemStatus oldState;
            String replacedPath = null;
            synchronized(this)
            {
                CacheItem mine = items.get(url);
                if(mine != null && mine.downloaded && !theirs.downloaded)
                    continue;
                oldState = mine != null ? mine.state : CacheItem.ItemStatus.NONE;
                if(mine != null && mine.downloaded && !mine.fileName.equals(theirs.fileName) && new File(pathOf(mine.fileName)).exists())
                    replacedPath = pathOf(mine.fileName);
                items.put(url, theirs);
            }
            if(replacedPath != null)
                deleteFile(url, replacedPath);
            if(theirs.state != oldState)
                notifyStatus(url, theirs.state);
        }
    }

    public synchronized void setFlag(String url, boolean downloaded)
    {
        item(url).downloaded = downloaded;
    }

    public synchronized boolean contains(String url)
    {
        return items.containsKey(url);
    }

    public synchronized boolean isCached(String url)
    {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    /**
     * The full path of the URL's file, or "" when it has none.
     */
    public synchronized String getPath(String url)
    {
        CacheItem item = items.get(url);
        return item != null && item.fileName.length() > 0 ? pathOf(item.fileName) : "";
    }

    // Only the name is kept; getPath rebuilds the path in the cache directory.
    public synchronized void setPath(String url, String path)
    {
        item(url).fileName = new File(path).getName();
    }

    /**
     * A copy, so a reader on another thread sees one consistent record.
     */
    public synchronized CacheItem getItem(String url)
    {
        CacheItem item = items.get(url);
        return item != null ? copyOf(item) : CacheItem.empty();
    }

    public synchronized void setProgress(String url, int progress)
    {
        item(url).progress = progress;
    }

    /**
     * The status listener is told only when the status really changes.
     */
    public void setStatus(String url, CacheItem.ItemStatus status)
    {
        CacheItem.ItemStatus oldState;
        synchronized(this)
        {
            CacheItem item = item(url);
            oldState = item.state;
            item.state = status;
        }
        if(oldState != status)
            notifyStatus(url, status);
    }

    public synchronized CacheItem.ItemStatus getState(String url)
    {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.ItemStatus.NONE;
    }

    /**
     * Downloads go to "audio" in the app's external cache directory, which needs no permission.
     */
    public String getCacheDir()
    {
        return new File(NetworkUtils.getApplicationContext().getExternalCacheDir(), "audio").getPath();
    }

    /**
     * The same path every time for one URL, so downloading it again replaces its file: the URL's
     * hash keeps apart files of the same name from different addresses.
     */
    public String generatePath(String url)
    {
        String name = Uri.parse(url).getLastPathSegment();
        return pathOf(Integer.toHexString(url.hashCode()) + "_" + (name != null ? name : "audio"));
    }

    /**
     * Writes the record count, then for each record its URL, file name, downloaded flag, status
     * name and progress, replacing the app file of that name.
     */
    void save(Context context, String filename) throws IOException
    {
        Map<String, CacheItem> copy = copyItems();
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try
        {
            out.writeInt(copy.size());
            for(Map.Entry<String, CacheItem> entry : copy.entrySet())
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Reads what save wrote into a new map with no listeners. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try
        {
            AudioCacheMap map = new AudioCacheMap(null);
            for(int count = in.readInt(); count > 0; count--)
            {
                String url = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                item.state = CacheItem.ItemStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(url, item);
            }
            return map;
        }
        finally
        {
            in.close();
        }
    }

    private CacheItem item(String url)
    {
        CacheItem item = items.get(url);
        if(item == null)
        {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private synchronized Map<String, CacheItem> copyItems()
    {
        Map<String, CacheItem> copy = new HashMap<>();
        for(Map.Entry<String, CacheItem> entry : items.entrySet())
            copy.put(entry.getKey(), copyOf(entry.getValue()));
        return copy;
    }

    private static CacheItem copyOf(CacheItem item)
    {
        CacheItem copy = new CacheItem();
        copy.downloaded = item.downloaded;
        copy.state = item.state;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }

    String pathOf(String fileName)
    {
        return new File(getCacheDir(), fileName).getPath();
    }

    private void notifyStatus(String url, CacheItem.ItemStatus status)
    {
        CacheServiceHelper.StatusCallback callback = statusListener;
        if(callback != null)
            callback.onStatusChanged(url, status);
    }

    // The listener is read when the result arrives, so it reaches whichever service then owns the
    // map.
    private void deleteFile(final String url, final String path)
    {
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

            @Override
            public void onResult(boolean deleted)
            {
                MapListener mapListener = listener;
                if(mapListener != null)
                    mapListener.onDeleteResult(url, path, deleted);
            }
        }).execute(path);
    }
}
