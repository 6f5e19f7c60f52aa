/*
 * Opens the audio screen and checks that its track list shows the four playlist titles in order,
 * each row holding only its title text.
 */
package com.velsafen.tafsir.coran;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    @Test
    public void openingTheScreenListsThePlaylistsTracks()
    {
        Audio53640 screen = AppHost.open();

        assertEquals(Arrays.asList("First bundled track", "Second bundled track", "Remote track", "Live radio"),
                StartApp.rowTitles(screen));
    }
}
