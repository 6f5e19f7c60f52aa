package com.velsafen.tafsir.coran;

import android.content.Context;

final class ActivityNames
{
    private ActivityNames()
    {
    }

    /** The title of the screen at index in activity_000_classes; the app's name for any other index. */
    static String getTitle(Context context, int index)
    {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
