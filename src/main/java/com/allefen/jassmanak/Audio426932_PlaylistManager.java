package com.allefen.jassmanak;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * {@link IntentService} that handles asynchronous task requests in a service on
 * a separate handler thread.
 */
public class Audio426932_PlaylistManager extends IntentService {
    
    /**
     * String EXTRA parameter that contains the {@link Playlist} ID.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.allefen.jassmanak.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * String EXTRA parameter that contains the name of the {@link PlaylistStatus}.
     */
    public static final String EXTRA_STATUS = "com.allefen.jassmanak.PlaylistManager.extra.STATUS";

    /**
     * Integer EXTRA parameter that contains the resource ID of a string array
     * with the track files.
     */
    public static final String EXTRA_FILES_RES_ID = "com.allefen.jassmanak.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Integer EXTRA parameter that contains the resource ID of a string array
     * with the track titles.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.allefen.jassmanak.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Integer EXTRA parameter that contains the resource ID of a string array
     * with the track descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.allefen.jassmanak.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Integer EXTRA parameter that contains the resource ID of a string array
     * with the track types.
     */
    public static final String EXTRA_TRACKTYPES_RES_ID = "com.allefen.jassmanak.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * String EXTRA parameter that contains the filename of a {@link Playlist}.
     */
    public static final String EXTRA_FILENAME = "com.allefen.jassmanak.PlaylistManager.extra.FILENAME";

    /**
     * Long EXTRA parameter that contains the maximum age in millisecs of a {@link Playlist}.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.allefen.jassmanak.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Boolean EXTRA parameter that tells the PlaylistManager to SAVE the new playlist once
     * expanded.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.allefen.jassmanak.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast ACTION sent by this service if a {@link Playlist} was saved to disk.
     * Provides the filename as an EXTRA parameter.
     */
    public static final String ActionPlaylistSaved = getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast ACTION sent by this service if the {@link #loadedPlaylist} was loaded from disk.
     * Provides the filename and the playlist ID as EXTRA parameters.
     */
    public static final String ActionPlaylistLoaded = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast ACTION sent by this service if a {@link Playlist} could not be loaded from
     * disk. Provides the status and the filename as EXTRA parameters.
     */
    public static final String ActionPlaylistNotLoaded = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast ACTION sent by this service if the {@link #loadedPlaylist} was expanded.
     * Provides the playlist ID as an EXTRA parameter.
     */
    public static final String ActionPlaylistExpanded = getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast ACTION sent by this service if an error was encountered during a 
     * playlist operation. Receivers should use the {@link LocalBroadcastManager}
     * to receive this ACTION.
     */
    public static final String ActionPlaylistError = getActionPrefix() + "broadcast.ERROR";

    /**
     * ACTION to load a {@link Playlist} from disk. Use {@link #EXTRA_FILENAME} to
     * pass-in the filename, and {@link #EXTRA_MAX_AGE_MILLISECS} to pass-in the auto-refresh
     * timeout value. PlaylistManager will broadcast messages to let you know whether the operation
     * was successful (see {@link #ActionPlaylistLoaded}, {@link #ActionPlaylistNotLoaded} and
     * {@link #ActionPlaylistError}). If loaded, you can call the {@link #getLoadedPlaylist()}
     * static method to retrieve the loaded playlist.
     */
    public static final String ActionPlaylistLoad = createAction("action.LOAD");

    /**
     * ACTION to save the currently loaded {@link Playlist} (it's stored in a static variable
     * named {@link #loadedPlaylist}) to disk (i.e. it writes it to {@link #EXTRA_FILENAME}). 
     */
    public static final String ActionPlaylistSave = createAction("action.SAVE");

    /**
     * ACTION to expand a {@link Playlist} loaded from disk (see {@link #ActionPlaylistLoad}).
     * The operation may be time-consuming, and you can cancel it via the {@link #ActionPlaylistCancel}.
     * You will get hold of the newly expanded {@link #loadedPlaylist} via a {@link #ActionPlaylistExpanded}
     */
    public static final String ActionPlaylistExpand = createAction("action.EXPAND");

    /**
     * ACTION to cancel a running load or expansion and stop the service.
     */
    public static final String ActionPlaylistCancel = createAction("action.CANCEL");
    
    /**
     * Contains the status of the last {@link Playlist} operation requested. If an error 
     * is received (see {@link #ActionPlaylistError}, you can query this status to see what 
     * went wrong.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	/**
	 * Used to deliver every result and error broadcast. It is assigned in onCreate, so it is
	 * available before any intent is handled.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The loader that reads or writes the playlist file of the current operation.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The expander of the current expand operation.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The {@link Playlist} that was last loaded from disk and/or expanded. This is 
     * STATIC so it can be accessed and modified by other classes, and by multiple instances
     * of the PlaylistManager.
     */
    private static Playlist loadedPlaylist = null;
    
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, which is why it is
     * volatile.
     */
    private volatile boolean cancelled = false;

    /**
     * Returns the prefix of the fully qualified intent actions.
     */
    public static String getActionPrefix() {
        // Every action name and broadcast name in this class starts with this prefix.
        return "com.allefen.jassmanak.Audio426932.PlaylistManager.";
    }

    /**
     * Prepends {@link #getActionPrefix()} to the specified Action. Should
     * be used to construct unique Action constants for this class.
     */
    private static String createAction(String action) {
        return getActionPrefix() + action;
    }

	/**
	 * Shared across instances and threads without any locking.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
    
   public Audio426932_PlaylistManager() {
       super("Audio426932_PlaylistManager");
   }

	/**
	 * A max age of 0 turns off the staleness check, so any saved playlist is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        final Intent result = new Intent(Audio426932_PlaylistManager.ActionPlaylistLoad, null,
                context, Audio426932_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return result;
	}

	/**
	 * Returns null when the file is missing, stale, failed to load, or was cancelled; the status
	 * records which of these happened.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// A negative age means the saved time lies in the future. It is treated as
					// stale just like a playlist older than the max age.
					final long age = now - this.loader.timestamp;
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
		    				setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is built, and AudioService notified, only after the age
						// check passes.
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.loader.hasFailed()) {
					// A file that holds no saved list fails without throwing.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
		    } catch (FileNotFoundException e) {
		    		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
		    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
    

	/**
	 * Reads the status last persisted by setStatus, so it works from components that have no
	 * instance of this service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.allefen.jassmanak.Audio426932.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
                // valueOf throws if the stored name matches no PlaylistStatus constant.
                result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
        }
        return result;
	}
	
	/**
	 * This status is read from shared preferences, so it can lag behind the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A null or empty filename, or a missing playlist, fails with ERROR_SAVING without touching
	 * the disk.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This loader replaces the one used for loading, so cancelling later acts on the save
			// instead.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
        			boolean success = false;
        		try {
        			this.loader.save(this, filename);
        			success = true;
        		} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
				// The SAVED status is persisted before the broadcast, so receivers that call
				// readStatus see the new value.
				if (success) {
	                setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ActionPlaylistSaved);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				} else {
	                setStatus(PlaylistStatus.ERROR_SAVING);
	                broadcastError(filename, null);
				}
			}
		}
	}

	@Override
    public void onCreate() {
        super.onCreate();
        // Must be set up before onHandleIntent, since every result path broadcasts through it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stores the status both in memory and in preferences, so readStatus can see it from outside.
	 */
	private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisted so that other components can query it via readStatus()
        final SharedPreferences prefs = getSharedPreferences(
                "com.allefen.jassmanak.Audio426932.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
        		final SharedPreferences.Editor editor = prefs.edit();
        		if (editor != null) {
			        editor.putString("STATUS", status.name());
			        // commit writes synchronously, so the status is stored before the next step
			        // runs.
			        editor.commit();
        		}
        }
	}

	/**
	 * Broadcasts the current status. The filename and playlist id are added only when they are not
	 * null.
	 */
	private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ActionPlaylistError);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
    public void onDestroy() {
        // A save that is already running is left alone, so the file write is not cancelled.
        if (this.status != PlaylistStatus.SAVING
            && this.loader != null
            && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A pending or running expansion is cancelled when the service goes away.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
        		this.expander.cancel();
        }
        super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio426932_PlaylistManager.ActionPlaylistLoad.equals(action)) {
            		setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra the default is one day: 1000*60*60*24 = 86400000 ms.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked first, so a playlist that loaded but was cancelled
                    // is never published.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
	                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    	broadcastError(filename, null);
                    } else if (playlist != null) {
                    		if (playlist != null) {
			                final Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(ActionPlaylistLoaded);
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // The shared playlist is replaced only on success, and before the
			                // broadcast, so receivers can read it.
			                Audio426932_PlaylistManager.loadedPlaylist = playlist;
			                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                        broadcastManager.sendBroadcast(broadcastIntent);
                    		}
                    } else {
	                    final Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(ActionPlaylistNotLoaded);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells
	                    // receivers why nothing was loaded.
	                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                		setStatus(PlaylistStatus.ERROR_LOADING);
                		broadcastError(filename, null);
                }
            } else if (ActionPlaylistExpand.equals(action)) {
            		setStatus(PlaylistStatus.EXPANDING);
        		Playlist playlist = null;
            		// Local snapshot of the shared playlist, so a concurrent replacement cannot
            		// change it during expansion.
            		final Playlist loadedPlaylist = Audio426932_PlaylistManager.loadedPlaylist;
            		if (loadedPlaylist != null) {
            			final String playlistId = loadedPlaylist.id;
					// The resource IDs default to 0 when their extras are absent.
					final int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
	    				final String tracksFilename = intent.getStringExtra(EXTRA_FILENAME);
	    				// Saving only happens when it was requested and the filename is not empty.
	    				final boolean saveAfterExpanding = !"".equals(tracksFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
		                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                			broadcastError(null, loadedPlaylist.id);
	                			playlist = null;
	                			return;
					} else if (loadedPlaylist != null) {
                    		final Resources resources = this.getResources();
                    		if (resources != null) {
                    			// The expander is published in a field so onStartCommand and
                    			// onDestroy can cancel it.
                    			this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                    			if (this.expander != null) {
	                        			final String[] tracks = resources.getStringArray(tracksResId);
	                        			final String[] titles = resources.getStringArray(titlesResId);
	                        			final String[] descriptions = resources.getStringArray(descriptionsResId);
	                        			final String[] trackTypes = resources.getStringArray(trackTypesResId);
	                        			this.expander.description = loadedPlaylist.description;
	                        			this.expander.sourceUrl = loadedPlaylist.sourceUrl;
	                        			this.expander.category = loadedPlaylist.category;
	                        			this.expander.ownerId = loadedPlaylist.ownerId;
	                        			// The four resource arrays are passed in the same order as
	                        			// their extras.
	                        			playlist = this.expander.addTracks(tracks, titles, descriptions, trackTypes).build();
                    			}
                    		}
					}
					// Cancellation is checked before success, so a cancelled expansion never
					// replaces the shared playlist.
					if (this.expander != null && this.expander.isCancelled()) {
		                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                		broadcastError(null, playlistId);
                			} else if (playlist != null) {
                				setStatus(PlaylistStatus.EXPANDED);
                    			// AudioService receives the pre-expansion playlist, before the
                    			// shared reference is swapped.
                    			AudioService.onPlaylistExpanded(loadedPlaylist);
                				if (playlist != null) {
	                    			final Intent broadcastIntent = new Intent();
	                				broadcastIntent.setAction(ActionPlaylistExpanded);
	                				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                				Audio426932_PlaylistManager.loadedPlaylist = playlist;
	                				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                				this.broadcastManager.sendBroadcast(broadcastIntent);
                				}
	                			// The save runs synchronously on this worker thread, after the
	                			// expanded broadcast.
	                			if (saveAfterExpanding) {
	                				savePlaylist(playlist, tracksFilename);
	                			}
		                } else {
		                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
		                    	broadcastError(null, playlistId);
		                }
            		} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, null);
            		}
            } else if (ActionPlaylistSave.equals(action)) {
            		// savePlaylist sets its own status again, so SAVING here covers only the
            		// moment before the call.
            		setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(Audio426932_PlaylistManager.loadedPlaylist, filename);
            } else if (ActionPlaylistCancel.equals(action)) {
            		// Handled in onStartCommand()
            }
        }
	}

	/**
	 * Runs on the main thread, so a cancel takes effect at once, even while onHandleIntent is busy
	 * with an earlier intent.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
             && Audio426932_PlaylistManager.ActionPlaylistCancel.equals(intent.getAction())) {
            // Sets the flag before stopping, so the worker thread can see the cancel when it
            // checks.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
            		this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
	}
}
