/*
 * Runs playlist jobs one at a time on the worker thread of an IntentService: LOAD reads a saved
 * playlist and checks its age, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. The static
 * currentPlaylist is the shared state between jobs: LOAD and EXPAND replace it on success, while
 * EXPAND and SAVE read it, so a LOAD or setCurrentPlaylist must come first. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, which the static is... helpers
 * read. Results go out as local broadcasts, and a CANCEL intent is acted on in onStartCommand on
 * the main thread.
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
 Intent service that loads, expands and saves playlists in the background.
 Progress and results are reported through local broadcasts, and the current status is kept
 in the shared preferences so that other components can query it.
 */
public class Audio426944_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance and is shared with the static accessors; it
     * is null until a load, an expansion or setCurrentPlaylist stores one.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the last value given to setStatus; broadcastError and the NOT_LOADED broadcast copy
     * its name, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile; once set to true, nothing in this class sets it back.
     */
    private volatile boolean cancelled;
    /**
     * One field serves both loading and saving: loadPlaylist and savePlaylist each store a new
     * loader here, so it holds whichever job ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio426944_PlaylistManager() {
        super("Audio426944_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.allefen.jassmanak.Audio426944.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so any component holding a
     * ContextWrapper can query progress without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preferences are missing or have no STATUS key; a stored string that
     * is not the name of a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.allefen.jassmanak.Audio426944.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String status =
                        prefs.getString(
                                "STATUS",
                                PlaylistStatus.UNKNOWN.name()
                        );
                result = PlaylistStatus.valueOf(status);
            }
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a readable file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(
                "com.allefen.jassmanak.Audio426944.PlaylistManager.action.LOAD",
                null,
                context,
                Audio426944_PlaylistManager.class
        );
        result.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.allefen.jassmanak.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is delivered, since every broadcast in onHandleIntent and the
        // helpers goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
        // so a cancel takes effect on the running loader or expander at once instead of waiting in
        // the queue. The CANCEL intent is still passed to super, so it is queued and later reaches
        // the empty branch in onHandleIntent.
        if(intent != null && "com.allefen.jassmanak.Audio426944.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the save loader and is not marked cancelled; a
        // pending or running load or expansion is cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if ("com.allefen.jassmanak.Audio426944.PlaylistManager.action.LOAD".equals(action)) {
                // Written first so that isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME");
                // With no extra the limit is 86400000 ms, one day; createLoadIntent always
                // supplies 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra("com.allefen.jassmanak.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null filename gives an error broadcast with no FILENAME extra, while an empty
                // one is sent as "".
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the load returns, so a cancel from any of the three sources
                    // overrides a playlist that was read, and currentPlaylist stays unchanged.
                    if (cancelled || ( loader != null && loader.isCancelled() )
                            || ( expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.allefen.jassmanak.Audio426944.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on a successful load, so later EXPAND and SAVE intents
                            // work on this playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra(
                                    "com.allefen.jassmanak.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id
                            );
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The STATUS extra lets receivers tell a stale file from a missing or
                        // unreadable one.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.allefen.jassmanak.Audio426944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if("com.allefen.jassmanak.Audio426944.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Without an earlier load or setCurrentPlaylist this is null, which ends in
                // ERROR_EXPANDING with neither a filename nor a playlist id in the broadcast.
                final Playlist parent = Audio426944_PlaylistManager.currentPlaylist;
                if(parent != null) {
                    String parentId = parent.id;
                    // Missing resource-id extras default to 0, which is passed unchanged to
                    // getStringArray below.
                    final int filesId =
                            intent.getIntExtra("com.allefen.jassmanak.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.allefen.jassmanak.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId =
                            intent.getIntExtra("com.allefen.jassmanak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId =
                            intent.getIntExtra("com.allefen.jassmanak.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilename =
                            intent.getStringExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving, while a null one does not: with the flag
                    // set, savePlaylist then gets null and reports ERROR_SAVING.
                    final boolean save =
                            !"".equals(saveFilename)
                                    && intent.getBooleanExtra(
                                    "com.allefen.jassmanak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
                            );
                    // Checked before any resources are read, so a cancel that arrives first skips
                    // the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parent.id);
                        return;
                    } else {
                        if (parent != null) {
                            Resources resources = getResources();
                            if(resources != null) {
                                String[] files = null;
                                String[] titles = null;
                                String[] descriptions = null;
                                String[] trackTypes = null;
                                // Stored in the field before tracks are added, so onStartCommand
                                // or onDestroy can cancel it while the build runs.
                                expander = new Playlist.PlaylistExpander(parent.id, parent.name);
                                if(expander != null) {
                                    // The four arrays, looked up by the ids from the intent, are
                                    // handed to addTracks together.
                                    files = resources.getStringArray(filesId);
                                    titles = resources.getStringArray(titlesId);
                                    descriptions = resources.getStringArray(descriptionsId);
                                    trackTypes = resources.getStringArray(trackTypesId);
                                    // Metadata is copied from the parent so the expanded playlist
                                    // keeps its description, source URL, category and owner.
                                    expander.description = parent.description;
                                    expander.sourceUrl = parent.sourceUrl;
                                    expander.category = parent.category;
                                    expander.ownerId = parent.ownerId;
                                    expandedPlaylist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
                                }
                            }
                        }
                    }
                    // A cancel that arrives during the build is caught here
                    if( expander != null && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentId );
                    } else if( expandedPlaylist != null ){
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the parent playlist, and only afterwards is
                        // currentPlaylist replaced by the expanded one.
                        AudioService.onPlaylistExpanded(parent);
                        if(expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.allefen.jassmanak.Audio426944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(
                                    "com.allefen.jassmanak.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id
                            );
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs on the same worker thread after the EXPANDED broadcast, so
                        // the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if(save) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parentId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if( "com.allefen.jassmanak.Audio426944.PlaylistManager.action.SAVE".equals(action) ) {
                // Set before the arguments are checked; savePlaylist sets SAVING again or replaces
                // it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = Audio426944_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME");
                savePlaylist( playlist, filename );
            } else if("com.allefen.jassmanak.Audio426944.PlaylistManager.action.CANCEL".equals(action)) {
                // The cancel was already applied in onStartCommand, so the queued copy does
                // nothing here.
                ;
            }
        }
    }

    /**
     * Returns a playlist only when the status ends as FRESH. It returns null for STALE, NOT_FOUND
     * and ERROR_LOADING, and also for a cancelled load, in which case the status is left at
     * LOADING for the caller to change.
     */
    private Playlist loadPlaylist( String fileName, long maxAgeMillisecs ) {
        Playlist result = null;
        long currentTimeMillisecs;
        long playlistAge;
        // Stored in the field before load starts, so onStartCommand can set its state to CANCELLED
        // during the read.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The clock is read before the load, so the age is measured from the start of
                // loading.
                currentTimeMillisecs = System.currentTimeMillis();
                loader.load( this, fileName );
                if( !loader.isCancelled() && !loader.hasFailed() ) {
                    // Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before
                    // the load started, the age 90000000 exceeds the limit, giving STALE and a
                    // null result.
                    playlistAge = currentTimeMillisecs - loader.timestamp;
                    // A negative age, meaning a timestamp later than the clock, also counts as
                    // stale; a limit of 0 or less skips both tests.
                    if (maxAgeMillisecs > 0l && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist( this );
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears only of fresh playlists, never of stale or failed
                        // ones.
                        AudioService.onPlaylistLoaded( result );
                    }
                } else if (loader.hasFailed()) {
                    // A file that holds no saved list fails without throwing.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exFnf) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for NOT_FOUND to be distinguishable from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exIo) {
                exIo.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Updates the field and the preferences together. commit writes synchronously on the worker
     * thread, so readStatus in another component sees the new value once this returns.
     * broadcastError reads the field, so callers set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.allefen.jassmanak.Audio426944.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * without touching the loader field. Otherwise a save loader replaces the field, which
     * onDestroy leaves uncancelled while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename ) {
        if( playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.allefen.jassmanak.Audio426944.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException exIo) {
                    exIo.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * STATUS is taken from the field, so the broadcast carries whatever setStatus stored last.
     * FILENAME and PLAYLIST_ID are added only when not null, which lets receivers tell which job
     * failed.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.allefen.jassmanak.Audio426944.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME", filename);
        }
        if( playlistId != null ) {
            intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        }
        broadcastManager.sendBroadcast(intent);
    }
}
