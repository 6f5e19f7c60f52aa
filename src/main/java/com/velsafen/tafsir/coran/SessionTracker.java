package com.velsafen.tafsir.coran;

import android.util.Log;

/**
 * Stand-in for the analytics service, which this build does not include: it only logs the events.
 */
final class SessionTracker
{
    private static final String TAG = "SessionTracker";

    private SessionTracker()
    {
    }

    static void trackContentView()
    {
        Log.d(TAG, "content view");
    }

    static void trackRestart()
    {
        Log.d(TAG, "restart");
    }
}
