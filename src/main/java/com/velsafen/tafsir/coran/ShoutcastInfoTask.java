package com.velsafen.tafsir.coran;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its SHOUTcast server page 7.html, found next to the stream's
 * address. The page body is one line: CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE. A server that does not answer or a page that does not read
 * that way gives ShoutcastInfo.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo>
{
    public interface Listener
    {
        void onShoutcastInfoLoaded(ShoutcastInfo info);
    }

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** A silent server would otherwise keep the spinner up until the user cancels it. */
    private static final int TIMEOUT_MILLIS = 10000;

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris)
    {
        HttpURLConnection connection = null;
        try
        {
            // Resolved against the stream address: "http://host:8000/" gives "http://host:8000/7.html".
            connection = (HttpURLConnection) new URL(new URL(uris[0]), "7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast serves the audio itself instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            return parse(read(connection.getInputStream()));
        }
        catch(IOException | RuntimeException e)
        {
            e.printStackTrace();
            return ShoutcastInfo.empty();
        }
        finally
        {
            if(connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        listener.onShoutcastInfoLoaded(info);
    }

    /** Splits into seven fields at most, so commas inside the song title stay in it. */
    private static ShoutcastInfo parse(String page)
    {
        Matcher matcher = BODY.matcher(page);
        if(!matcher.find())
            return ShoutcastInfo.empty();
        String[] fields = matcher.group(1).split(",", 7);
        if(fields.length < 7)
            return ShoutcastInfo.empty();
        return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
    }

    private static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }
}
