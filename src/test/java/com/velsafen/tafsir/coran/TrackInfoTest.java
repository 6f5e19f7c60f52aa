/*
 * Drives the "Track info" context menu item for a bundled track, a remote file and a live stream,
 * with AsyncTasks held back so the test decides when the info task runs. Tag values come from
 * ShadowMediaMetadataRetriever, keyed by an asset's offset for bundled tracks and by URI for
 * remote ones. Live streams point at a loopback HTTP server or at a closed port. trackInfo selects
 * the item, runs the held tasks and idles the main looper, then returns the dialog that replaced
 * the spinner.
 */
package com.velsafen.tafsir.coran;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** "Track info" from a track's context menu, through the screen, for each kind of track. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * The dialog joins its lines with the system separator, as the assertions built from NL show.
     */
    private static final String NL = System.getProperty("line.separator");

    /** Holds the info tasks until the test runs them, so a cancel can come first. */
    private final PausedExecutorService tasks = new PausedExecutorService();
    private Audio53640 screen;
    private HttpServer server;

    @Before
    public void setUp()
    {
        screen = AppHost.open();
        // Once routed to tasks, AsyncTasks run only when runAll is called.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    @After
    public void tearDown()
    {
        // Drops any task still held, and stops the server only in tests that started one.
        tasks.shutdownNow();
        if(server != null)
            server.stop(0);
    }

    @Test
    public void bundledTrackShowsItsTagsAndHidesTheMissingYear() throws Exception
    {
        // The retriever's shadow knows a descriptor by its offset in the package file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset;
        // The asset's start offset within the package file is the key the transform above turns
        // into the data source.
        try(AssetFileDescriptor fd = screen.getAssets().openFd("Audio53640/track_1.ogg"))
        {
            offset = fd.getStartOffset();
        }
        DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Opening");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Lectures");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "The reader");

        // No year tag was added, so the year rows are GONE, and a bundled track shows no stream
        // status rows.
        Dialog dialog = trackInfo(0);
        assertEquals("Opening", text(dialog, R.id.title_text));
        assertEquals("Lectures", text(dialog, R.id.album_text));
        assertEquals("The reader", text(dialog, R.id.artist_text));
        assertHidden(dialog, R.id.year_heading, R.id.year_line, R.id.year_text);
        assertHidden(dialog, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void remoteFileIsReadFromItsAddressAndKeepsItsOwnTitleWhenUntagged()
    {
        AudioItem item = playlist().getItem(2);
        // A remote file's metadata is looked up by its URI string.
        ShadowMediaMetadataRetriever.addMetadata(item.uri, METADATA_KEY_YEAR, "1999");

        Dialog dialog = trackInfo(2);
        // Without a title tag the dialog falls back to the playlist title; with no artist or album
        // tags those rows are GONE.
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertHidden(dialog, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
        assertHidden(dialog, R.id.album_heading, R.id.album_line, R.id.album_text);
    }

    @Test
    public void liveStreamShowsTheServerStatusPage() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            // The fields map as the assertion below shows: 12 and 9 fill the current-listeners
            // line, 1 gives the online status, 40 is the peak, 500 the maximum and 128 the
            // bitrate. The rest is the song title, kept whole despite its comma.
            byte[] page = "<html><body>12,1,40,500,9,128,Reader - Chapter one, part 2</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        AudioItem item = playlist().getItem(3);
        // The URI ends in "/" and the server answers only /7.html, so the request goes to that
        // page under the stream address.
        item.uri = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";

        Dialog dialog = trackInfo(3);
        // The song title follows the playlist title after two line separators.
        assertEquals(item.title + NL + NL + "Reader - Chapter one, part 2", text(dialog, R.id.title_text));
        assertEquals(screen.getString(R.string.metadata_status_online) + NL
                + screen.getString(R.string.metadata_current_listeners, 12, 9) + NL
                + screen.getString(R.string.metadata_peak_listeners, 40) + NL
                + screen.getString(R.string.metadata_max_listeners, 500) + NL
                + screen.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void streamServerNotAnsweringShowsNoStatus() throws Exception
    {
        int port;
        // Binding and closing the socket leaves a free port with no listener, so a connection to
        // it is refused.
        try(ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = socket.getLocalPort();
        }
        AudioItem item = playlist().getItem(3);
        item.uri = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/";

        Dialog dialog = trackInfo(3);
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertHidden(dialog, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);

        // That server is not asked again: the dialog comes back at once.
        dialog.dismiss();
        // A second selection of the same stream runs no task and shows a dialog at once.
        select(3);
        assertNull(screen.trackInfoTask);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancellingTheSpinnerCancelsTheTask()
    {
        // Without runAll the task stays pending, so the spinner is still the latest dialog.
        select(0);
        TrackInfoTask task = screen.trackInfoTask;
        assertNotNull(task);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog);

        // The spinner is cancelled before the task runs; afterwards no info dialog replaces it.
        spinner.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertSame(spinner, ShadowDialog.getLatestDialog());
    }

    @Test
    public void recreatedScreenKeepsTheDialogAndItsText()
    {
        AudioItem item = playlist().getItem(2);
        ShadowMediaMetadataRetriever.addMetadata(item.uri, METADATA_KEY_ARTIST, "The reader");
        Dialog before = trackInfo(2);

        // After recreation a different dialog instance shows the same text, so the result outlives
        // the old screen.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog after = ShadowDialog.getLatestDialog();
        assertNotSame(before, after);
        assertTrue(after.isShowing());
        assertEquals(item.title, text(after, R.id.title_text));
        assertEquals("The reader", text(after, R.id.artist_text));
    }

    /** Picks "Track info" (group 6, item id = track index) from the track's context menu. */
    private void select(int track)
    {
        RoboMenuItem menuItem = new RoboMenuItem(track);
        // Group 6 is the "Track info" action, and the item id is the track index.
        menuItem.setGroupId(6);
        screen.onContextItemSelected(menuItem);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Selects the item, lets its task finish and returns the info dialog that replaced the spinner. */
    private Dialog trackInfo(int track)
    {
        select(track);
        // runAll runs the background work, then idling the main looper delivers the result that
        // swaps the spinner for the dialog.
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private Playlist playlist()
    {
        try
        {
            // The screen's playlist field is read by reflection; a failure becomes an
            // AssertionError so the test fails instead of erroring.
            Field field = Audio53640.class.getDeclaredField("playlist");
            field.setAccessible(true);
            return (Playlist) field.get(screen);
        }
        catch(ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void assertHidden(Dialog dialog, int... ids)
    {
        for(int id : ids)
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
    }
}
