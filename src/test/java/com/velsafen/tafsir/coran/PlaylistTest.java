/*
 * Checks Playlist navigation under each repeat mode, its shuffle order, and the save and load
 * round trip through Audio53640_PlaylistManager. Each test builds the screen's four tracks from
 * resources with tracks(), then steps with next and previous, where a result of -1 means there is
 * no track to move to. The save and load test starts the manager with service intents and pumps
 * AppHost after them. It then compares, in order, the broadcasts that PlaylistManagerTest.listen
 * recorded in heard.
 */
package com.velsafen.tafsir.coran;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.velsafen.tafsir.coran.Playlist.AdvanceReason.AUTOMATIC;
import static com.velsafen.tafsir.coran.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /** The screen's four tracks, built as the fixed playlist is. */
    private Playlist tracks(Playlist.RepeatMode repeat)
    {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Audio53640/playlist_426619_437239_53640";
        Resources res = app.getResources();
        // The four arrays run in parallel (file, title, description and type per track), and the
        // tests below rely on there being four entries, indices 0 to 3.
        builder.setTracks(res.getStringArray(R.array.Audio53640_track_files), res.getStringArray(R.array.Audio53640_track_titles),
                res.getStringArray(R.array.Audio53640_track_descriptions), res.getStringArray(R.array.Audio53640_track_types));
        builder.repeatMode = repeat;
        return builder.build();
    }

    /**
     * Records every index returned, -1 included, so one list shows both the moves made and the
     * point where the playlist refused to go further.
     */
    private static List<Integer> walk(Playlist playlist, int steps, boolean forward)
    {
        List<Integer> seen = new ArrayList<>();
        for(int i = 0; i < steps; i++)
            seen.add(forward ? playlist.next(MANUAL) : playlist.previous());
        return seen;
    }

    @Test
    public void repeatOffStopsAtBothEndsAndAllTracksWraps()
    {
        Playlist playlist = tracks(Playlist.RepeatMode.OFF);
        // A fresh playlist sits before the first track, so the first next gives 0; the fifth call
        // passes the end under OFF and returns -1, and the current index stays at 3.
        assertEquals(Arrays.asList(0, 1, 2, 3, -1), walk(playlist, 5, true));
        assertEquals(3, playlist.getCurrentIndex());
        // Back from 3 gives 2, 1, 0 and then -1 at the start, leaving the index at 0.
        assertEquals(Arrays.asList(2, 1, 0, -1), walk(playlist, 4, false));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Arrays.asList evaluates its arguments left to right, so previous wraps 0 to 3 first and
        // next then wraps 3 to 0.
        assertEquals(Arrays.asList(3, 0), Arrays.asList(playlist.previous(), playlist.next(MANUAL)));
    }

    @Test
    public void oneTrackRepeatsOnlyOnAutomaticAdvance()
    {
        Playlist playlist = tracks(Playlist.RepeatMode.ONE_TRACK);
        playlist.setCurrentIndex(2);
        // Under ONE_TRACK only an automatic advance replays the current track; a manual one moves
        // on, and past the end it gives -1 as OFF does.
        assertEquals(2, playlist.next(AUTOMATIC));
        assertEquals(3, playlist.next(MANUAL));
        assertEquals(-1, playlist.next(MANUAL));
        // After the -1 the index is still 3, so previous lands on 2.
        assertEquals(2, playlist.previous());
    }

    @Test
    public void shuffleOrderStartsWithCurrentTrackAndIsFollowed()
    {
        Playlist playlist = tracks(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> order = playlist.shuffleOrder;
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(order));
        assertEquals(2, (int)order.get(0));
        // Walking forward follows the shuffle order from its second entry and ends with -1, since
        // repeat is OFF.
        assertEquals(Arrays.asList(order.get(1), order.get(2), order.get(3), -1), walk(playlist, 4, true));
        // The -1 left the index on order.get(3), so previous steps back to order.get(2), not to
        // the track numbered one lower.
        assertEquals((int)order.get(2), playlist.previous());

        // A playlist switched to SHUFFLE without an order (as after loading) draws one.
        Playlist loaded = tracks(Playlist.RepeatMode.OFF);
        loaded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With no current track, the first next lands on the first entry of the order it has just
        // drawn.
        int first = loaded.next(MANUAL);
        assertEquals((int)loaded.shuffleOrder.get(0), first);
    }

    /**
     * MAX_AGE_MILLISECS bounds how old the saved file may be; as the broadcasts below show, a file
     * older than this is reported STALE.
     */
    private Intent load(long maxAgeMillisecs)
    {
        return Audio53640_PlaylistManager.createLoadIntent(app, PlaylistManagerTest.FILE)
                .putExtra(PlaylistManagerTest.EXTRA + "MAX_AGE_MILLISECS", maxAgeMillisecs);
    }

    @Test
    public void savedFileLoadsBackWhileFreshButNotWhenStaleMissingOrUnreadable() throws Exception
    {
        new PlaylistManagerTest().freshProcess();
        List<String> heard = PlaylistManagerTest.listen(app);
        // This load runs before anything is saved, hence NOT_FOUND first in heard.
        app.startService(load(86400000L));
        AppHost.pump();

        Playlist saved = tracks(Playlist.RepeatMode.ALL_TRACKS);
        saved.setCurrentIndex(2);
        Audio53640_PlaylistManager.setCurrentPlaylist(saved);
        app.startService(new Intent(PlaylistManagerTest.ACTION + "SAVE", null, app, Audio53640_PlaylistManager.class)
                .putExtra(PlaylistManagerTest.EXTRA + "FILENAME", PlaylistManagerTest.FILE));
        // Save and load are started back to back and pumped once; heard shows PLAYLIST_SAVED
        // before PLAYLIST_LOADED.
        app.startService(load(86400000L));
        AppHost.pump();
        Playlist loaded = Audio53640_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is a new object that still counts as the same as the saved one.
        assertTrue(loaded != saved && loaded.isSameAs(saved));
        assertEquals(saved.items, loaded.items);
        // folder is the first segment of the builder path, and ownerClass is the application's
        // class name.
        assertEquals(Arrays.asList("Audio53640", Playlist.RepeatMode.ALL_TRACKS, 2, app.getClass().getName()),
                Arrays.asList(loaded.folder, loaded.repeatMode, loaded.getCurrentIndex(), loaded.ownerClass));

        // Sleeping 20 ms makes the file older than the 10 ms limit of the next load, which gives
        // STALE.
        Thread.sleep(20);
        app.startService(load(10L));
        AppHost.pump();
        try(OutputStream out = app.openFileOutput(PlaylistManagerTest.FILE, 0))
        {
            // Overwriting the file with text that is not a playlist makes the load with max age 0
            // report ERROR_LOADING rather than STALE.
            out.write("not a playlist".getBytes("UTF-8"));
        }
        app.startService(load(0L));
        AppHost.pump();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED ERROR_LOADING"), heard);
        assertFalse(Audio53640_PlaylistManager.isLoading(app));
    }
}
