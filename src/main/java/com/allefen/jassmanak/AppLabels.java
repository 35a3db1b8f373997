package com.allefen.jassmanak;

import android.content.Context;

/** The label a screen names itself by when it has nothing better to share. */
final class AppLabels
{
    private AppLabels()
    {
    }

    /** Text of a label id; the application's label when the id is not set. */
    static String getLabel(Context ctx, int labelId)
    {
        // Resource ids are positive, so 0 or less counts as unset and falls back to the
        // application's label.
        if (labelId > 0)
        {
            return ctx.getString(labelId);
        }
        return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }

    /** Default label id: the application's label resource (0 if it has none). */
    static int getLabel(Context ctx)
    {
        // labelRes is 0 when no label resource is given, which getLabel(ctx, id) treats as unset.
        return ctx.getApplicationInfo().labelRes;
    }
}
