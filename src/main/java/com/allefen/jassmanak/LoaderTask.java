package com.allefen.jassmanak;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups, so a screen can hold and cancel whichever one is running.
 */
public abstract class LoaderTask<P, R> extends AsyncTask<P, Void, R> {
}
