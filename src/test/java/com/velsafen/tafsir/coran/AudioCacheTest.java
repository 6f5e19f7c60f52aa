/*
 * Drives the audio cache service and its downloader through intents under Robolectric, against a
 * loopback HTTP server that serves an audio body and an HTML body, and checks the broadcasts,
 * cache entries and files that result. setUp gives the host a connected network and inline
 * background tasks, empties the static cache registry, opens the screen and records every listed
 * local broadcast into heard. Each step goes through run, which clears heard before it starts an
 * intent and pumps the host, so each assertion sees only what that step caused. acceptHeaders
 * records the Accept header of every request the server answers, which shows how many downloads
 * really reached the network.
 */
package com.velsafen.tafsir.coran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Prefix shared by every action and extra name the cache, downloader and updater use; the
     * tests join it to short names.
     */
    private static final String X = "com.velsafen.tafsir.coran.";
    /**
     * Body served for the audio path: 3000 bytes, each set to 7 in setUp, so a cached file can be
     * compared with it byte for byte.
     */
    private static final byte[] AUDIO = new byte[3000];

    private final Application app = AppHost.application();
    /**
     * The HTTP server's handler thread writes this list and the test thread reads it, so it is a
     * copy-on-write list.
     */
    private final List<String> acceptHeaders = new CopyOnWriteArrayList<>();
    /**
     * Broadcasts caught by recorder since the last run call, in arrival order; heard(String)
     * filters them by sender.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            heard.add(intent);
        }
    };
    private HttpServer server;
    private Audio53640 screen;
    private AudioCacheService cache;
    private String audioUrl;
    private String pageUrl;

    @Before
    public void setUp() throws Exception
    {
        // The host's part: a connected network, and file deletes that run when asked.
        ConnectivityManager connectivity = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets a connected Wi-Fi network as the active one, so code that checks connectivity
        // before a download finds one.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // AsyncTask work runs at once on the thread that executes it, so pumping the host also
        // finishes background jobs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Arrays.fill(AUDIO, (byte)7);
        // Port 0 lets the system pick a free port, and the base URL reads the real port back once
        // the server is bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/lecture.mp3", "audio/mpeg", AUDIO);
        // An .mp3 path that answers with an HTML content type, so any refusal can only come from
        // the type, not from the name.
        serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        server.start();
        String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        audioUrl = base + "/lecture.mp3";
        pageUrl = base + "/page.mp3";
        // The registry is static: drop what an earlier test left, as a new process would.
        AudioCacheService.registerMap("audio_cache.dat", null);
        screen = AppHost.open();
        cache = AppHost.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // These are the downloader and cache actions the tests look for. The saver's own SAVED is
        // not among them; only the receiver in the save and load test hears it.
        for(String action : new String[] {"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.LOADED", "AudioCache.broadcast.ERROR", "AudioCacheLoader.broadcast.LOADED",
                "AudioCacheUpdater.broadcast.SAVED"})
            filter.addAction(X + action);
        // An IntentFilter matches only intents whose categories are all in the filter, so
        // broadcasts sent with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown()
    {
        // Stops at once, without waiting for open exchanges, so the next test binds a fresh
        // server.
        server.stop(0);
    }

    @Test
    public void downloadFetchesWithProgressCachesAndAutoplaysThenAnswersAlreadyInCache() throws Exception
    {
        Intent download = cacheIntent("DOWNLOAD", audioUrl);
        download.putExtra(X + "extra.AUTOPLAY", true);
        download.putExtra(X + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), 0));
        // The autoplay PendingIntent sends an ordinary broadcast, not a local one, so it shows in
        // the shadow application's broadcast list rather than in heard.
        run(download);

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), heard("FileDownloader"));
        // The second broadcast heard is the progress one, and its total is the 3000-byte length
        // the handler sends.
        assertEquals(AUDIO.length, heard.get(1).getLongExtra(X + "extra.TOTAL_BYTES", 0));
        // Exactly one request went out, and it asked only for audio.
        assertEquals(Arrays.asList("audio/*"), acceptHeaders);
        assertTrue(cache.isCached(audioUrl));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getCachedPath(audioUrl)).toPath()));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second download of the same URL is answered from the cache. The request count stays at
        // one and the service leaves the foreground.
        run(cacheIntent("DOWNLOAD", audioUrl));
        assertEquals("ALREADY_IN_CACHE", heard("AudioCache").get(0));
        assertEquals(1, acceptHeaders.size());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void reconnectingDropsTheFlagOfATrackWhoseFileIsGone() throws Exception
    {
        // Track sources come from the screen's resources. Indexes 1 and 2 are both flagged, but
        // only index 1 gets a path whose file exists.
        String[] files = screen.getResources().getStringArray(R.array.Audio53640_track_files);
        cache.setItemFlag(files[2], true);
        cache.setItemFlag(files[1], true);
        cache.currentMap.setPath(files[1], cache.getFilePath("kept.ogg"));
        // The folder is made first, because createNewFile throws when the parent directory is
        // missing.
        new File(cache.getFilePath("kept.ogg")).getParentFile().mkdirs();
        new File(cache.getFilePath("kept.ogg")).createNewFile();

        // After the screen stops and starts again, index 2 keeps its entry but loses its
        // downloaded flag, while index 1 keeps its flag.
        AppHost.controller.stop();
        AppHost.controller.start();
        AppHost.pump();
        assertTrue(cache.hasItem(files[2]));
        assertFalse(cache.getItem(files[2]).downloaded);
        assertTrue(cache.getItem(files[1]).downloaded);
    }

    @Test
    public void refusedMimeTypeIsAnErrorAndLeavesNoFile()
    {
        run(cacheIntent("DOWNLOAD", pageUrl));

        // The downloader starts, then reports an error whose message names the refused type. The
        // item ends in ERROR and nothing is written at its cached path.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), heard("FileDownloader"));
        assertTrue(heard.get(1).getStringExtra(X + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.ItemStatus.ERROR, cache.getItem(pageUrl).state);
        assertFalse(new File(cache.getCachedPath(pageUrl)).exists());
    }

    @Test
    public void cancelStopsAQueuedDownload()
    {
        // The downloader's worker is held, as by an earlier download, so this one stays queued.
        FileDownloader downloader = AppHost.service(FileDownloader.class);
        shadowOf((Looper)ReflectionHelpers.getField(downloader, "mServiceLooper")).pause();
        cache.download(audioUrl, false, false, null);
        // As the screen's cancel item sends it while the item is QUEUED.
        Intent cancel = new Intent(X + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra(X + "extra.FROM_URI", audioUrl);
        cancel.putExtra(X + "extra.AUDIO_CACHE_FILENAME", cache.currentFilename);
        run(cancel);

        // Only CANCELLED is heard, never DOWNLOADING, and the empty acceptHeaders shows that no
        // request reached the server.
        assertEquals(Arrays.asList("CANCELLED"), heard("FileDownloader"));
        assertEquals(CacheItem.ItemStatus.CANCELLED, cache.getItem(audioUrl).state);
        assertTrue(acceptHeaders.isEmpty());
    }

    @Test
    public void deleteRemovesTheCachedFile()
    {
        run(cacheIntent("DOWNLOAD", audioUrl));
        String path = cache.getCachedPath(audioUrl);
        // The active network is removed before the delete, so the delete cannot depend on a
        // connection.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        run(cacheIntent("DELETE", audioUrl));

        assertEquals(Arrays.asList("DELETED"), heard("AudioCache"));
        // The DELETED broadcast carries the path the file had before it was removed.
        assertEquals(path, heard.get(0).getStringExtra(X + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(audioUrl));
    }

    @Test
    public void savedCacheLoadsBackAndAMissingFileIsAnError() throws Exception
    {
        // The download ends while the saver writes: the cache hears of it after the saver's
        // snapshot, before the saver's SAVED (the cache service opened again hears that last).
        IntentFilter saved = new IntentFilter(X + "AudioCacheSaver.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // This receiver changes the status between the saver's snapshot and the cache
                // hearing SAVED, so the map holds a change the first file lacks.
                cache.setItemStatus(audioUrl, CacheItem.ItemStatus.DOWNLOADED);
            }
        }, saved);
        screen = AppHost.open();
        cache = AppHost.service(AudioCacheService.class);
        // An entry flagged as downloaded, with progress 1234, checks that both values survive a
        // save and a load.
        cache.setItemFlag(audioUrl, true);
        cache.setProgress(audioUrl, 1234);
        cache.saveCache("copy.dat");
        Thread.sleep(5);
        run(null);
        assertEquals(Arrays.asList("SAVED"), heard("AudioCache"));
        // Even with ONLY_IF_CHANGED set, the second save still happens, because the DOWNLOADED
        // status set after the first snapshot counts as a change.
        run(fileIntent("SAVE_CACHE", "copy.dat").putExtra(X + "extra.ONLY_IF_CHANGED", true));
        assertEquals(Arrays.asList("SAVED"), heard("AudioCache"));

        AudioCacheService.registerMap("copy.dat", null); // only the file is left, as in a new process
        run(fileIntent("LOAD_CACHE", "copy.dat"));
        assertEquals(Arrays.asList("LOADED"), heard("AudioCacheLoader"));
        // The loaded entry has the late DOWNLOADED status, so it comes from the second save.
        CacheItem item = AudioCacheService.findMap("copy.dat").getItem(audioUrl);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, item.state);
        assertEquals(1234, item.progress);

        // A file that was never saved makes the cache report ERROR instead of LOADED.
        run(fileIntent("LOAD_CACHE", "missing.dat"));
        assertEquals(Arrays.asList("ERROR"), heard("AudioCache"));
    }

    @Test
    public void screensOwnCacheFileIsMergedIntoTheSharedOneAndDeleted()
    {
        // A map saved under the screen's own file name, as an earlier version did.
        cache.setItemStatus(audioUrl, CacheItem.ItemStatus.QUEUED);
        // Writes the current map under the screen's own file name, with a QUEUED entry to follow
        // through the merge.
        run(fileIntent("SAVE_CACHE", "Audio53640_cache.dat"));
        File screenFile = app.getFileStreamPath("Audio53640_cache.dat");
        assertTrue(screenFile.exists());

        // The screen opens again in an app that has not yet looked for that file.
        app.getSharedPreferences("AudioCacheService", 0).edit().clear().commit();
        screen = AppHost.open();
        cache = AppHost.service(AudioCacheService.class);
        // On reopening, the service uses the shared file and holds the merged QUEUED entry. It has
        // also deleted the screen's file and noted it as not found.
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertEquals(CacheItem.ItemStatus.QUEUED, cache.getItem(audioUrl).state);
        assertFalse(screenFile.exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio53640_cache.dat"));
    }

    @Test
    public void downloadFinishedAfterTheCacheFileChangedIsRecordedInItsOwnFile() throws Exception
    {
        // The download is queued under the first cache file, and the switch to other_cache.dat
        // happens before the host runs anything.
        cache.download(audioUrl, false, false, null);
        cache.openCache("other_cache.dat", false);
        run(null);

        // heard("") keeps every recorded action, and all of them begin with the prefix, so an
        // index into that list is also an index into heard.
        Intent saved = heard.get(heard("").indexOf("AudioCacheUpdater.broadcast.SAVED"));
        assertEquals(audioUrl, saved.getStringExtra(X + "extra.KEY"));
        String path = saved.getStringExtra(X + "extra.PATH");
        // Reads the first file straight from disk. The finished download is recorded there with
        // the path the updater broadcast, while the map now open has no entry for it.
        AudioCacheMap recorded = AudioCacheMap.load(app, "audio_cache.dat");
        assertTrue(recorded.isCached(audioUrl));
        assertEquals(path, recorded.getPath(audioUrl));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertFalse(cache.hasItem(audioUrl));
    }

    /** Starts the intent, if any, and lets the host hand on everything, hearing only what follows. */
    private void run(Intent intent)
    {
        // Cleared before the intent starts, so broadcasts from setUp or earlier steps never reach
        // the next assertion.
        heard.clear();
        if(intent != null)
            app.startService(intent);
        AppHost.pump();
    }

    private Intent cacheIntent(String action, String url)
    {
        Intent intent = new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(X + "extra.FROM_URI", url);
        return intent;
    }

    private Intent fileIntent(String action, String filename)
    {
        Intent intent = new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(X + "extra.FILENAME", filename);
        return intent;
    }

    /** The actions heard, without the prefix given; others are left out. */
    private List<String> heard(String sender)
    {
        // An empty sender keeps the whole name after the package prefix. For sender AudioCache the
        // prefix ends in AudioCache.broadcast., so AudioCache.broadcast.SAVED becomes SAVED, while
        // AudioCacheLoader.broadcast.LOADED does not match and is left out.
        String prefix = X + sender + (sender.isEmpty() ? "" : ".broadcast.");
        List<String> names = new ArrayList<>();
        for(Intent intent : heard)
            if(intent.getAction().startsWith(prefix))
                names.add(intent.getAction().substring(prefix.length()));
        return names;
    }

    private void serve(String path, String type, byte[] body)
    {
        server.createContext(path, exchange -> {
            // Records the Accept header of each request, null when there is none, then answers 200
            // with the full body length and the given Content-Type.
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }
}
