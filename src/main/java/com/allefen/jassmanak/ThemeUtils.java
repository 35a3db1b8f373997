package com.allefen.jassmanak;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.SparseArray;

/**
 * Colours of the screen's theme and of its toolbar theme (the style named by R.attr.toolbar_theme).
 * getThemeResource builds the toolbar theme over the screen's theme and keeps it under its
 * resource id, which the colour getters then take.
 */
final class ThemeUtils
{
    /**
     * Built toolbar themes keyed by style resource id, shared by all contexts; a later
     * getThemeResource with the same id replaces the entry.
     */
    private static final SparseArray<Resources.Theme> themes = new SparseArray<Resources.Theme>();

    private ThemeUtils()
    {
    }

    /** Colour value of a theme attribute, 0 if the theme lacks it. */
    static int resolveColor(Context ctx, int attrResId)
    {
        TypedArray a = ctx.obtainStyledAttributes(new int[] { attrResId });
        try
        {
            return a.getColor(0, 0);
        }
        finally
        {
            // Recycled in finally so the array is returned even when reading it throws.
            a.recycle();
        }
    }

    /** Resource id a theme attribute refers to, 0 if the theme lacks it. */
    static int resolveAttr(Context ctx, int attrResId)
    {
        TypedArray a = ctx.obtainStyledAttributes(new int[] { attrResId });
        try
        {
            return a.getResourceId(0, 0);
        }
        finally
        {
            a.recycle();
        }
    }

    /** Builds the theme of a style applied over the context's theme; returns its resource id. */
    static int getThemeResource(Context ctx, int themeResId)
    {
        Resources.Theme theme = ctx.getResources().newTheme();
        // Starts from a copy of the screen's theme so the style only overrides; force=true lets
        // the style's values win.
        theme.setTo(ctx.getTheme());
        theme.applyStyle(themeResId, true);
        synchronized (themes)
        {
            themes.put(themeResId, theme);
        }
        // The caller passes this id to getAccentColor and getTintColor to reach the theme kept
        // here.
        return themeResId;
    }

    /** Foreground (primary text) colour of a theme built by getThemeResource, 0 if unknown. */
    static int getAccentColor(int themeRes)
    {
        Resources.Theme theme = theme(themeRes);
        if (theme == null)
        {
            // 0 when getThemeResource never ran for this id.
            return 0;
        }
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try
        {
            return a.getColor(0, 0);
        }
        finally
        {
            a.recycle();
        }
    }

    /** The accent colour dimmed by the theme's disabled alpha. */
    static int getTintColor(int themeRes, int accentColor)
    {
        // Used when there is no theme or it lacks disabledAlpha.
        float disabledAlpha = 0.5f;
        Resources.Theme theme = theme(themeRes);
        if (theme != null)
        {
            TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
            try
            {
                disabledAlpha = a.getFloat(0, disabledAlpha);
            }
            finally
            {
                a.recycle();
            }
        }
        // E.g. accent 0xFF2196F3 with alpha 0.5: round(255 × 0.5) = 128, giving 0x802196F3.
        int alpha = Math.round(Color.alpha(accentColor) * disabledAlpha);
        // Only the alpha byte changes; the RGB bits are kept.
        return (alpha << 24) | (accentColor & 0x00FFFFFF);
    }

    private static Resources.Theme theme(int themeRes)
    {
        synchronized (themes)
        {
            return themes.get(themeRes);
        }
    }
}
