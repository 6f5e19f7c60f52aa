package com.velsafen.tafsir.coran;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor on the current one. The id is a path such as
 * "Audio53640/playlist_426619_437239_53640"; the part before the last '/' is the folder that holds
 * the bundled files in the assets.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** How the screen obtains the playlist: it is loaded (or expanded) as soon as the screen opens. */
    public enum LoadMode
    {
        AUTOMATIC
    }

    /** A track that ends moves on AUTOMATIC; the user's next and previous are MANUAL. */
    public enum AdvanceReason
    {
        MANUAL,
        AUTOMATIC
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Shared by every playlist, so that shuffles made in a row do not repeat one another. */
    private static Random random;

    public String id;
    public String name;
    public String type;
    public String author;
    public String description;
    public String language;
    public String folder;
    public String ownerClass;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public AudioService.State playerState = AudioService.State.Stopped;

    private int currentIndex = -1;

    private Playlist(String id)
    {
        this.id = id;
        int slash = id != null ? id.lastIndexOf('/') : -1;
        folder = slash > 0 ? id.substring(0, slash) : null;
        name = id != null ? id.substring(slash + 1) : null;
    }

    /** Builds the playlist that a PlaylistFile has loaded. */
    public Playlist(PlaylistFile file, Context context)
    {
        this(file.playlist.id);
        Playlist loaded = file.playlist;
        name = loaded.name;
        type = loaded.type;
        author = loaded.author;
        description = loaded.description;
        language = loaded.language;
        ownerClass = loaded.ownerClass;
        items = loaded.items;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        loadMode = loaded.loadMode;
        currentIndex = loaded.currentIndex;
    }

    /** Creates the Random used by shuffle; the screen calls it before comparing playlists. */
    public static void ensureInitialized()
    {
        if(random == null)
            random = new Random();
    }

    /** Whether this app's playlist is rebuilt from the resources and kept in a file (a shipped setting). */
    public static boolean isExpandable(Context context)
    {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size()
    {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        return index != -1 && index == currentIndex;
    }

    public boolean isSameAs(Playlist other)
    {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Draws a new play order. The current track goes first, so every other track plays once
     * before the end of the order is reached.
     */
    public void shuffle()
    {
        ensureInitialized();
        ArrayList<Integer> order = new ArrayList<>();
        for(int i = 0; i < size(); i++)
            order.add(i);
        Collections.shuffle(order, random);
        if(isValidIndex(currentIndex))
        {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the following track and returns its index. An AUTOMATIC advance under ONE_TRACK
     * stays on the current track. Past the end, ALL_TRACKS wraps to the start, while the other
     * modes return -1 and leave the current index as it was.
     */
    public int next(AdvanceReason reason)
    {
        if(reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return currentIndex;
        return moveTo(positionOf(currentIndex) + 1);
    }

    /** Moves to the track before the current one; the mirror of a MANUAL next. */
    public int previous()
    {
        return moveTo(positionOf(currentIndex) - 1);
    }

    private int moveTo(int position)
    {
        int size = size();
        if(size == 0)
            return -1;
        if(position < 0 || position >= size)
        {
            if(repeatMode != RepeatMode.ALL_TRACKS)
                return -1;
            position = position < 0 ? size - 1 : 0;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /**
     * The play order: shuffleOrder while shuffling, the list order otherwise. A playlist switched
     * to SHUFFLE without an order for its current items (a loaded one, say) draws one first.
     */
    private ArrayList<Integer> playOrder()
    {
        if(shuffleMode != ShuffleMode.SHUFFLE)
            return null;
        if(shuffleOrder == null || shuffleOrder.size() != size())
            shuffle();
        return shuffleOrder;
    }

    /** The position of a track in the play order; -1 when there is no such track. */
    private int positionOf(int index)
    {
        ArrayList<Integer> order = playOrder();
        if(!isValidIndex(index))
            return -1;
        return order != null ? order.indexOf(index) : index;
    }

    private int trackAt(int position)
    {
        ArrayList<Integer> order = playOrder();
        return order != null ? order.get(position) : position;
    }

    private static AudioItem createItem(String[] files, String[] titles, String[] descriptions, String[] types, int i)
    {
        return new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromString(types[i]));
    }

    /** Builds a playlist at once; its tracks come from four parallel resource arrays. */
    public static class Builder
    {
        public enum SourceType
        {
            RESOURCES
        }

        public String path;
        public SourceType sourceType = SourceType.RESOURCES;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The class that owns the playlist; by default the context's, usually the screen building it. */
        public String ownerClassName;

        private final ArrayList<AudioItem> items = new ArrayList<>();

        public Builder(Context context)
        {
            ownerClassName = context.getClass().getName();
        }

        /** Entry i of each array describes track i. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            items.clear();
            for(int i = 0; i < files.length; i++)
                items.add(createItem(files, titles, descriptions, types, i));
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist(path);
            playlist.type = sourceType.name();
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClassName;
            playlist.items = new ArrayList<>(items);
            return playlist;
        }
    }

    /**
     * A playlist saved in the app's files as JSON, with the time it was written. The manager sets
     * the state to CANCELLED from another thread to stop a load between tracks.
     */
    public static class PlaylistFile
    {
        public enum FileState
        {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            DONE
        }

        public volatile FileState state = FileState.PENDING;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the file written by write. A missing file throws FileNotFoundException; content
         * that is not such JSON leaves the state FAILED.
         */
        public void load(Context context, String fileName) throws IOException
        {
            state = FileState.RUNNING;
            String text;
            InputStream in = context.openFileInput(fileName);
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while((count = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, count);
                text = new String(bytes.toByteArray(), UTF8);
            }
            finally
            {
                in.close();
            }
            try
            {
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                Playlist loaded = new Playlist(json.getString("id"));
                loaded.name = json.optString("name", null);
                loaded.type = json.optString("type", null);
                loaded.author = json.optString("author", null);
                loaded.description = json.optString("description", null);
                loaded.language = json.optString("language", null);
                loaded.ownerClass = json.optString("ownerClass", null);
                loaded.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray array = json.getJSONArray("items");
                for(int i = 0; i < array.length(); i++)
                {
                    if(isCancelled())
                        return;
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    loaded.items.add(item);
                }
                playlist = loaded;
                state = FileState.DONE;
            }
            catch(JSONException ex)
            {
                state = FileState.FAILED;
            }
        }

        /** Writes the playlist as JSON, stamped with the current time. */
        public void write(DataOutputStream out) throws IOException
        {
            timestamp = System.currentTimeMillis();
            try
            {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("type", playlist.type);
                json.put("author", playlist.author);
                json.put("description", playlist.description);
                json.put("language", playlist.language);
                json.put("ownerClass", playlist.ownerClass);
                json.put("loadMode", playlist.loadMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for(AudioItem item : playlist.items)
                {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("type", item.type.name());
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    array.put(entry);
                }
                json.put("items", array);
                out.write(json.toString().getBytes(UTF8));
            }
            catch(JSONException ex)
            {
                throw new IOException(ex);
            }
        }
    }

    /**
     * Rebuilds a playlist's tracks from the resource arrays in the manager's worker thread.
     * cancel() may come from the main thread and stops the work before the next track.
     */
    public static class PlaylistExpander
    {
        public enum ExpandMode
        {
            PENDING,
            RUNNING,
            CANCELLED,
            DONE
        }

        public String type;
        public String author;
        public String description;
        public String language;
        public String ownerClass;
        public volatile ExpandMode state = ExpandMode.PENDING;

        private final String id;
        private final String name;
        private final ArrayList<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /** Entry i of each array describes track i. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            state = ExpandMode.RUNNING;
            for(int i = 0; i < files.length; i++)
            {
                if(cancelled)
                {
                    state = ExpandMode.CANCELLED;
                    return this;
                }
                items.add(createItem(files, titles, descriptions, types, i));
            }
            state = cancelled ? ExpandMode.CANCELLED : ExpandMode.DONE;
            return this;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /** The playlist with the tracks expanded so far, its folder derived from the id. */
        public Playlist toPlaylist()
        {
            Playlist playlist = new Playlist(id);
            playlist.name = name;
            playlist.type = type;
            playlist.author = author;
            playlist.description = description;
            playlist.language = language;
            playlist.ownerClass = ownerClass;
            playlist.items = new ArrayList<>(items);
            return playlist;
        }
    }
}
