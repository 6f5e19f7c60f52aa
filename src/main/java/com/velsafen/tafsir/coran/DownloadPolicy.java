package com.velsafen.tafsir.coran;

import android.preference.PreferenceManager;

/**
 * Whether queued tracks may be downloaded again without the user asking, as the
 * "audio_auto_download" preference says; off unless set.
 */
public final class DownloadPolicy
{
    private static final String PREFERENCE_AUTO_DOWNLOAD = "audio_auto_download";

    private DownloadPolicy()
    {
    }

    public static boolean isAutoDownloadAllowed()
    {
        return PreferenceManager.getDefaultSharedPreferences(NetworkUtils.getApplicationContext()).getBoolean(PREFERENCE_AUTO_DOWNLOAD, false);
    }
}
