package com.allefen.jassmanak;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a track packed in the app's assets, and closes the
 * descriptor.
 */
public class AssetMetadataTask extends LoaderTask<AssetFileDescriptor, TrackInfo> {
    private final InfoCallback callback;

    public AssetMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is read; the task closes it, so the caller must not use it
        // afterwards.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick the track's bytes out of the packed file the descriptor
            // points into.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // An unreadable source becomes a null result, which the callback shows as empty tag
            // fields.
            return null;
        } finally {
            try {
                // release comes first, so a failing close still leaves the retriever freed.
                retriever.release();
                fd.close();
            } catch (IOException e) {
                // nothing is left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // trackInfo is null when the tags could not be read.
        callback.onTrackInfoLoaded(trackInfo);
    }
}
