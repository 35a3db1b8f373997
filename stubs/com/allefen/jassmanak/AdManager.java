// Stand-in for the ad library the screens load their content ad with: it shows nothing and
// loads nothing.
package com.allefen.jassmanak;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager
{
    private AdManager()
    {
    }

    static void attachTo(Activity activity, LinearLayout container)
    {
    }

    static void resume()
    {
    }
}
