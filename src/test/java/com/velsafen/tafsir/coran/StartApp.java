/*
 * Runs the app under Robolectric and prints the screen's title, the text of each track row, which
 * of play or pause shows, the current and total time, and the playing title. rowTitles walks each
 * laid-out row of the RecyclerView depth first and joins its visible, non-empty TextViews;
 * ScreenTest reuses it.
 */
package com.velsafen.tafsir.coran;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start under Robolectric, its host here: `mvn -q test -Dtest=StartApp` opens the audio
 * screen as Android would launch it and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start()
    {
        Audio53640 screen = AppHost.open();
        System.out.println("Title:   " + ((Toolbar)screen.findViewById(R.id.toolbar)).getTitle());
        List<String> rows = rowTitles(screen);
        for(int i = 0; i < rows.size(); i++)
            System.out.println("Track " + (i + 1) + ": " + rows.get(i));
        // Reports "pause" whenever the play view is not VISIBLE, whether it is GONE or INVISIBLE.
        boolean playShown = screen.findViewById(R.id.play).getVisibility() == View.VISIBLE;
        System.out.println("Button:  " + (playShown ? "play" : "pause"));
        System.out.println("Time:    " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
        System.out.println("Playing: " + text(screen, R.id.track_title));
    }

    /** The text of each row of the track list, its text views joined by " | ". */
    static List<String> rowTitles(Audio53640 screen)
    {
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // getChildCount counts only the row views the RecyclerView has laid out, not every item in
        // its adapter.
        for(int i = 0; i < list.getChildCount(); i++)
        {
            StringBuilder row = new StringBuilder();
            collectText(list.getChildAt(i), row);
            rows.add(row.toString());
        }
        return rows;
    }

    private static void collectText(View view, StringBuilder out)
    {
        // Only visible, non-empty text views count, and " | " goes only between entries; a row
        // showing a title and a description yields "Title | Description".
        if(view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView)view).length() > 0)
            out.append(out.length() > 0 ? " | " : "").append(((TextView)view).getText());
        // Descends into every child of a group, so text views nested at any depth are collected in
        // layout order.
        if(view instanceof ViewGroup)
            for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                collectText(((ViewGroup)view).getChildAt(i), out);
    }

    private static String text(Audio53640 screen, int id)
    {
        // String.valueOf keeps this from failing when getText returns null.
        return String.valueOf(((TextView)screen.findViewById(id)).getText());
    }
}
