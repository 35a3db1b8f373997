package com.allefen.jassmanak;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base class of the audio screens. It shows the layout the screen picks in setContentView(),
 * titles the action bar, and hands the retained instance on under the name the screens
 * override. The remaining hooks are the screen's answers to the base; their defaults are plain.
 */
public abstract class AndromoActivity extends Activity
{
    /**
     * Tells whether the activity's parent screen can be reached: the theme must give the
     * activity an action bar (whose up arrow leads there), and one of the activity's parent
     * class names must be an activity of this package other than itself.
     */
    public static class ParentReachability
    {
        public ParentReachability()
        {
        }

        /**
         * Any context that is not an AndromoActivity answers false, so a plain Activity never
         * reports a reachable parent.
         */
        public boolean isReachable(Context ctx, String themeName)
        {
            if (!(ctx instanceof AndromoActivity))
            {
                return false;
            }
            AndromoActivity activity = (AndromoActivity) ctx;

            TypedValue value = new TypedValue();
            // With resolveRefs true, a false return means the theme does not set windowActionBar
            // at all, and data 0 means it is set to false; either way there is no up arrow to
            // reach a parent by.
            if (!activity.getTheme().resolveAttribute(android.R.attr.windowActionBar, value, true) || value.data == 0)
            {
                return false;
            }

            String[] parents = activity.getParentClassNamesArray();
            // An override returning null counts the same as having no parents.
            if (parents == null)
            {
                return false;
            }
            PackageManager pm = activity.getPackageManager();
            for (String name : parents)
            {
                // Empty names and the activity's own class are skipped, so an activity never
                // counts as its own parent.
                if (name == null || name.length() == 0 || name.equals(activity.getClass().getName()))
                {
                    continue;
                }
                try
                {
                    // getActivityInfo throws NameNotFoundException for a name not declared as an
                    // activity of this package; the first declared name ends the search.
                    pm.getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // not an activity of this package: try the next name
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The screens look up their views right after super.onCreate.
        setContentView();

        // getActionBar is null when the theme gives no action bar, and then there is nothing to
        // hide.
        ActionBar actionBar = getActionBar();
        if (actionBar != null && !isToolbarEnabled())
        {
            actionBar.hide();
        }
    }

    /** Shows the screen's layout. */
    protected abstract void setContentView();

    public void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    /** Base menu handling; the base adds no items of its own (the screens pass false). */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // The framework hook forwards to the overridable one, so a screen keeps state by
        // overriding that; the default keeps nothing.
        return onRetainCustomNonConfigurationInstance();
    }

    /** What the screen keeps across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance()
    {
        return null;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /** A colour of -1 (Color.WHITE) means no swatch. */
    protected void onToolbarSwatchReady(int bgColor, int bodyTextColor)
    {
    }

    protected String getActivityTitleForAnalytics()
    {
        // String.valueOf turns a missing title into the text "null", never a null reference.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics()
    {
        return getClass().getSimpleName();
    }

    public void onDelayedAdLoad()
    {
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        // The default empty array makes ParentReachability answer false.
        return new String[0];
    }
}
