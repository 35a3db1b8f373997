/*
 * Opens the URL with MediaMetadataRetriever on a background thread, builds a TrackInfo from its
 * tags, and hands it (or null on failure) to the callback on the main thread.
 */
package com.allefen.jassmanak;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a remote track.
 */
public class MetadataFetchTask extends LoaderTask<String, TrackInfo> {
    private final InfoCallback callback;

    public MetadataFetchTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing is left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfoLoaded(trackInfo);
    }
}
