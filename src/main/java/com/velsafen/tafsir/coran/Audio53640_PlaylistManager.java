/*
 * Loads, saves and expands playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast named from the action prefix. Progress is
 * kept both in the volatile status field and in a private SharedPreferences entry, so the static
 * isLoading, isSaving and isExpanding queries can read it without a service instance. The loaded
 * or expanded playlist lives in a static field shared by every instance, and save and expand both
 * work on it, so a load or setCurrentPlaylist must come first. Cancel intents are caught on the
 * main thread in onStartCommand, which flags the running work; onHandleIntent checks those flags
 * after each long step.
 */
package com.velsafen.tafsir.coran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// Manager de playlist, execut√© dans un thread

/// isLoading() : vérifie que le status soit LOADING ou EXPANDING ; isSaving() : vérifie que le status soit SAVING ou EXPANDING
/// isExpanding() : vérifie que le status soit EXPANDING

public class Audio53640_PlaylistManager extends IntentService
{
    /**
     * Name of the private preferences file where setStatus writes the status under the STATUS key,
     * and where getStatus reads it back.
     */
    private static String sPreferencesName = "com.velsafen.tafsir.coran.Audio53640.PlaylistManager";

    /**
     * Every action and broadcast name below is this prefix plus a suffix, and getActionPrefix
     * hands the prefix out to other components.
     */
    private static String ActionPrefix = "com.velsafen.tafsir.coran.Audio53640.PlaylistManager.";
    private static String ActionLoad = ActionPrefix + "action.LOAD";
    private static String ActionSave = ActionPrefix + "action.SAVE";
    private static String ActionExpand = ActionPrefix + "action.EXPAND";
    private static String ActionCancel = ActionPrefix + "action.CANCEL";

    private static String BroadcastLoaded = ActionPrefix + "broadcast.PLAYLIST_LOADED";
    private static String BroadcastNotLoaded = ActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static String BroadcastSaved = ActionPrefix + "broadcast.PLAYLIST_SAVED";
    private static String BroadcastExpanded = ActionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static String BroadcastError = ActionPrefix + "broadcast.ERROR";

    private static String PreferenceStatus = "STATUS";

    /**
     * Extra keys use their own prefix, not ActionPrefix, so senders and receivers must use these
     * exact strings.
     */
    private static String ExtraFileName = "com.velsafen.tafsir.coran.PlaylistManager.extra.FILENAME";
    private static String ExtraMaxAgeMillisecs = "com.velsafen.tafsir.coran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static String ExtraPlaylistID = "com.velsafen.tafsir.coran.PlaylistManager.extra.PLAYLIST_ID";
    private static String ExtraStatus = "com.velsafen.tafsir.coran.PlaylistManager.extra.STATUS";
    private static String ExtraFilesResID = "com.velsafen.tafsir.coran.PlaylistManager.extra.FILES_RES_ID";
    private static String ExtraTitlesResID = "com.velsafen.tafsir.coran.PlaylistManager.extra.TITLES_RES_ID";
    private static String ExtraDescriptionsResID = "com.velsafen.tafsir.coran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static String ExtraTrackTypesResID = "com.velsafen.tafsir.coran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static String ExtraSaveAfterExpanding = "com.velsafen.tafsir.coran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 1000*60*60*24 = 86,400,000. That is below the int maximum of 2,147,483,647, so the int
     * product does not overflow before it is widened to long. It is used only as the default
     * maximum age when a load intent lacks that extra.
     */
    private static long MILLISECS_IN_A_DAY = 1000*60*60*24; // = 24 hours of 60 minutes each of 60 seconds each of 1000 milliseconds

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread. Each new instance starts at UNKNOWN, whereas the persisted copy keeps the
     * last value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives the service instance, which stops itself once its intent
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The file and expander of the work in progress. They are replaced on each load, save or
     * expand, and are read from the main thread by the cancel path and onDestroy.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent and cleared nowhere in this class, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public static String getActionPrefix()
    {
        return ActionPrefix;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public Audio53640_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio53640_PlaylistManager");
    }

    // A max age of 0 disables the age check when loading
    static Intent createLoadIntent(Context context, String fileName)
    {
        // Explicit intent aimed at this service. Its 0 max age overrides the one-day default that
        // onHandleIntent uses when the extra is absent.
        Intent intent = new Intent(ActionLoad, null, context, Audio53640_PlaylistManager.class);
        intent.putExtra(ExtraFileName, fileName);
        intent.putExtra(ExtraMaxAgeMillisecs, 0L);
        return intent;
    }

    static boolean isLoading(ContextWrapper context)
    {
        // Reads only the persisted status, so it reflects the last setStatus of any instance, even
        // after the service has stopped. For example, a finished load leaves FRESH, which gives
        // false. EXPANDING counts as both loading and saving.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Fetched once per instance; every broadcast below goes through it and stays inside the
        // app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A file being saved is left unflagged here. A file still PENDING or RUNNING during a load
        // is marked CANCELLED.
        if(status != PlaylistStatus.SAVING)
        {
            if(playlistFile != null && ((playlistFile.state == Playlist.PlaylistFile.FileState.PENDING) || (playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)))
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        // Only an expander that has not finished is cancelled.
        if(playlistExpander != null && ((playlistExpander.state == Playlist.PlaylistExpander.ExpandMode.PENDING) || (playlistExpander.state == Playlist.PlaylistExpander.ExpandMode.RUNNING)))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as soon as the intent arrives. A cancel therefore
        // takes effect now instead of waiting behind the intent being handled.
        if(intent != null)
        {
            String action = intent.getAction();
            if(ActionCancel.equals(action))
            {
                cancelled = true;
                if (playlistFile != null)
                {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if(playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // stopSelf without a start id asks the service to stop whatever is queued, and
                // leads to onDestroy and its own cancellation checks.
                stopSelf();
            }
        }
        // The super call still queues every intent, a cancel included, for onHandleIntent, where a
        // cancel does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;

        final String action = intent.getAction();

        if(ActionLoad.equals(action))
        {
            // LOADING is persisted before validation, so isLoading is true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(ExtraFileName);
            // The one-day default only matters for intents built elsewhere, since createLoadIntent
            // always puts 0.
            final long maxAgeMillisecs = intent.getLongExtra(ExtraMaxAgeMillisecs, /*default*/ MILLISECS_IN_A_DAY);

            // A null or empty name fails at once. For null, the error broadcast carries no file
            // name extra.
            if(fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            final Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);// this may take time !
            // Checked after the load, so a cancel that arrived during it discards even a
            // successfully read playlist. By then loadPlaylist may already have set FRESH and
            // passed it to AudioService.
            if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if(newPlaylist != null)
            {
                if(newPlaylist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BroadcastLoaded);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is swapped before the broadcast is sent, so a receiver
                    // calling getCurrentPlaylist sees the new playlist.
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(ExtraFileName, fileName);
                    broadcastIntent.putExtra(ExtraPlaylistID, newPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }

            // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BroadcastNotLoaded);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(ExtraStatus, status.name());
            broadcastIntent.putExtra(ExtraFileName, fileName);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
        else if(ActionSave.equals(action))
        {
            // SAVING is set here and again inside savePlaylist after its checks pass.
            setStatus(PlaylistStatus.SAVING);

            final String fileName = intent.getStringExtra(ExtraFileName);
            // Saves whatever the static field holds right now. Null leads to ERROR_SAVING.
            savePlaylist(currentPlaylist, fileName); // this may take time !
        }
        else if(ActionExpand.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Local copy, so a later change to the static field does not affect this expansion.
            final Playlist playlist = currentPlaylist;
            if(playlist != null)
            {
                final String playlistId = playlist.id;
                Playlist newPlaylist = null;

                // Four parallel string-array resources, chosen by the caller, supply the file
                // names, titles, descriptions and track types of the expanded tracks.
                int filesResID = intent.getIntExtra(ExtraFilesResID, 0);
                int titlesResID = intent.getIntExtra(ExtraTitlesResID, 0);
                int descriptionsResID = intent.getIntExtra(ExtraDescriptionsResID, 0);
                int trackTypesResID = intent.getIntExtra(ExtraTrackTypesResID, 0);
                final String fileName = intent.getStringExtra(ExtraFileName);
                // A non-empty file name plus the flag enables saving. A null name also passes the
                // empty-string test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(ExtraSaveAfterExpanding, false));

                // Unlike loading, expansion checks the cancel flag before doing any work.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if(playlist != null)
                {
                    // Charge les extended XML-definitions et cr√©e une extended playlist:
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        // The expander gets the playlist's id and name, and the lines below copy
                        // type, author, description, language and ownerClass, so the expanded
                        // playlist keeps them.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if(playlistExpander != null)
                        {
                            String[] arrayFileNames = resources.getStringArray(filesResID);
                            String[] arrayTitles = resources.getStringArray(titlesResID);
                            String[] arrayDescriptions = resources.getStringArray(descriptionsResID);
                            String[] arrayTrackTypes = resources.getStringArray(trackTypesResID);
                            playlistExpander.type = playlist.type;
                            playlistExpander.author = playlist.author;
                            playlistExpander.description = playlist.description;
                            playlistExpander.language = playlist.language;
                            playlistExpander.ownerClass = playlist.ownerClass;
                            // Runs on the worker thread and may take time; a cancel from the main
                            // thread can interrupt it.
                            newPlaylist = playlistExpander.expand(arrayFileNames, arrayTitles, arrayDescriptions, arrayTrackTypes).toPlaylist();
                        }
                    }
                }

                // A cancel during expansion discards the result, even if one was produced, and
                // leaves currentPlaylist unchanged.
                if(playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if(newPlaylist != null)
                {
                    // EXPANDED is persisted first. If a save follows, the status then moves to
                    // SAVING and ends as SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before currentPlaylist is
                    // swapped for it.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if(newPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BroadcastExpanded);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Swapped before broadcasting, as in the load path.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(ExtraPlaylistID, newPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if(saveAfterExpanding)
                    {
                        // The new playlist is passed directly rather than read back from the
                        // static field.
                        savePlaylist(newPlaylist, fileName);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else
            {
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither a file name nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if(ActionCancel.equals(action))
        {
            // handled in onStartCommand
        }
    }

    /**
     Note: currentPlaylist is not set here; onHandleIntent sets it before broadcasting
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
    {
        // Kept in the field so that onStartCommand and onDestroy can mark it cancelled while load
        // runs.
        playlistFile = new Playlist.PlaylistFile();
        if(playlistFile == null)
        {
            return null;
        }

        Playlist newPlayList = null;

        try
        {
            // The time is taken before reading, so the time the load itself takes is not counted
            // in the age.
            long now = System.currentTimeMillis();
            // Can throw FileNotFoundException for a missing file, caught below ahead of the
            // general IOException.
            playlistFile.load(this, fileName);

            if(playlistFile.isCancelled())
            {
                return null;
            }

            if(playlistFile.state == Playlist.PlaylistFile.FileState.FAILED)
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // Example: with max age 86,400,000 and a timestamp 90,000,000 ms before now, age
            // 90,000,000 exceeds the limit, giving STALE. A timestamp in the future gives a
            // negative age, also STALE. A max age of 0 skips both tests.
            long age = now - playlistFile.timestamp;
            if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            newPlayList = new Playlist(playlistFile, this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService gets the playlist here, before onHandleIntent checks for cancellation.
            AudioService.onPlaylistLoaded(newPlayList);
            return newPlayList;

            // FileNotFoundException inherits IOException
        }
        catch(FileNotFoundException ex)
        {
            // Must come before the IOException catch, as FileNotFoundException is its subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void savePlaylist(Playlist thePlaylist, String fileName)
    {
        // Needs a playlist and a non-empty name; otherwise it reports ERROR_SAVING with the name
        // as given.
        if(thePlaylist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(thePlaylist);
        if(playlistFile == null)
        {
            return;
        }
        try
        {
            playlistFile.state = Playlist.PlaylistFile.FileState.RUNNING;
            DataOutputStream dataOutputStream = null;
            try
            {
                // MODE_PRIVATE replaces any existing file of that name in app-private storage.
                dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
                playlistFile.write(dataOutputStream);
                playlistFile.state = Playlist.PlaylistFile.FileState.DONE;
            }
            catch(IOException ex)
            {
                // Marked FAILED, then rethrown so the outer catch sets ERROR_SAVING and
                // broadcasts.
                playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                throw ex;
            }
            finally
            {
                // The nested finally closes the stream even when flush throws. An exception from
                // flush or close reaches the outer catch as ERROR_SAVING, even after state became
                // DONE.
                if(dataOutputStream != null)
                {
                    try
                    {
                        dataOutputStream.flush();
                    }
                    finally
                    {
                        dataOutputStream.close();
                    }
                }
            }
            // Success is reported only after the stream has been flushed and closed.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BroadcastSaved);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(ExtraFileName, fileName);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field and the preferences. commit writes synchronously, so the status can be
     * read through getStatus once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(sPreferencesName, Context.MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString(PreferenceStatus, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads only the persisted value, never an instance field, so any component with a context can
     * call it. With no stored key it returns UNKNOWN.
     */
    private static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(sPreferencesName, Context.MODE_PRIVATE);
        return (sharedPreferences != null && sharedPreferences.contains(PreferenceStatus))? PlaylistStatus.valueOf(sharedPreferences.getString(PreferenceStatus, PlaylistStatus.UNKNOWN.name())) : status;
    }

    /**
     * The status extra is whatever setStatus last stored, so callers set the status before calling
     * this. File name and id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistID)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BroadcastError);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(ExtraStatus, status.name());
        if(fileName != null)
            broadcastIntent.putExtra(ExtraFileName, fileName);

        if(playlistID != null)
            broadcastIntent.putExtra(ExtraPlaylistID, playlistID);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
