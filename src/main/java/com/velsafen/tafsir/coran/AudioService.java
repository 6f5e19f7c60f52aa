package com.velsafen.tafsir.coran;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Started and bound service that plays a Playlist with one MediaPlayer. The screen binds it to read
 * the player, and starts it with the PLAY, PAUSE, STOP, PREV and NEXT actions; every change goes
 * out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum State
    {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static String ActionPrefix = "com.velsafen.tafsir.coran.audio.action.";
    private static String ActionPlay = ActionPrefix + "PLAY";
    private static String ActionPause = ActionPrefix + "PAUSE";
    private static String ActionStop = ActionPrefix + "STOP";
    private static String ActionPrev = ActionPrefix + "PREV";
    private static String ActionNext = ActionPrefix + "NEXT";

    private static String BroadcastStateChanged = "com.velsafen.tafsir.coran.broadcast.STATE_CHANGED";
    private static String BroadcastNowPlayingTextChanged = "com.velsafen.tafsir.coran.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static String BroadcastPositionChanged = "com.velsafen.tafsir.coran.broadcast.POSITION_CHANGED";
    private static String BroadcastTrackChanged = "com.velsafen.tafsir.coran.broadcast.TRACK_CHANGED";
    private static String BroadcastError = "com.velsafen.tafsir.coran.broadcast.ERROR";

    private static String ExtraState = "com.velsafen.tafsir.coran.extra.STATE";
    private static String ExtraPlayerType = "com.velsafen.tafsir.coran.extra.PLAYER_TYPE";
    private static String ExtraNowPlayingText = "com.velsafen.tafsir.coran.extra.NOW_PLAYING_TEXT";
    private static String ExtraSeekPosition = "com.velsafen.tafsir.coran.extra.SEEK_POSITION";
    private static String ExtraErrorMessage = "com.velsafen.tafsir.coran.extra.ERROR_MESSAGE";
    private static String ExtraTrackIndex = "com.velsafen.tafsir.coran.extra.TRACK_INDEX";
    private static String ExtraPlaylistId = "com.velsafen.tafsir.coran.extra.PLAYLIST_ID";
    private static String ExtraPlaylistLoadIntent = "com.velsafen.tafsir.coran.extra.PLAYLIST_LOAD_INTENT";

    /**
     * The running instance, which onPlaylistLoaded and onPlaylistExpanded hand their playlist to.
     * Only the main thread reads and writes it.
     */
    private static AudioService runningService;

    /**
     * Where the next prepared track starts when auto-resume is on. Callers set it; it is used once.
     */
    public int resumePosition;

    private boolean autoResume;
    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private State state = State.Stopped;
    /** The item given to the player; null while stopped. */
    private AudioItem currentItem;
    private int playerType;
    /** Id of the playlist that a PLAY intent waits for, with the track to start once it arrives. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private LocalBroadcastManager localBroadcastManager;

    public static void onPlaylistLoaded(Playlist playlist)
    {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist)
    {
        handOver(playlist);
    }

    /**
     * The playlist manager calls from its worker thread, so the playlist is posted to the main
     * thread, where the player lives. Only the playlist that a PLAY intent waits for is taken.
     */
    private static void handOver(final Playlist playlist)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run()
            {
                AudioService service = runningService;
                if(service != null && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(playlist.id))
                {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    public String getPlayAction()
    {
        return ActionPlay;
    }

    public String getPauseAction()
    {
        return ActionPause;
    }

    public String getStopAction()
    {
        return ActionStop;
    }

    public String getPrevAction()
    {
        return ActionPrev;
    }

    public String getNextAction()
    {
        return ActionNext;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        if(runningService == this)
            runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if(ActionPlay.equals(action))
        {
            playerType = intent.getIntExtra(ExtraPlayerType, 0);
            int index = intent.getIntExtra(ExtraTrackIndex, -1);
            String playlistId = intent.getStringExtra(ExtraPlaylistId);
            // A newer request replaces a playlist still awaited.
            pendingPlaylistId = null;
            if(playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
                waitForPlaylist(playlistId, index, (PendingIntent)intent.getParcelableExtra(ExtraPlaylistLoadIntent));
            else
                play(index);
        }
        else if(ActionPause.equals(action))
            pause();
        else if(ActionStop.equals(action))
            stop();
        else if(ActionPrev.equals(action) && playlist != null)
            skipTo(playlist.previous());
        else if(ActionNext.equals(action) && playlist != null)
            skipTo(playlist.next(Playlist.AdvanceReason.MANUAL));
        return START_NOT_STICKY;
    }

    /**
     * The autoplay intent that the cache path builds names a playlist, since the screen that held
     * it may be gone by the time the download ends. The manager is asked to load it, and the track
     * starts when the manager hands that playlist over.
     */
    private void waitForPlaylist(String playlistId, int index, PendingIntent loadIntent)
    {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        try
        {
            loadIntent.send();
        }
        catch(PendingIntent.CanceledException e)
        {
            // the manager cannot be reached; a later load of this playlist still starts the track
        }
    }

    /**
     * An index outside the playlist falls back to its current track, or the first. The track
     * already loaded is resumed rather than started again.
     */
    private void play(int index)
    {
        if(playlist != null && !playlist.isValidIndex(index))
            index = Math.max(playlist.getCurrentIndex(), 0);
        if(playlist == null || !playlist.isValidIndex(index))
            return;
        if(state != State.Stopped && AudioItem.areEqual(currentItem, playlist.getItem(index)))
            resume();
        else
            startTrack(index);
    }

    /**
     * A track paused while still preparing goes back to Preparing, and onPrepared starts it.
     */
    private void resume()
    {
        if(state != State.Paused)
            return;
        if(prepared)
        {
            player.start();
            setState(State.Playing);
        }
        else
            setState(State.Preparing);
    }

    /**
     * Pausing while preparing only changes the state, so onPrepared leaves the track unstarted.
     */
    private void pause()
    {
        if(state == State.Playing)
            player.pause();
        if(state == State.Playing || state == State.Preparing)
            setState(State.Paused);
    }

    /** Nothing is left to play, so the started service may end once no screen is bound. */
    private void stop()
    {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        stopSelf();
    }

    /** -1 is the playlist's answer at an end that does not wrap: the current track goes on. */
    private void skipTo(int index)
    {
        if(index != -1)
            startTrack(index);
    }

    /**
     * Starts the item from the beginning on a fresh player: a bundled file from the playlist's
     * folder in the assets, anything else from its address.
     */
    private void startTrack(int index)
    {
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if(item.isAsset())
            {
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }
            else
                player.setDataSource(item.uri);
        }
        catch(IOException ex)
        {
            fail();
            return;
        }
        Intent intent = new Intent(BroadcastTrackChanged);
        intent.putExtra(ExtraTrackIndex, index);
        broadcast(intent);
        setState(State.Preparing);
        intent = new Intent(BroadcastNowPlayingTextChanged);
        intent.putExtra(ExtraNowPlayingText, getNowPlayingText());
        broadcast(intent);
        player.prepareAsync();
    }

    /**
     * Stopped goes out before ERROR: the screen blanks its title on Stopped, then shows the
     * message.
     */
    private void fail()
    {
        String message = getString(R.string.unable_to_play, getNowPlayingText());
        stop();
        Intent intent = new Intent(BroadcastError);
        intent.putExtra(ExtraErrorMessage, message);
        broadcast(intent);
    }

    private void releasePlayer()
    {
        if(player != null)
        {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * The playlist's playerState follows, so the screen's list and saved state read the same.
     */
    private void setState(State newState)
    {
        state = newState;
        if(playlist != null)
            playlist.playerState = newState;
        Intent intent = new Intent(BroadcastStateChanged);
        intent.putExtra(ExtraState, newState.name());
        intent.putExtra(ExtraPlayerType, playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        if(autoResume && resumePosition > 0)
            mp.seekTo(resumePosition);
        resumePosition = 0;
        if(state == State.Preparing)
        {
            mp.start();
            setState(State.Playing);
        }
    }

    /**
     * The playlist decides what follows by its repeat and shuffle modes; ONE_TRACK gives the same
     * index, which starts that track again. The screen's play button may have cleared the
     * playlist meanwhile (setPlaylist(null) before its own has loaded): then playback ends.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        int index = playlist != null ? playlist.next(Playlist.AdvanceReason.AUTOMATIC) : -1;
        if(index == -1)
            stop();
        else
            startTrack(index);
    }

    /** Returning true keeps MediaPlayer from calling onCompletion after the error. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        return true;
    }

    public State getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == State.Playing;
    }

    public boolean isPaused()
    {
        return state == State.Paused;
    }

    public boolean isStopped()
    {
        return state == State.Stopped;
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    /** Anything not bundled comes over the network. */
    public boolean isStreaming()
    {
        return currentItem != null && !currentItem.isAsset();
    }

    public int getCurrentPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    /** The screen moves its seek bar on POSITION_CHANGED. */
    public void seekTo(int position)
    {
        if(prepared)
        {
            player.seekTo(position);
            Intent intent = new Intent(BroadcastPositionChanged);
            intent.putExtra(ExtraSeekPosition, position);
            broadcast(intent);
        }
    }

    /** The track's title, or its address when it has none. */
    public String getNowPlayingText()
    {
        if(currentItem == null)
            return getString(R.string.no_track);
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if(playlist != null)
            playlist.playerState = state;
    }

    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if(playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
