package com.velsafen.tafsir.coran;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's layout, makes the layout's Toolbar the action bar,
 * offers Up navigation to the parent screen, and tells the subclass the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names, relative to the package, of the app's screens in navigation order. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the subclass's layout; called at the start of onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if(isToolbarEnabled())
        {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if(toolbar != null)
                setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null && isParentReachable())
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The subclass's onCreate has built its views by now, so it can colour them. -1 as foreground
     * means the toolbar theme's own text colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if(isToolbarEnabled())
            onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
        // The ad stand-in loads nothing, yet the screen still gets its turn once it shows.
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                onDelayedAdLoad();
            }
        });
    }

    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
    }

    protected void setToolbarTitle(int titleRes)
    {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setTitle(titleRes);
        else
            setTitle(titleRes);
    }

    /** Ends the subclass's menu creation; this app adds no items of its own to any screen's menu. */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addCommonItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /** Stand-in for the ad service: this build shows no ads, so there is nothing to load. */
    public void onDelayedAdLoad()
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home && isParentReachable())
        {
            Class<?> parent = NavigationHelper.getParentClass(this);
            if(parent != null)
            {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The parent of a screen is the one before it in getParentClassNamesArray; the first screen
     * has none.
     */
    public static class NavigationHelper
    {
        public boolean isParentReachable(Activity activity, String style)
        {
            return getParentClass(activity) != null;
        }

        static Class<?> getParentClass(Activity activity)
        {
            if(!(activity instanceof AndromoActivity))
                return null;
            String[] names = ((AndromoActivity)activity).getParentClassNamesArray();
            String prefix = activity.getPackageName() + ".";
            for(int i = 1; i < names.length; i++)
            {
                if(activity.getClass().getName().equals(prefix + names[i]))
                {
                    try
                    {
                        return Class.forName(prefix + names[i - 1]);
                    }
                    catch(ClassNotFoundException ex)
                    {
                        return null;
                    }
                }
            }
            return null;
        }
    }
}
