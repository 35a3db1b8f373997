/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeps the last loaded or expanded playlist in a static field, and reports each outcome as a
 * local broadcast. Each request records its progress as a PlaylistStatus, both in a volatile field
 * and in private shared preferences. Other components can poll that status through the static
 * helpers without binding. A CANCEL intent is caught in onStartCommand on arrival; it sets the
 * cancelled flag and cancels the current loader or expander, so the running request ends with a
 * cancelled status. EXPAND and SAVE work on the playlist an earlier load, expand or
 * setLoadedPlaylist stored.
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

public class Audio426935_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and static caller; it is replaced by a successful load or expand, or
   * by setLoadedPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
   * nothing resets it, so it lasts for the life of this service instance.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
   * read it for their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio426935_PlaylistManager() {
    super("Audio426935_PlaylistManager");
  }

  /**
   * Puts a maximum age of 0, which turns off the staleness check in loadPlaylist; an intent
   * without this extra would get one day instead.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent("com.allefen.jassmanak.Audio426935.PlaylistManager.action.LOAD", null, context, Audio426935_PlaylistManager.class);
    intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null on cancel, failure, a stale file or an I/O error; each case except cancel sets
   * its own status.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // The time is taken before the load, so the age is measured from the start of the request.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        // A file that holds no saved list fails without throwing.
        if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        // A cancelled load returns without setting a status of its own; onHandleIntent then
        // records CANCELLED_LOADING.
        if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
          return playlist;
        // For example, a file stamped 1000 and read at 5000 has age 4000; with a maximum of 3000
        // it is STALE.
        long age = now - this.loader.timestamp;
        // A positive maximum age rejects files that are too old or dated in the future.
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService hears of the playlist before onHandleIntent stores it in currentPlaylist.
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the value setStatus stored in the same preferences file, so it works from any context in
   * the app; with no stored value it answers UNKNOWN. valueOf throws IllegalArgumentException if
   * the stored string names no PlaylistStatus.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.allefen.jassmanak.Audio426935.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  static boolean isExpanding(ContextWrapper wrapper) {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Like the neighbouring helpers, this reads preferences afresh on every call, so it sees the
   * worker thread's latest committed status.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an error
   * broadcast; success sets SAVED and broadcasts PLAYLIST_SAVED with the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
      setStatus(PlaylistStatus.SAVING);
      // Storing the saving loader in the field lets onDestroy see it, but onDestroy leaves it
      // alone while the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.allefen.jassmanak.Audio426935.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * The field and the preferences entry change together; commit writes synchronously on the worker
   * thread, so a poller sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.allefen.jassmanak.Audio426935.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Lets callers supply the playlist that a later EXPAND or SAVE works on.
   */
  static void setLoadedPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * The STATUS extra is the current status name, so callers set the status first; the file name
   * and playlist id are added only when they are non-null.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.allefen.jassmanak.Audio426935.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist() {
    return currentPlaylist;
  }

  /**
   * The common prefix of the LOAD, EXPAND, SAVE and CANCEL actions and of every broadcast action
   * this service sends.
   */
  public static String getActionPrefix() {
    return "com.allefen.jassmanak.Audio426935.PlaylistManager.";
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast the handlers send goes through this manager, so it must exist before any
    // intent is handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish; a running or pending load is marked cancelled, and an
    // active expander is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.allefen.jassmanak.Audio426935.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME");
        // Intents without this extra get one day (86400000 ms); createLoadIntent puts 0.
        long maxAgeMillis = intent.getLongExtra("com.allefen.jassmanak.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName))) {
          Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation takes precedence over the result, even when a playlist was loaded. The
          // CANCEL flag, a cancelled loader or an expander that is still cancelled from an earlier
          // request all report CANCELLED_LOADING.
          if ((this.cancelled) || (((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (loadedPlaylist == null) {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.allefen.jassmanak.Audio426935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
          } else if (loadedPlaylist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.allefen.jassmanak.Audio426935.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = loadedPlaylist;
            loadedIntent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }
          return;
        }
        // A null or empty file name reports ERROR_LOADING without trying to load.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.allefen.jassmanak.Audio426935.PlaylistManager.action.EXPAND".equals(action)) {
        // Builds a new playlist from the stored one, keeping its id, name, owner, source, category
        // and description and adding tracks from four string-array resources named by id extras.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist originalPlaylist = currentPlaylist;
        if (originalPlaylist != null) {
          String playlistId = originalPlaylist.id;
          boolean saveAfterExpanding = false;
          // Absent ids default to 0; getStringArray throws Resources.NotFoundException for an id
          // it cannot find.
          int filesResId = intent.getIntExtra("com.allefen.jassmanak.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.allefen.jassmanak.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.allefen.jassmanak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.allefen.jassmanak.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME");
          // A save after expanding needs the SAVE_AFTER_EXPANDING flag and a name that is not
          // empty. A null name passes this test and then ends in ERROR_SAVING inside savePlaylist.
          if (!"".equals(fileName))
            if (intent.getBooleanExtra("com.allefen.jassmanak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
              saveAfterExpanding = true;
          Playlist expandedPlaylist;
          // A cancel that arrives before the expander exists stops here with CANCELLED_EXPANDING.
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
            expandedPlaylist = null;
            return;
          } else if (originalPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
              if (this.expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander currentExpander = this.expander;
                currentExpander.ownerId = originalPlaylist.ownerId;
                currentExpander.sourceUrl = originalPlaylist.sourceUrl;
                currentExpander.category = originalPlaylist.category;
                currentExpander.description = originalPlaylist.description;
                expandedPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
              } else {
                expandedPlaylist = null;
              }
            } else {
              expandedPlaylist = null;
            }
          } else {
            expandedPlaylist = null;
          }
          // A cancel during addTracks or build discards the result, even when a playlist was
          // built.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the original playlist, before the static field is replaced by the
            // expanded one.
            AudioService.onPlaylistExpanded(originalPlaylist);
            if (expandedPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.allefen.jassmanak.Audio426935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // The save runs on the same worker thread after the PLAYLIST_EXPANDED broadcast, so
            // its SAVED or error broadcast comes second.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // With no stored playlist to expand, the error broadcast carries neither a file name nor
        // an id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.allefen.jassmanak.Audio426935.PlaylistManager.action.SAVE".equals(action)) {
        // Saves whichever playlist the last load, expand or setLoadedPlaylist left in the static
        // field.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancelling is handled in onStartCommand.
      if ("com.allefen.jassmanak.Audio426935.PlaylistManager.action.CANCEL".equals(action));
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches the
    // running request instead of waiting behind it. The CANCEL intent is still queued and does
    // nothing in onHandleIntent.
    if ((intent != null) && ("com.allefen.jassmanak.Audio426935.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // Stopping the service leads to onDestroy, which checks the loader and expander again.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
