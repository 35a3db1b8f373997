// Stand-in for the obfuscated support-library class android.support.v4.view.g
// (MenuItemCompat's action-view calls), which no package serves: b(MenuItem) starts the
// refresh spinner on a menu item, a(MenuItem) stops it.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class g
{
    private g()
    {
    }

    /** Stops the spinner: the item shows its icon again. */
    public static MenuItem a(MenuItem item)
    {
        return item.setActionView((View) null);
    }

    /** Starts the spinner: an indeterminate ProgressBar takes the item's place. */
    public static MenuItem b(MenuItem item)
    {
        return item.setActionView(com.allefen.jassmanak.R.layout.menu_refresh_progress);
    }
}
