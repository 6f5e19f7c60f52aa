/*
 * Checks the playlist manager's load, expand, save and cancel jobs, started either by the
 * Audio53640 screen or by intents sent straight to the manager. Before each test, freshProcess
 * drops the LocalBroadcastManager singleton and the manager's static current playlist, so
 * receivers and playlists from earlier tests cannot answer. listen turns each manager broadcast
 * into a short name with its status. markedRows reads which rows show the current-track marker, so
 * tests can compare the sequence of jobs and see where the playing track sits.
 */
package com.velsafen.tafsir.coran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the playlist manager, through the screen and through the manager's intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Prefixes of the manager's actions and extras; FILE is the playlist file the screen loads and
     * saves.
     */
    static final String ACTION = "com.velsafen.tafsir.coran.Audio53640.PlaylistManager.action.";
    static final String EXTRA = "com.velsafen.tafsir.coran.PlaylistManager.extra.";
    static final String FILE = "Audio53640_playlist.json";

    /** Forgets the receivers of screens opened by earlier tests, so they cannot answer this test's broadcasts. */
    @Before
    public void freshProcess()
    {
        // With the static instance cleared, the next getInstance call builds a new manager with no
        // receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio53640_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Records the manager's broadcasts as "NAME" or "NAME STATUS". */
    static List<String> listen(Context context)
    {
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for(String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction("com.velsafen.tafsir.coran.Audio53640.PlaylistManager.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps the text after the last dot of the action and adds the status if there is
                // one. For example, PLAYLIST_NOT_LOADED with status NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED NOT_FOUND".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
        return heard;
    }

    /** Which rows show the current-track marker. */
    private static List<Integer> markedRows(Audio53640 screen)
    {
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        List<Integer> marked = new ArrayList<>();
        for(int i = 0; i < list.getChildCount(); i++)
            if(list.getChildAt(i).findViewById(R.id.track_list_marker).getVisibility() == View.VISIBLE)
                marked.add(i);
        return marked;
    }

    @Test
    public void firstOpeningExpandsAndSavesThenLeavingSavesAndReopeningLoads()
    {
        Context app = AppHost.application();
        List<String> heard = listen(app);
        Audio53640 screen = AppHost.open();
        // With no saved file, the first opening reports NOT_FOUND, then expands the playlist for
        // the screen and saves it.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        Playlist expanded = Audio53640_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("Audio53640", Audio53640.class.getName()), Arrays.asList(expanded.folder, expanded.ownerClass));

        ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        AppHost.pump();
        assertEquals(Arrays.asList(2), markedRows(screen));
        // Deleting the file means the save heard on leaving must write it anew.
        app.deleteFile(FILE);
        heard.clear();
        // Leaving the screen saves the playlist with the track at row 2 marked.
        AppHost.controller.pause().stop();
        AppHost.pump();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), heard);

        screen = AppHost.open();
        // heard was not cleared after leaving, so the first SAVED is that one. Reopening then
        // loads the file and saves again, and the marker is back on row 2.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(Arrays.asList(2), markedRows(screen));
    }

    @Test
    public void refreshSpinnerRunsUntilExpandedOrError()
    {
        Audio53640 screen = AppHost.open();
        ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        AppHost.pump();
        // Listening starts only after the first opening, so only the refresh jobs are heard.
        List<String> heard = listen(screen);
        Toolbar toolbar = (Toolbar)screen.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        // The refresh item shows an action view while the job runs and loses it when the job ends.
        assertNotNull(refresh.getActionView());
        AppHost.pump();
        assertNull(refresh.getActionView());
        // The playing track keeps its place in the refreshed playlist: still marked, and the next follows at its end.
        assertEquals(Arrays.asList(2), markedRows(screen));
        // Ten seconds ends the playing track, and the track after row 2 follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppHost.pump();
        assertEquals("Live radio", AppHost.service(AudioService.class).getCurrentItem().title);

        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(refresh.getActionView());
        Audio53640_PlaylistManager.setCurrentPlaylist(null); // the pending playlist is lost
        AppHost.pump();
        assertNull(refresh.getActionView());
        // The first refresh expands and saves. The second finds no pending playlist and ends with
        // ERROR_EXPANDING, yet the spinner still goes away.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR ERROR_EXPANDING"), heard);
    }

    @Test
    public void cancelStopsAQueuedLoadOrExpand()
    {
        Context app = AppHost.application();
        List<String> heard = listen(app);
        // An empty playlist set as current must stay the current one after both cancelled jobs.
        Playlist current = new Playlist.Builder(app).build();
        Audio53640_PlaylistManager.setCurrentPlaylist(current);
        for(String action : new String[] {"LOAD", "EXPAND"})
        {
            // Holds the worker so that the cancel arrives while the job waits in its queue.
            Audio53640_PlaylistManager manager = AppHost.service(Audio53640_PlaylistManager.class);
            shadowOf((Looper)ReflectionHelpers.getField(manager, "mServiceLooper")).pause();
            app.startService(new Intent(ACTION + action, null, app, Audio53640_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE));
            // CANCEL is started while the queued job still waits behind the paused worker.
            app.startService(new Intent(ACTION + "CANCEL", null, app, Audio53640_PlaylistManager.class));
            AppHost.pump();
        }
        // The manager's expand branch goes on after a cancel and also reports ERROR_EXPANDING.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard.subList(0, 2));
        assertFalse(heard.contains("PLAYLIST_EXPANDED"));
        assertSame(current, Audio53640_PlaylistManager.getCurrentPlaylist());
        // Neither job leaves the manager marked as loading or saving.
        assertFalse(Audio53640_PlaylistManager.isLoading(AppHost.application()) || Audio53640_PlaylistManager.isSaving(AppHost.application()));
    }

    @Test
    public void longPressOpensTheTrackMenuWhoseItemsReachTheScreen()
    {
        Audio53640 screen = AppHost.open();
        View row = ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(1);
        // A long press on row 1 returns true and opens a dialog titled with that row's track.
        assertTrue(row.performLongClick());
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Second bundled track", String.valueOf(menu.getTitle()));
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        int share = 0;
        // Looks up the share entry by its title rather than by a fixed position.
        while(!screen.getString(R.string.audio_context_menu_share).equals(String.valueOf(((MenuItem)items.getItem(share)).getTitle())))
            share++;
        menu.clickOnItem(share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        // Choosing share starts a send activity whose text names the pressed row's track.
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Second bundled track"));
    }
}
