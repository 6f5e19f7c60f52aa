/*
 * Exercises the audio playback service through the Audio53640 screen under Robolectric. Tests tap
 * rows of the track list and click controls and menu items, then check the service state and the
 * screen's title, time and seek bar views. ShadowMediaPlayer plays each source, reports ten
 * seconds for each, and every source handed to a player is recorded in sources. Time moves only
 * when the main looper is idled, so tests idle it to advance playback, reach scheduled errors or
 * end a track. Each tap or click pumps the host so the service's answer reaches the screen before
 * any check.
 */
package com.velsafen.tafsir.coran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * URL the tests expect behind the third row, titled Remote track; it also appears in the
     * shared text.
     */
    private static final String REMOTE = "http://audio.example.com/lectures/remote_track.mp3";
    private static final String EXTRA = "com.velsafen.tafsir.coran.extra.";

    private Audio53640 screen;
    private AudioService service;
    /**
     * Every source given to a player, in order; a count that does not grow shows a resume rather
     * than a reload.
     */
    private final List<DataSource> sources = new ArrayList<>();

    @Before
    public void open()
    {
        screen = AppHost.open();
        service = AppHost.service(AudioService.class);
        // As the host's provider (ten seconds, ready at once), noting each source given to a player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // A 10000 ms duration and no preparation delay, so playing starts within the same
            // pump.
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow()
    {
        tap(0);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("First bundled track", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(10000, seekBar().getMax());
        // After 3.5 seconds of main-looper time the current time shows 0:03, and the seek bar,
        // counting milliseconds, gives 3 once divided by 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500)); // the screen polls each second
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3, seekBar().getProgress() / 1000);

        tap(2);
        // The last source handed to a player is the remote URL, so the second tap switched tracks.
        assertEquals(DataSource.toDataSource(REMOTE), sources.get(sources.size() - 1));
        assertEquals("Remote track", text(R.id.track_title));
    }

    @Test
    public void playPauseStopPreviousAndNextActThroughTheService()
    {
        tap(1);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(1, sources.size()); // resumed, not loaded again
        click(R.id.next);
        assertEquals("Remote track", service.getCurrentItem().title);
        click(R.id.prev);
        // Next and then previous returns to index 1, and playing goes on.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.pump();
        assertEquals(AudioService.State.Stopped, service.getState());
        // A stopped service reports position -1, and the play button shows again.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void dragSeeksAndTheModeButtonsReachTheServicesPlaylist()
    {
        tap(0);
        // Calls the listener directly as a user drag to 5000 ms; the service seeks there and the
        // screen shows 0:05.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 5000, true);
        AppHost.pump();
        assertEquals(5000, service.getCurrentPosition());
        assertEquals("0:05", text(R.id.time_current));

        // Each indicator click changes one mode, shuffle to SHUFFLE and repeat to ONE_TRACK; the
        // menu items then set ALL_TRACKS and SEQUENTIAL directly.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void shareSendsWhatPlays()
    {
        tap(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        // The shared text joins the title and the source URL.
        assertEquals("Listening to Remote track " + REMOTE, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSourceThatCannotPlayShowsTheErrorOnTheTitleLine()
    {
        // Setting the remote URL as a source now throws, so playing fails before it starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        tap(2);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Remote track", text(R.id.track_title));
        assertTrue(shown(R.id.play));

        // A decoder error while playing (MediaPlayer's onError) ends the same way.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // An error with what 1 and extra 0 fires at 1000 ms of playback, and idling two seconds
        // reaches it.
        failing.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        tap(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Live radio", text(R.id.track_title));
    }

    @Test
    public void playForAPlaylistTheServiceDoesNotHoldLoadsItThenPlays()
    {
        String id = service.getPlaylist().id;
        service.setPlaylist(null); // as in a new process, where the cache's autoplay intent arrives
        Intent load = Audio53640_PlaylistManager.createLoadIntent(screen, "Audio53640_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, screen, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(screen, 1, load, 0));
        // The intent asks for track 1 of the saved playlist by id and carries a PendingIntent that
        // loads the playlist file. onStartCommand is called directly so nothing else runs first.
        service.onStartCommand(play, 0, 1);
        // Lacking the playlist, the service has sent the load intent instead of playing.
        assertEquals(load.getAction(), shadowOf(AppHost.application()).peekNextStartedService().getAction());
        Playlist other = new Playlist.Builder(screen).build();
        AudioService.onPlaylistExpanded(other); // not the awaited one
        shadowOf(Looper.getMainLooper()).idle();
        // A playlist with another id does not satisfy the wait, so the service still holds none.
        assertNull(service.getPlaylist());

        AppHost.pump(); // the manager loads the file and hands the playlist over from its thread
        assertEquals(id, service.getPlaylist().id);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Second bundled track", service.getCurrentItem().title);
    }

    @Test
    public void pausingWhilePreparingKeepsTheTrackUnstartedAndThePlaylistFollowsTheState()
    {
        // 500 ms of preparation keeps the player in Preparing after the tap.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 500));
        List<String> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.velsafen.tafsir.coran.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }, filter);
        tap(0);
        assertEquals(AudioService.State.Preparing, service.getPlaylist().playerState);
        assertEquals("First bundled track", text(R.id.track_title));
        assertTrue(shown(R.id.pause)); // a second tap pauses
        // While the player is preparing there is no duration, so the service reports -1.
        assertEquals(-1, service.getDuration());
        click(R.id.pause);
        // One second covers the 500 ms of preparation. The player is then prepared, but because it
        // was paused while preparing it stays at position 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(service.isPrepared());
        assertEquals(AudioService.State.Paused, service.getPlaylist().playerState);
        assertEquals(0, service.getCurrentPosition());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getPlaylist().playerState);
        // Receivers see each state exactly once and in order, by the name the state broadcast
        // carries.
        assertEquals(Arrays.asList("Preparing", "Paused", "Playing"), states);
    }

    @Test
    public void atATracksEndThePlaylistsModesChooseWhatFollows()
    {
        tap(0);
        finishTrack();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        tap(3);
        // With ALL_TRACKS set, the end of index 3 wraps round to index 0.
        finishTrack();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        service.getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // In shuffle mode the order list decides what follows, so index 3 comes after index 0.
        service.getPlaylist().shuffleOrder = new ArrayList<>(Arrays.asList(0, 3, 1, 2));
        finishTrack();
        assertEquals(3, service.getPlaylist().getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        tap(2); // last in the shuffle order
        // With repeat off, the end of the last track in the order stops playback and clears the
        // current item.
        finishTrack();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertNull(service.getCurrentItem());
        assertEquals("No track", service.getNowPlayingText());
        assertTrue(shown(R.id.play));
    }

    private void finishTrack()
    {
        // Ten seconds is the whole length every source reports, so one call ends the current
        // track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppHost.pump();
    }

    private void tap(int row)
    {
        ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        // Pumping lets the screen's request reach the service and its answer come back before the
        // test checks any view.
        AppHost.pump();
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        AppHost.pump();
    }

    private SeekBar seekBar()
    {
        return (SeekBar)screen.findViewById(R.id.seekbar);
    }

    private String text(int id)
    {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
