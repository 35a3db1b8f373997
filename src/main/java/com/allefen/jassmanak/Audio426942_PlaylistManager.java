/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through a PlaylistLoader and
 * rejects it when it is older than the requested max age. A successful load stores the result in
 * the static loadedPlaylist, which the expand and save requests then work on. An expand rebuilds
 * that playlist with tracks from four resource string arrays and can save it afterwards. Progress
 * goes through updateStatus into a field and SharedPreferences, so the static helpers can poll it,
 * while a CANCEL intent is handled on the main thread to stop a running loader or expander.
 */
package com.allefen.jassmanak;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the loading, expanding & saving of the playlist
 */

public class Audio426942_PlaylistManager extends IntentService {
    /**
     * Holds the last status written by updateStatus; broadcasts copy it into their STATUS extra,
     * so the status must be updated before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread; it is never reset,
     * so once set it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives the service instance and stays reachable through
     * getLoadedPlaylist; it is replaced only after a successful load or expand.
     */
    private static Playlist loadedPlaylist;
    /**
     * Replaced by every load and every save, and marked cancelled through its state field by
     * onDestroy and the cancel path.
     */
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created only by an EXPAND request and left set afterwards, so a later LOAD in the same
     * instance still checks its cancelled flag.
     */
    private volatile Playlist.PlaylistExpander expander;
    public Audio426942_PlaylistManager() { super("Audio426942_PlaylistManager"); }
    /**
     * Sends a max age of 0, which loadPlaylist treats as accepting a playlist of any age; without
     * this extra onHandleIntent falls back to one day (86400000 ms).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.allefen.jassmanak.Audio426942.PlaylistManager.action.LOAD", null, context, Audio426942_PlaylistManager.class);
        intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any intent is handled, since every outcome path sends its result
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // During a save the loader field holds the playlist being written, so it is only cancelled
        // when no save is in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel loading
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel(); // cancel expanding
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // request is still running on the worker thread; the intent is still passed to super and
        // later reaches onHandleIntent, where it does nothing.
        if (intent != null && "com.allefen.jassmanak.Audio426942.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel loading
            if (expander != null)
                expander.cancel(); // cancel expanding
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent)
            return;
        String action = intent.getAction();
        if ("com.allefen.jassmanak.Audio426942.PlaylistManager.action.LOAD".equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME");
            long maxAge = intent.getLongExtra("com.allefen.jassmanak.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A missing or empty filename is reported as an error without any load attempt.
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a playlist that finished loading
                // just before a cancel is dropped and loadedPlaylist keeps its old value.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent pl = new Intent();
                    pl.setAction("com.allefen.jassmanak.Audio426942.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    pl.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist itself is shared through the static field; only its id travels
                    // in the broadcast.
                    loadedPlaylist = playlist;
                    pl.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME", filename);
                    pl.putExtra("com.allefen.jassmanak.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(pl);
                } else {
                    // Reached for STALE, NOT_FOUND or ERROR_LOADING, and the STATUS extra carries
                    // whichever of these loadPlaylist set, so receivers can tell them apart.
                    Intent pl = new Intent();
                    pl.setAction("com.allefen.jassmanak.Audio426942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    pl.addCategory(Intent.CATEGORY_DEFAULT);
                    pl.putExtra("com.allefen.jassmanak.PlaylistManager.extra.STATUS", status.name());
                    pl.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(pl);
                }
            }
        } else if ("com.allefen.jassmanak.Audio426942.PlaylistManager.action.EXPAND".equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            // Read once into a local so that a setLoadedPlaylist call during expansion cannot swap
            // the playlist being expanded.
            Playlist originalPlaylist = loadedPlaylist;
            if (originalPlaylist != null) {
                Resources res = null;
                // The id is kept apart from originalPlaylist so the later error broadcasts can
                // still name the playlist.
                String playlistId = originalPlaylist.id;
                int filesResId = intent.getIntExtra("com.allefen.jassmanak.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.allefen.jassmanak.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.allefen.jassmanak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.allefen.jassmanak.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME");
                // Saving is only read from the intent when the filename is not empty; a null
                // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.allefen.jassmanak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                Playlist expandedPlaylist = null;
                // A cancel that arrived before expansion starts skips the resource reads entirely.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null && (res = getResources()) != null && (expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name)) != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] types = res.getStringArray(trackTypesResId);
                    // Copies the metadata that the expander's constructor does not take, so the
                    // expanded playlist keeps it.
                    expander.description = originalPlaylist.description;
                    expander.sourceUrl = originalPlaylist.sourceUrl;
                    expander.category = originalPlaylist.category;
                    expander.ownerId = originalPlaylist.ownerId;
                    expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                }
                // A cancel during addTracks or build is checked before the result is used, so a
                // built playlist is dropped.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the playlist as it was before expansion, not
                    // about expandedPlaylist.
                    AudioService.onPlaylistExpanded(originalPlaylist);
                    if (expandedPlaylist != null) {
                        Intent pl = new Intent();
                        pl.setAction("com.allefen.jassmanak.Audio426942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        pl.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the stored one only after AudioService
                        // has been notified.
                        loadedPlaylist = expandedPlaylist;
                        pl.putExtra("com.allefen.jassmanak.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(pl);
                    }
                    // The save runs inline on this worker thread, so its SAVED or ERROR_SAVING
                    // status overwrites EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // There is no loaded playlist, so the error broadcast carries no id.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.allefen.jassmanak.Audio426942.PlaylistManager.action.SAVE".equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME");
            // A null loadedPlaylist makes savePlaylist report ERROR_SAVING.
            savePlaylist(loadedPlaylist != null ? loadedPlaylist : null, filename);
        } else if ("com.allefen.jassmanak.Audio426942.PlaylistManager.action.CANCEL".equals(action)) {
        }
    }
    /**
     * Returns a playlist only when the load succeeded and passed the age check; every other path
     * returns null and records the reason in status, which the LOAD branch forwards in its
     * broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        if (null != (loader = new Playlist.PlaylistLoader())) {
            try {
                // The time is taken before loading, so the time the load itself takes does not
                // count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge 86400000 and a file stamped 90000000 ms before now, age
                    // exceeds maxAge and the result is STALE; a timestamp in the future gives a
                    // negative age and is also STALE.
                    long age = now - loader.timestamp;
                    // a non-positive maxAge accepts a playlist of any age
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before the caller checks for
                        // cancellation and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    // A file that holds no saved list fails without throwing.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ignored) {
                // This catch comes before the one for IOException, its superclass, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Reads the status last committed by updateStatus, so code outside the service can see
     * progress even when no instance is running; it returns UNKNOWN when nothing was ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.allefen.jassmanak.Audio426942.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs)
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * commit writes synchronously, so by the time a broadcast goes out, readStatus callers already
     * see the matching status.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.allefen.jassmanak.Audio426942.PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (null != prefs && null != (editor = prefs.edit())) {
            editor.putString("STATUS", status.name());
            editor.commit();
        }
    }
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is an error; no id is sent because the
        // playlist may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, which is why onDestroy leaves the loader alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent s = new Intent();
                s.setAction("com.allefen.jassmanak.Audio426942.PlaylistManager.broadcast.PLAYLIST_SAVED");
                s.addCategory(Intent.CATEGORY_DEFAULT);
                s.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(s);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    /**
     * The STATUS extra is taken from the field, so callers set the failure status first; the
     * filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String id) {
        Intent err = new Intent();
        err.setAction("com.allefen.jassmanak.Audio426942.PlaylistManager.broadcast.ERROR");
        err.addCategory(Intent.CATEGORY_DEFAULT);
        err.putExtra("com.allefen.jassmanak.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            err.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME", filename);
        if (id != null)
            err.putExtra("com.allefen.jassmanak.PlaylistManager.extra.PLAYLIST_ID", id);
        broadcastManager.sendBroadcast(err);
    }
    /**
     * Common prefix of every action and broadcast name used here, which receivers can use to match
     * them.
     */
    public static String getActionPrefix() {
        return "com.allefen.jassmanak.Audio426942.PlaylistManager.";
    }
}
