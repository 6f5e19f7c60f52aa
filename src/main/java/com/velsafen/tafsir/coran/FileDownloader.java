package com.velsafen.tafsir.coran;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one address per intent, one at a time, into the path given, and reports each step as
 * a local broadcast carrying the request's address, path, cache filename and autoplay extras.
 */
public class FileDownloader extends IntentService
{
    private static final String ActionCancel = "com.velsafen.tafsir.coran.FileDownloader.action.CANCEL";
    private static final String BroadcastPrefix = "com.velsafen.tafsir.coran.FileDownloader.broadcast.";

    private static final String ExtraFromUri = "com.velsafen.tafsir.coran.extra.FROM_URI";
    private static final String ExtraToPath = "com.velsafen.tafsir.coran.extra.TO_PATH";
    private static final String ExtraAcceptHeader = "com.velsafen.tafsir.coran.extra.ACCEPT_HEADER";
    private static final String ExtraUnacceptableMimeTypes = "com.velsafen.tafsir.coran.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String ExtraCacheFilename = "com.velsafen.tafsir.coran.extra.AUDIO_CACHE_FILENAME";
    private static final String ExtraAutoplay = "com.velsafen.tafsir.coran.extra.AUTOPLAY";
    private static final String ExtraAutoplayIntent = "com.velsafen.tafsir.coran.extra.AUTOPLAY_INTENT";
    private static final String ExtraProgressBytes = "com.velsafen.tafsir.coran.extra.PROGRESS_BYTES";
    private static final String ExtraTotalBytes = "com.velsafen.tafsir.coran.extra.TOTAL_BYTES";
    private static final String ExtraErrorMessage = "com.velsafen.tafsir.coran.extra.ERROR_MESSAGE";

    // Progress is broadcast at most this often, besides the first chunk, so that a fast download
    // does not flood the service with notification updates.
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    /**
     * Addresses waiting in the queue, the one being fetched, and those cancelled: onStartCommand
     * changes them on the main thread while onHandleIntent reads them on the worker thread.
     */
    private final Set<String> queuedUrls = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelledUrls = Collections.synchronizedSet(new HashSet<String>());
    private volatile String runningUrl;
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as the intent arrives, so a cancel reaches a download already
     * running. Only a queued or running address can be cancelled; the cancel intent is still
     * queued and ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String url = intent.getStringExtra(ExtraFromUri);
            if(ActionCancel.equals(intent.getAction()))
            {
                // Queued is asked first: onHandleIntent sets runningUrl before it unqueues.
                if(url != null && (queuedUrls.contains(url) || url.equals(runningUrl)))
                    cancelledUrls.add(url);
            } else
            if(url != null)
            {
                queuedUrls.add(url);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null || ActionCancel.equals(intent.getAction()))
            return;
        String url = intent.getStringExtra(ExtraFromUri);
        runningUrl = url;
        queuedUrls.remove(url);
        try
        {
            download(intent, url);
        }
        finally
        {
            // A cancel arriving after the download ended must not hit a later one.
            runningUrl = null;
            cancelledUrls.remove(url);
        }
    }

    private void download(Intent request, String url)
    {
        if(cancelledUrls.contains(url))
        {
            localBroadcastManager.sendBroadcast(result("CANCELLED", request));
            return;
        }
        localBroadcastManager.sendBroadcast(result("DOWNLOADING", request));
        File file = new File(request.getStringExtra(ExtraToPath));
        boolean complete = false;
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            connection = (HttpURLConnection)new URL(url).openConnection();
            String accept = request.getStringExtra(ExtraAcceptHeader);
            if(accept != null)
                connection.setRequestProperty("Accept", accept);
            // Parameters such as "; charset=" are not part of the type compared.
            String contentType = connection.getContentType();
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptableTypes = request.getStringArrayListExtra(ExtraUnacceptableMimeTypes);
            if(unacceptableTypes != null && unacceptableTypes.contains(mimeType))
            {
                Intent error = result("ERROR", request);
                error.putExtra(ExtraErrorMessage, getString(R.string.unacceptable_mime_type, mimeType));
                localBroadcastManager.sendBroadcast(error);
                return;
            }
            // -1 when the server sends no length.
            long totalBytes = connection.getContentLength();
            // A server error status throws here, so its page is never saved.
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long progressBytes = 0;
            long lastProgressTime = -1;
            int count;
            while((count = in.read(buffer)) != -1)
            {
                if(cancelledUrls.contains(url))
                {
                    localBroadcastManager.sendBroadcast(result("CANCELLED", request));
                    return;
                }
                out.write(buffer, 0, count);
                progressBytes += count;
                long now = SystemClock.elapsedRealtime();
                if(lastProgressTime < 0 || now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS)
                {
                    lastProgressTime = now;
                    Intent progress = result("PROGRESS", request);
                    progress.putExtra(ExtraProgressBytes, progressBytes);
                    progress.putExtra(ExtraTotalBytes, totalBytes);
                    localBroadcastManager.sendBroadcast(progress);
                }
            }
            out.close();
            out = null;
            complete = true;
            localBroadcastManager.sendBroadcast(result("DOWNLOADED", request));
        }
        catch(IOException e)
        {
            Intent error = result("ERROR", request);
            error.putExtra(ExtraErrorMessage, e.toString());
            localBroadcastManager.sendBroadcast(error);
        }
        finally
        {
            closeQuietly(in);
            closeQuietly(out);
            if(connection != null)
                connection.disconnect();
            // A cancelled or failed download leaves no partial file behind.
            if(!complete)
                file.delete();
        }
    }

    private static Intent result(String name, Intent request)
    {
        Intent intent = new Intent(BroadcastPrefix + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ExtraFromUri, request.getStringExtra(ExtraFromUri));
        intent.putExtra(ExtraToPath, request.getStringExtra(ExtraToPath));
        intent.putExtra(ExtraCacheFilename, request.getStringExtra(ExtraCacheFilename));
        intent.putExtra(ExtraAutoplay, request.getBooleanExtra(ExtraAutoplay, false));
        intent.putExtra(ExtraAutoplayIntent, (Parcelable)request.getParcelableExtra(ExtraAutoplayIntent));
        return intent;
    }

    private static void closeQuietly(Closeable closeable)
    {
        if(closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch(IOException e)
            {
                // nothing more can be done with a stream that fails to close
            }
        }
    }
}
