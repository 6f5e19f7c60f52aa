package com.velsafen.tafsir.coran;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the audio cache, whose callers have no context at hand.
 */
public final class NetworkUtils
{
    private NetworkUtils()
    {
    }

    public static boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The running application. No public static call returns it, and the cache's static entry
     * points are reached before any of its own services could store one, so it is asked of
     * ActivityThread, which holds it for the whole process.
     */
    static Context getApplicationContext()
    {
        try
        {
            return (Context)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        }
        catch(Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
