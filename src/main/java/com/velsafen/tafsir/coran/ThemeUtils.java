/*
 * Resolves attributes of a context's theme to resource ids or colours, and wraps a context in
 * another theme; every method is static.
 */
package com.velsafen.tafsir.coran;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from the current theme's attributes. */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The resource an attribute points at, or 0 when the theme does not set it. */
    static int getResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs true, attribute references are followed, so resourceId names the final
        // resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeRes)
    {
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getColor(Context context, int attr)
    {
        // A missing attribute gives 0, which as an ARGB colour is fully transparent black.
        return getColor(context, attr, 0);
    }

    static int getTextColorPrimary(Context context)
    {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    static int getTextColorSecondary(Context context, int defaultColor)
    {
        return getColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getColor(Context context, int attr, int defaultColor)
    {
        // A one-element TypedArray, so index 0 below is this attribute.
        android.content.res.TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        try
        {
            return array.getColor(0, defaultColor);
        }
        finally
        {
            // Recycled in finally, so the array is returned even when getColor throws.
            array.recycle();
        }
    }
}
