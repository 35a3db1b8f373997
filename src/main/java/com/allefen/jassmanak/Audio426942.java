/*
 * Shows a track list above player controls that drive a bound AudioService, while an
 * AudioCacheService tracks downloads. The playlist is built from resource arrays or loaded and
 * expanded by Audio426942_PlaylistManager, whose results arrive as local broadcasts. onStart binds
 * both services and registers three receivers, and onStop undoes each step; on binding,
 * playerConnection reconciles this list with the service's list and runs any pending auto-play.
 * Row menus lead to ringtone setting through permission steps, sharing, a two-dialog track-info
 * lookup and cache actions. Shuffle and repeat modes are stored in preferences and applied to both
 * lists.
 */
package com.allefen.jassmanak;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio426942 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {


    /**
     * Row list. refreshTrackList creates its PlaylistAdapter the first time a playlist is ready
     * and rebinds that same adapter afterwards, so other code must null-check getAdapter() until
     * the first load has finished.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Created with the activity, so it posts to the main thread's looper. Dialog changes posted
     * from lookup callbacks therefore run on the UI thread.
     */
    @SuppressWarnings("SyntheticAccessor")
    private final Handler handler = new Handler();
    private static boolean enableToasts = true;
    /**
     * True when the track resources need expansion by the playlist manager. It is saved across
     * recreation and decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable = false;
    /**
     * When set, track 0 is started once both a playlist and a bound service exist, in
     * onServiceConnected or refreshTrackList. The flag is then cleared so it fires once.
     */
    private boolean autoPlayPending = false;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It waits for
     * the service binding because playTrack does nothing without audioService, and it is reset to
     * -1 after its first use.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Remembers a refresh-spinner request made before the options menu existed.
     * onCreateOptionsMenu starts the spinner when it finds this set, and the flag survives
     * recreation through the saved state.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu. Only expandable playlists set it, because only
     * they can be expanded again.
     */
    private boolean needsRefresh;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when the menu drops
     * it. The spinner methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    private int toolbarColor;
    /**
     * Tint for the play, pause, previous and next buttons, the title and time texts, and active
     * shuffle or repeat icons. applyToolbarTheme replaces this starting value.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat icons. applyToolbarTheme derives it from the toolbar
     * theme and primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * Set when a bind has been issued but onServiceConnected may not have run yet. onStart checks
     * it together with serviceBound so that no second bind is issued, and onStop clears both.
     */
    private boolean serviceBindRequested = false;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private boolean serviceBound = false;
    /**
     * Static, so every instance of this activity shares one reachability check, which
     * isParentReachable uses.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * Set from the binding in onServiceConnected and cleared in onDestroy. Most methods treat null
     * as not connected and skip service work.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. While it is null, the row menu assumes state NONE and the cache
     * actions send intents to the service instead of calling it.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Whether dialog 2 is open, and what it shows. The strings and scroll offset are written into
     * the saved state and read back in onCreate, so after recreation onPrepareDialog can refill
     * the dialog without a new lookup.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    @SuppressWarnings("SyntheticAccessor")
    LoaderTask infoTask;
    /**
     * Track whose info is being fetched. onSaveInstanceState stores it, so after recreation the
     * restored dialog 3 can start the lookup again in onPrepareDialog. While it is set, onCreate
     * asks for a playlist load with zero age.
     */
    AudioItem pendingItem;
    /**
     * URL whose status page gave nothing last time. It is volatile, so a value written on another
     * thread is visible to the next read here, and it is kept in the saved state under its own
     * key.
     */
    volatile String lastBadUrl;
    /**
     * The list on screen. It is built in onCreate, replaced by manager broadcasts, or swapped for
     * the service's matching instance on binding. Most code treats null as no list yet.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to tell whether a real title is
     * showing.
     */
    private String statusText;
    /**
     * Started by cacheConnection and cancelled in onStop, so that its onPostExecute does not
     * redraw a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Toggles the current-time text between visible and invisible on each tick to mark a paused
     * track. It is started wherever this list is found paused, and stopped through stopBlinking,
     * which leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private TextView currentTimeView, totalTimeView;
    private boolean blinkVisible = false;
    private boolean retainingInstance;
    /**
     * Receives the AudioService binding. The binder's serviceRef may give null, so every use of
     * audioService below is guarded.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast works only because the service returns a LocalBinder. serviceBound tells
            // onStop that an unbind is due.
            LocalBinder binder = (LocalBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Controls are refreshed first, so the seek bar and buttons show the service's state
            // before the playlist is reconciled.
            updatePlayerControls();

            // A track left paused on this list gets its blinking time display back when the screen
            // returns.
            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // if we have a playlist loaded already but not one being played,
            // set the one being played to the one loaded.
            // if the playlist being played matches the loaded one, use it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with an empty or missing list takes this one, with trackIndex 0 and
                // auto start off, so nothing begins playing by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // Auto-play runs here because only now is audioService known. An explicit track
                // wins over autoPlayPending, and each request is cleared so a reconnect does not
                // replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the stored modes rather than the service's, so the preferences stay
            // the single source for both.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes. audioService keeps pointing at the old object until onDestroy
            // clears it.
            serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService binding. Both cache calls run before CacheSyncTask starts,
     * and that task then reads cacheService state for every row.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LocalBinder binder = (LocalBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio426942_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread through this
            // reference.
            cacheSyncTask.activity = Audio426942.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // cacheManager is only ever cleared here and is never assigned in this class.
            cacheManager = null;
        }
    };
    /**
     * Label resource for share text when no track text can be built. It stays -1 until onCreate
     * fills it from AppLabels.getLabel(this).
     */
    int fallbackTitleId = -1;
    private Toast toast = null;
    private AudioCacheManager cacheManager;
    /**
     * Sound request held across the write-settings screen and the permission dialogs: 1 is
     * ringtone, 2 notification, 3 alarm, with the track index beside it. Both are -1 when nothing
     * is pending and are cleared on every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * All start true. Each one gates both the context-menu entry and its action in
     * onContextItemSelected; the ringtone entry also needs a phone radio to appear.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Chooses between a toolbar share action and removing that item in onCreateOptionsMenu.
     */
    private boolean showShareAction = true;
    /**
     * Polls the service position once a second. It re-posts itself through the seek bar only while
     * the service is playing, so pausing or stopping ends the loop. updatePlayerControls starts it
     * again, including on a Playing broadcast.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none, so the time text shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Builds share text: the title, then album, artist and year in parentheses, then the URL when
     * the item shows it, all wrapped in the listening_to string. Example: title Song, no album,
     * artist Band and year 1999 give Song (Band, 1999). With no title only the URL is used, and a
     * null item gives an empty inner text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        String trackTitle = "";
        String trackAlbum ="";
        String trackArtist = "";
        String trackYear ="";
        String trackUrl = "";

        if (audioItem != null) {
            trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                trackAlbum = audioItem.album;
                trackArtist = audioItem.artist;
                trackYear = audioItem.year;

                boolean validAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean validArtist = trackArtist != null && trackArtist.length() > 0;
                boolean validYear = trackYear != null && trackYear.length() > 0;

                // add detail to title in parentheses if there is any
                if (validAlbum || validArtist || validYear) {
                    // Parts are joined with a comma and a space in the fixed order album, artist,
                    // year, and empty ones are skipped. Example: title Song with album Live and
                    // year 2001 gives Song (Live, 2001).
                    nowPlayingText = trackTitle + " (";

                    if (validAlbum) {
                        nowPlayingText += trackAlbum;
                        if (validArtist) {
                            nowPlayingText += ", " + trackArtist;
                        }
                        if (validYear) {
                            nowPlayingText += ", " + trackYear;
                        }
                    } else {
                        if (validArtist) {
                            nowPlayingText += trackArtist;
                            if (validYear) {
                                nowPlayingText += ", " + trackYear;
                            }
                        } else {
                            if (validYear) {
                                nowPlayingText += trackYear;
                            }
                        }
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = trackTitle;
                }

                // The URL follows a single space after the title text, for example Song (Band),
                // then a space, then the URL.
                if (audioItem.showsUrl()) {
                    nowPlayingText += " ";
                    trackUrl = audioItem.url;
                    nowPlayingText += trackUrl;
                }
            } else {
                // no title, just use URL
                trackUrl = audioItem.url;
                nowPlayingText = (trackUrl != null && trackUrl.length() > 0) ?
                    audioItem.url : "";
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Storage step before a sound is set. The pending fields are set first because the dialog
     * listeners and onRequestPermissionsResult read them later. If storage access is already
     * granted, the sound is applied at once. Otherwise a rationale dialog or a direct permission
     * request follows, with requestCode as the permission request code, so
     * onRequestPermissionsResult maps the answer back.
     */
    private void applyToneWithStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Positive asks for the permission with the stored code. Negative, any other
                // button and cancelling all drop the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions( Audio426942.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        } );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions( Audio426942.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes map to RingtoneManager types: 1 is ringtone, 2 notification, 3 alarm. Any
            // other code does nothing, but the pending fields are still cleared.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist and passes the allowed age
     * through. PlaylistManagerReceiver listens for the loaded and not-loaded broadcasts.
     */
    private void scheduleLoadPlaylist(long expirationMillis) {
        Intent load = new Intent("com.allefen.jassmanak.Audio426942.PlaylistManager.action.LOAD", null,
                this, Audio426942_PlaylistManager.class);
        load.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME",
                "Audio426942_playlist.json");
        load.putExtra("com.allefen.jassmanak.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
        startService(load);
    }

    /**
     * Called from the track listener and from onPrepareDialog. The dialog work is posted to the
     * handler. infoTask and pendingItem are cleared first so a later
     * rotation does not restart the fetch.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final ShoutcastInfo metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posted so the dialog calls run on the UI thread even when the lookup callback comes
            // from another thread. removeDialog(3) first closes the progress dialog.
            handler.post( new Runnable() {
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // The comparison is by reference against ShoutcastInfo.empty(). With metadata,
                    // the title gains the stream name after a blank line: Live plus Radio X gives
                    // Live, an empty line, then Radio X. Five status lines follow, for online
                    // state, current and unique listeners, peak, maximum and bitrate, separated by
                    // line breaks with none after the last.
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {
                        String endline = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getStreamName().length() > 0) ?
                                audioItem.title + endline + endline + metadata.getStreamName() :
                                audioItem.title;
                        shoutcast = getString(metadata.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + endline;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners) + endline;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + endline;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + endline;
                        shoutcast += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Live-stream info has no artist, album or year, so these are emptied and
                    // onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) builds the dialog through onCreateDialog the first time and
                    // fills it through onPrepareDialog each time, from the fields set above.
                    showDialog(2);
                    isNotLastBadUrl(audioItem.url);
                }
            } );
        }
    }

    /**
     * Ends the track-info lookup, as showTrackInfoDialog does: the task and the pending item are
     * let go.
     */
    static void endTrackInfoLookup(Audio426942 activity) {
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    static void resetTrackInfoScroll(Audio426942 activity) {
        // Dialog 2 then opens at the top next time, because onPrepareDialog scrolls the
        // description to this offset.
        activity.trackInfoScrollY = 0;
    }

    /**
     * The six track-info fields are kept, since onPrepareDialog reads them for dialog 2; only the
     * pending item is let go.
     */
    static void clearPendingItem(Audio426942 activity) {
        activity.pendingItem = null;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener ) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when the caller says playing and the
     * service holds this activity's list, so playback of another list leaves play visible here.
     * The button lookups are cached in the fields.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        // make sure pause button is showing if we are supposed to be running
        // but make sure it's the right playlist first.
        boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any other mode show the plain shuffle drawable in secondaryColor. SHUFFLE
     * keeps the current drawable and tints it primaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to this list, then to the service's list, then to the icon and the
     * stored preference, and shows a toast when the message is non-empty. Menu callers pass null
     * to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // shuffle our list
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // if we're playing, set the shuffle on the current playlist in the service as well
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // if the list isn't the same we loaded, then the service's list must not have been
            // shuffled yet.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.sameItems(playlist) : true)) {

                servicePlaylist.shuffle();
            }
        }

        // set menu check accordingly
        updateShuffleIcon(shuffleMode);

        // store it
        SharedPreferences prefs = getAppPreferences();
        // commit writes before it returns. getSavedShuffleMode reads PLAYLIST_MODE back from this
        // same file.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, and ALL_TRACKS the plain icon in primaryColor. Other values fall back to the
     * OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch(repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Sends the mode to the service and to this list, updates the icon, stores REPEAT_MODE and
     * shows a toast when the message is non-empty. The service gets the mode even when this list
     * is not the one it plays.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // set menu check accordingly
        updateRepeatIcon(repeatMode);

        // store it
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True when the URL is not null and differs from the last URL recorded as bad (its status
     * page gave no info), so that page is not fetched again.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * The view lookup is cached, and a missing time_total view makes this a no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * First step for a sound when this app cannot write system settings. A positive answer opens
     * the system write-settings screen for this package with request code 50. onActivityResult
     * then rechecks access and continues into applyToneWithStoragePermission with the stored
     * request and track. Negative or cancel drops the request.
     */
    private void requestWriteSettingsThenApply(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.allefen.jassmanak"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                } );
    }

    /**
     * One Toast is reused, so quick shuffle or repeat taps replace the shown text instead of
     * queuing one toast per tap.
     */
    @SuppressWarnings("SameParameterValue")
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if (toast != null) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * -1 means primaryColor is derived from the accent of the toolbar theme; if that theme
     * attribute is missing, the current value stays. secondaryColor starts equal to primaryColor
     * and becomes the theme's tint for it when the theme exists. Called from onCreate with -1, and
     * from onToolbarSwatchReady with the swatch text color.
     */
    private void applyToolbarTheme(int themePrimaryColor) {
        // set sensible defaults for primary and secondary colors
        if (themePrimaryColor == -1) {
            int themeRes = ThemeUtils.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeResource(this, themeRes));
            }
        } else {
            primaryColor = themePrimaryColor;
        }
        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.resolveAttr(this,
                R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemeResource(this,
                    themeRes), primaryColor);
        }

        // Play, pause, previous, next, both time texts and the title take primaryColor. Shuffle
        // and repeat take secondaryColor until their update methods retint them for the current
        // mode.
        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and
     * for ringtones a phone radio. Each failure shows a toast naming the reason. On success,
     * SetRingtoneService receives the item, the playlist folder and the type, and
     * SetRingtoneReceiver listens for its outcome.
     */
    private void setTrackAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ?
                        playlist.getItem(index) :
                        null;

                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // can't set a live stream as ringtone
                        Toast.makeText( this,
                                getString( R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // can't set ringtone unless there's a phone radio
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.allefen.jassmanak.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.allefen.jassmanak.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.allefen.jassmanak.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText( this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText( this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(soundType) ),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects a row and asks the service to play it. The item comes from the adapter, so an index
     * the adapter cannot resolve, or no bound service, leaves only the list's current index
     * changed. The whole playlist goes to the service with trackIndex 0 and auto start off, and
     * the play intent carries the chosen index.
     */
    private void playTrack(int itemIndex) {
        // set current index
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        // if we're connected to the service, then we can communicate with
        // it and start the Intent we would use if the user clicked the
        // playButton. The service will take over from there.
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem( itemIndex ) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist );
                audioService.trackIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent( audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.allefen.jassmanak.extra.TRACK_INDEX", itemIndex);
                startService(intent);

                // Dropping the cached title view makes the next setTrackTitle look it up again.
                // Without a binding, the same intent is used to bind, and onServiceConnected then
                // refreshes the controls; otherwise they are refreshed now.
                trackTitleView = null;
                if (serviceBound == false) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * The lookup is cached like setTotalTimeText's, and this same view is what the blinker
     * toggles.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Lower-cases Audio and appends _event, which gives audio_event.
     */
    final static private String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other value. setTrackAsSound never triggers that, because every call in this class passes
     * one of those three.
     */
    private String getSoundTypeLabel(int soundType) {
        int itemResId;
        switch(soundType) {
            case RingtoneManager.TYPE_ALARM:
                itemResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                itemResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                itemResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + soundType );
        }
        return getString(itemResId);
    }

    /**
     * statusText is stored even when the view is missing, so the saved state and later comparisons
     * see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. An empty
     * playlist with the stored modes is registered with the manager first. The EXPAND intent then
     * carries the array ids, the JSON file name and a save flag, and the refresh spinner starts.
     * PlaylistManagerReceiver stops the spinner on PLAYLIST_EXPANDED or on an expanding error.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.allefen.jassmanak.Audio426942.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio426942_PlaylistManager.class);

        // Create a new playlist for loading
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.appSourceId = "Audio426942/playlist_856147_686881_426942";
        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.playlistId = this.getClass().getName();
        // This local shadows the field, so the playlist on screen is unchanged here. The new list
        // reaches the field only when the receiver reads getLoadedPlaylist.
        Playlist playlist = playlistBuilder.build();
        Audio426942_PlaylistManager.setLoadedPlaylist(playlist);

        // set settings for that new playlist
        expand.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio426942_track_files);
        expand.putExtra("com.allefen.jassmanak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio426942_track_titles);
        expand.putExtra("com.allefen.jassmanak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio426942_track_descriptions);
        expand.putExtra("com.allefen.jassmanak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio426942_track_types);
        expand.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME",
                "Audio426942_playlist.json");
        expand.putExtra("com.allefen.jassmanak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        startRefreshSpinner();
    }

    /**
     * Binds the current playlist to the rows and scrolls to the row saved by savePlaybackState. It
     * then consumes any auto-play request. Playback starts only when the service is loading, or is
     * paused on a different list, so a service playing any list, or paused on this one, is left
     * alone.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        if (this.trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio426942);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own file, unlike getAppPreferences. listIndex defaults
        // to 0, the top row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            // make sure the row is visible
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // if we have a playlist to restore, continue playing whatever
        // the user has selected
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isLoading() ||
                        (audioService.isPaused() && !playlistMatches)) {
                    playTrack( autoPlayTrack );
                }
                // The explicit track is cleared even when nothing started, so it fires at most
                // once. The early return keeps both flags when neither request exists.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isLoading() ||
                        (audioService.isPaused() && !playlistMatches)) {
                    playTrack( 0 );
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the per-activity file
     * that holds the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.allefen.jassmanak.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE and defaults to OFF when the key is absent. The fallbacks to the playlist,
     * the service or OFF apply only if the preferences object is null. In this class only
     * setRepeatMode writes the key, using name(), so valueOf reads back a valid constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();

        Playlist.RepeatMode repeatMode = (prefs != null) ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name())) :
                null;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode, applied to PLAYLIST_MODE with SEQUENTIAL as the default.
     * setShuffleMode is the writer in this class.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();

        Playlist.ShuffleMode shuffleMode = (prefs != null) ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. When a list exists,
     * it also stores the playlist's player state and current index. Called from onPause and before
     * a refresh, so refreshTrackList can scroll back to the row.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // get current index of first visible item
        int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (visibleIndex == RecyclerView.NO_POSITION) {
            visibleIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            // save it
            if (editor != null) {
                editor.putInt("listIndex", visibleIndex);
                // save the current index of the current list if there is one
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.playerState.name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Means the service's list matches this activity's list, not that audio is sounding: a paused
     * or stopped service on the same list still counts. It is false with no service or no
     * playlist.
     */
    private boolean isPlaylistPlaying() {
        // if we're not connected to a Service we're not playing
        if (audioService == null) {
            return false;
        }

        boolean isPlaying = false;

        if (playlist != null) {
            // are we playing the same folder as the loaded folder?
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlaying = playlist.matches(servicePlaylist);
        }

        return isPlaying;
    }

    /**
     * Before Android 6.0 there is no separate write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE rules out
     * ringtones.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu is not built yet, the spin is deferred through progressWhenReady, and
     * onCreateOptionsMenu starts it.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView( refreshMenuItem, R.layout.menu_refresh_progress );
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the deferral too, so a menu built later does not start spinning after the work has
     * finished.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView( refreshMenuItem, null );
        }
        progressWhenReady = false;
    }

    /**
     * Syncs the controls with the service. When the service plays this list, the seek bar is
     * enabled with the track duration as its maximum, times are shown with -1 as 0:00, and the
     * one-second updater starts while playing. Otherwise everything goes back to idle: a disabled
     * bar, the play button, 0:00 times, the no_track title, no blinking and redrawn rows.
     */
    private void updatePlayerControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                // activate seek bar
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title is written only when nothing real is showing, or when the
                    // view reference was dropped, as playTrack and onStop do to force a fresh
                    // title. Otherwise text from the now-playing broadcast stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ?
                            TimeFormat.format(duration) :
                            "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on every call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // only seek if user seeked, not because progress was updated.
                        if (fromUser && audioService != null) {
                            // seek only if we're playing the same thing that's in the
                            // music service.
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            // The time label follows the thumb even when the seek is not sent
                            // because another list is playing.
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        /* Nothing */
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        /* Nothing */
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // deactivate seekbar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // show play button
                updatePlayPauseVisibility(false);

                // set progress bars
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                // turn off blinking
                stopBlinking();

                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the list itself reaches the manager through
     * setLoadedPlaylist, which is set before the intent is sent.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.allefen.jassmanak.Audio426942.PlaylistManager.action.SAVE",
                null, this, Audio426942_PlaylistManager.class);
        save.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME",
                "Audio426942_playlist.json");
        Audio426942_PlaylistManager.setLoadedPlaylist( playlist );
        startService(save);
    }

    /**
     * Does nothing until the time view has been looked up. After that, it leaves the time visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    // hand a freshly loaded playlist to the service, keeping the track it plays
    private void adoptLoadedPlaylist(Playlist loaded) {
        // If the service has no list, the loaded one is handed over directly. If the service's
        // list is neither the same as the screen's list nor a match for the loaded one, the method
        // returns and the service keeps its own list. At both call sites the field already points
        // at the loaded list, so sameAs compares against it.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // service is playing OTHER than the one we loaded
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }

                    // The service's own index is trusted only if its item is the track actually
                    // playing. Otherwise the loaded list is searched for that item, then for its
                    // URL. Example: the service plays an item at index 4 whose URL sits at index 2
                    // in the loaded list, so index 2 becomes current there.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                        !AudioItem.sameTrack( servicePlaylist.getItem( currentTrack ),
                                audioService.getCurrentItem() ) ) {
                        // if the currently playing track isn't known
                        // then look through the list loaded for that track.
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            currentTrack = loaded.indexOf(oldItem);
                            if (currentTrack == -1) {
                                currentTrack = loaded.indexOf(oldItem.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (loaded.isValidIndex( currentTrack )) {
                        loaded.setCurrentIndex(currentTrack);
                    }
                }
                // The loaded list records the service's playback state before the service receives
                // it.
                loaded.playerState = audioService.getState();
            }
            // tell service the playlist we're playing
            audioService.setPlaylist( loaded );
            audioService.trackIndex = 0;
        }
    }

    // PlaylistAdapter.ItemClickListener
    @Override
    public final void onItemClick(int index) {
        // Negative positions are ignored. Other indexes go to playTrack, which does nothing for
        // indexes the adapter cannot resolve.
        if (index < 0) {
            // invalid, do nothing
            return;
        }

        // if we're connected to the service, then we can communicate with
        // it and start the Intent we would use if the user clicked the
        // playButton. The service will take over from there.
        playTrack( index );

        String eventId = Audio426942.this.getAnalyticsEventName();
        String eventLabel = this.getActivityTitleForAnalytics();
    }

    // PlaylistAdapter.ItemContextMenuListener
    @Override
    public final void onItemContextMenu(ContextMenu contextMenu, int position) {
        // Builds the row menu with the group id as the action and the row position as the item id;
        // onContextItemSelected decodes that pair. Track info needs a real item, and the ringtone
        // entry also needs a phone radio.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // group 6: track info
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneRadio()) {
                contextMenu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(2,
                        position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(3,
                        position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(4,
                        position, 0, R.string.audio_context_menu_share);
            }

            // Groups 11 to 19 are the cache actions, offered for what the cache service says of
            // the row's url; without the service only the two downloads are offered.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                // Example: a downloaded row in PAUSED state counts as active, so it gets resume,
                // stop, restart and delete, but not play or the download entries.
                CacheItem.CacheState state = (cacheService != null) ?
                        cacheService.getItem(audioItem.url).state : CacheItem.CacheState.NONE;
                boolean downloaded = cacheService != null && cacheService.isDownloaded(audioItem.url);
                boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
                boolean playing = state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING;
                boolean active = playing || state == CacheItem.CacheState.PAUSED;
                if (!downloaded && !downloading) {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (downloaded && !active) {
                    contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                if (state == CacheItem.CacheState.PAUSED) {
                    contextMenu.add(15, position, 0, R.string.audio_context_menu_resume);
                }
                if (playing) {
                    contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (active) {
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
                if (downloaded) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio426942_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this,
                "material" );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsThenApply. The result
     * code is not used; access is checked again instead, and the stored request continues only if
     * both pending values are set. Other request codes go straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {

            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applyToneWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this list to the service and sends the current index, or 0 with no list; without
     * a binding the tap does nothing. Previous and next go to the service only when it plays this
     * list. Otherwise they move this list's selection and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {
            // if we're connected to the service, then we can communicate with
            // it and start the Intent we would use if the user clicked the
            // playButton. The service will take over from there.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;

                Intent intent = new Intent( audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // The index is this list's current selection, which previous and next move while
                // the service is on another list.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.allefen.jassmanak.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.allefen.jassmanak.extra.PLAYER_TYPE", 0);
                startService(intent);

                String eventId = Audio426942.this.getAnalyticsEventName();
                String eventLabel = this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent( audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent( audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // if we're connected to the service, then we can communicate with
            // it and start the Intent we would use if the user clicked the
            // playButton. The service will take over from there.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent( audioService.getPreviousAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio426942.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {

            // if we're connected to the service, then we can communicate with
            // it and start the Intent we would use if the user clicked the
            // playButton. The service will take over from there.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent( audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio426942.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes, starting from the stored value. Repeat cycles
            // OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each change shows a toast.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = getSavedRepeatMode();
            switch(repeat) {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Starts true, so every known group counts as handled even when its action is skipped for
        // lack of a playlist or service.
        boolean handled = true;

        // get id of the menu item, which is the track index
        int id = item.getItemId();

        // The item id is the track index, as set up in onItemContextMenu, and the group id
        // picks the action. Unknown groups go to the superclass.
        if (id != -1) {
            int groupId = item.getGroupId();
            switch( groupId ) {
                // Only stores the item and opens the progress dialog. onPrepareDialog for dialog 3
                // starts the actual lookup from pendingItem.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem( id );
                        if (audioItem != null) {
                            boolean isStream = audioItem.source.isLive();
                            // show message
                            pendingItem = audioItem;
                            showDialog( 3 );
                        }
                    }
                    break;
                // Sound groups first check write-settings access. With access they go straight to
                // the storage-permission step; without it they pass through the settings screen.
                // The group number travels along as the request code.
                case 1: // ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            applyToneWithStoragePermission(1, id);
                        } else {
                            requestWriteSettingsThenApply(1, id);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            applyToneWithStoragePermission(2, id);
                        } else {
                            requestWriteSettingsThenApply(2, id);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            applyToneWithStoragePermission(3, id);
                        } else {
                            requestWriteSettingsThenApply(3, id);
                        }
                    }
                    break;
                // Sharing builds text from the chosen row, falls back to the app label when the
                // text comes out empty, and sends it as plain text.
                case 4: // share
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem( id );
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackTitleId));
                                }
                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType( "text/plain" );
                                sendIntent.putExtra( android.content.Intent.EXTRA_TEXT, nowPlayingText );
                            } else {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText( this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Builds a PLAY intent for AudioService naming the track, playlist id, manager
                // prefix and title, plus a pending intent that reloads the saved playlist. The
                // PLAY intent is then wrapped as the pending intent to fire after the download.
                // Each PendingIntent gets its own IdGenerator request code, so the system does not
                // return an earlier one with old extras.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem( id );
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.source.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent play = new Intent("com.allefen.jassmanak.audio.action.PLAY",
                                    null, this, AudioService.class );
                            play.putExtra( "com.allefen.jassmanak.extra.TRACK_INDEX", id );
                            play.putExtra( "com.allefen.jassmanak.extra.PLAYER_TYPE", 0 );

                            if (currentPlaylist != null) {
                                play.putExtra("com.allefen.jassmanak.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            play.putExtra("com.allefen.jassmanak.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio426942_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                play.putExtra("com.allefen.jassmanak.extra.TITLE", title);
                            }

                            Intent load = Audio426942_PlaylistManager.createLoadIntent(this,
                                    "Audio426942_playlist.json" );
                            play.putExtra("com.allefen.jassmanak.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(), load, 0));

                            PendingIntent autoplay = PendingIntent.getService( this,
                                    requestCode, play, 0 );
                            // A bound cache service takes the download directly. Without the
                            // binding, the same request goes as a DOWNLOAD intent with the
                            // autoplay flag and the pending intent as extras.
                            if (autoplay != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.url, false,
                                            true, autoplay);
                                } else {
                                    Intent download = new Intent("com.allefen.jassmanak.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.allefen.jassmanak.extra.FROM_URI", audioItem.url);
                                    download.putExtra("com.allefen.jassmanak.extra.AUTOPLAY", true);
                                    download.putExtra("com.allefen.jassmanak.extra.AUTOPLAY_INTENT", autoplay);
                                    startService(download);
                                }

                                String eventId = Audio426942.this.getAnalyticsEventName();
                                String eventLabel = this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url);
                            } else {
                                Intent download = new Intent("com.allefen.jassmanak.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.allefen.jassmanak.extra.FROM_URI", audioItem.url);
                                download.putExtra("com.allefen.jassmanak.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it this choice does nothing.
                case 13: // stop download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Play and resume both go through playTrack with the row index.
                case 14:
                case 15: // play
                    playTrack( id );
                    String eventId = Audio426942.this.getAnalyticsEventName();
                    String eventLabel = this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this list and the row is its
                // current track. Other rows are ignored.
                case 16: // pause
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart( false );
                        Intent play = new Intent( audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(play);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart( false );
                        Intent play = new Intent( audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(play);
                    }
                    break;
                // On the current track of the playing list, restart seeks to 0 and also zeroes the
                // cached progress. On other rows only the cached progress is zeroed, which needs
                // the cache binding. The rows are redrawn when either happened.
                case 18: // restart
                    if (audioService != null && playlist != null) {
                        boolean adapterInvalid = false;
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart( false );
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.urlAt(id), 0);
                            }
                            adapterInvalid = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.urlAt(id), 0);
                            adapterInvalid = true;
                        }

                        if (adapterInvalid) {
                            RecyclerView.Adapter adapter = this.trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the bound cache service, or with a DELETE intent when the
                // service is not bound.
                case 19: // delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent delete = new Intent("com.allefen.jassmanak.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.allefen.jassmanak.extra.FROM_URI", audioItem.url);
                                startService(delete);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
            }
        } else {
            handled = false;
        }

        // Unknown groups, and items with id -1, go to the superclass.
        return (handled == false) ? super.onContextItemSelected( item ) : true;
    }

    /**
     * Builds the screen and decides how the playlist arrives. The controls are wired only after
     * the stub inflates, because the buttons live in the inflated layout. Saved state restores the
     * track-info fields, the status text and the menu flags. When the playlist manager is idle, an
     * expandable list is loaded from its saved file and any other list is built from resources at
     * once; when the manager is busy, this method sends no new request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio426942_activity_title);

        // Inflates the player controls into the stub. An inflated id of NO_ID keeps the layout's
        // own root id, music_controls, which the code looks up later.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation yields no view, the stub is hidden and the lookups below find no
            // buttons to wire.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // set up play button to start our service
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // set up pause button to pause the service
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // set up previous button to go to previous track
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // set up next button to go to next track
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // set up shuffle buttons
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // trackList is used without a null check below, so the layout must contain the recycler
        // view.
        this.trackList = findViewById(R.id.recycler);

        // use this setting to improve performance
        trackList.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        boolean tryLoadPlaylist = true;

        if (fallbackTitleId == -1) {
            fallbackTitleId = AppLabels.getLabel( this );
        }

        // These keys match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem =
                    savedInstanceState.getParcelable( "GettingTrackInfo");
            // A restored lookup cancels the normal load age, so the later schedule passes 0.
            tryLoadPlaylist = (pendingItem != null) ? false : tryLoadPlaylist;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // handle the case where the status gets changed before it is displayed
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // The launcher may ask for a track to auto-play, once: a recreation brings the intent
            // back. This is held until the service binds.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent. The spinner is
        // restored only for an expansion.
        if (Audio426942_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Audio426942_track_types,
                    R.array.Audio426942_track_files);
            if (playlistExpandable) {
                needsRefresh = true;

                // one day
                long cacheTimeout = 86400000L;

                // Example: a fresh start with no dialog gives one day, 86400000 ms. Restoring an
                // open info dialog or a pending lookup gives 0.
                long cacheMillis = (!showingTrackInfo && tryLoadPlaylist) ? cacheTimeout : 0L;
                scheduleLoadPlaylist(cacheMillis);
            } else {
                // Lists that need no expansion are built straight from the resource arrays with
                // the stored modes, so the rows appear without waiting for a broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.appSourceId = "Audio426942/playlist_856147_686881_426942";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .fromResources(this,
                                R.array.Audio426942_track_files,
                                R.array.Audio426942_track_titles,
                                R.array.Audio426942_track_descriptions,
                                R.array.Audio426942_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.playlistId = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // On recreation, playlistExpandable and needsRefresh already came from the saved
            // state, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Audio426942_track_types,
                        R.array.Audio426942_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio426942_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachTo(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView, so onPrepareDialog and
     * onSaveInstanceState can reach its children; closing it either way clears showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog. Cancelling it stops the lookup and removes the
     * dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        ProgressDialog progress;

        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from( this
                ).inflate( R.layout.audio_track_info, null );

                builder = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        } );
                dialog = builder.create();
                break;
            case 3: // getting track info
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        } );
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share item is either pinned to the toolbar or removed. The refresh item is kept only
     * when needsRefresh is set, and a spinner deferred by startRefreshSpinner starts here once the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // set up share action
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // set up refresh action in toolbar
        if (needsRefresh) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This overload belongs to the superclass.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ads are attached again once the delayed load is ready.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachTo(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the lookup and drops pendingItem and the service reference. On recreation,
     * onSaveInstanceState has already stored pendingItem by this point.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the list position before expanding again. Stop sends the stop action when
     * bound. Shuffle items stay unhandled and also reach the superclass, and repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = false;

        switch( id ) {
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;
            case R.id.refresh:
                // save current playback position
                savePlaybackState();
                expandPlaylist();

                String eventId = Audio426942.this.getAnalyticsEventName();
                String eventLabel = this.getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {

                    Intent intent = new Intent( audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            case R.id.share:
                // Share prefers the service's title, unless that title is the no_track text, and
                // adds the URL after a space when the item shows it. Without a service track, it
                // builds text from this list's current item. Empty text falls back to the app
                // label.
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {

                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = (audioService != null) ?
                            audioService.getCurrentItem() : null;
                    if (audioItem != null) {
                        String trackUrl = "";

                        if (audioItem.showsUrl()) {
                            nowPlayingText = (nowPlayingText.length() > 0) ? nowPlayingText + " " : nowPlayingText;
                            trackUrl = audioItem.url;
                            nowPlayingText += trackUrl;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(
                        playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackTitleId));
                }

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType( "text/plain" );
                sendIntent.putExtra( android.content.Intent.EXTRA_TEXT, nowPlayingText );
                startActivity(sendIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // the menu item is still passed on to the superclass
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
        }

        // Unhandled items return the superclass result; handled ones return true.
        return !handled ? super.onOptionsItemSelected(item) || handled : handled;
    }

    /**
     * Saving here keeps the list position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown, including when the system restores one after
     * recreation. For dialog 2, each section's heading, rule and text are shown when its field is
     * non-empty and hidden otherwise, and a missing title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch( id ) {
            case 2: // track info
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById( R.id.title_text );
                    if (titleText != null) {
                        titleText.setText( (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title ) );
                    }
                    // set artist if we have it
                    View heading = trackInfoView.findViewById( R.id.artist_heading );
                    View line = trackInfoView.findViewById( R.id.artist_line );
                    TextView tv = trackInfoView.findViewById( R.id.artist_text );
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if (line != null) {
                            line.setVisibility( View.VISIBLE );
                        }
                        if (tv != null) {
                            tv.setText( trackInfoArtist );
                            tv.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility( View.GONE );
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility( View.GONE );
                        }
                    }

                    // set album if we have it
                    heading = trackInfoView.findViewById( R.id.album_heading );
                    line = trackInfoView.findViewById( R.id.album_line );
                    tv = trackInfoView.findViewById( R.id.album_text );
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText( trackInfoAlbum );
                            tv.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility( View.GONE );
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility( View.GONE );
                        }
                    }

                    // set year if we have it
                    heading = trackInfoView.findViewById( R.id.year_heading );
                    line = trackInfoView.findViewById( R.id.year_line );
                    tv = trackInfoView.findViewById( R.id.year_text );
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText( trackInfoYear );
                            tv.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility( View.GONE );
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility( View.GONE );
                        }
                    }

                    // set shoutcast if we have it
                    heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    line = trackInfoView.findViewById( R.id.shoutcast_line );
                    tv = trackInfoView.findViewById( R.id.shoutcast_text );
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText( trackInfoShoutcast );
                            tv.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility( View.GONE );
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility( View.GONE );
                        }
                    }

                    // now set the description if we have it
                    heading = trackInfoView.findViewById( R.id.description_heading );
                    line = trackInfoView.findViewById( R.id.description_line );
                    tv = trackInfoView.findViewById( R.id.description_text );
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText( trackInfoDescription );
                            tv.setVisibility( View.VISIBLE );

                            // The scroll is posted so it runs after the dialog has laid out its
                            // text.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview );
                            if (scrollView != null) {
                                scrollView.post( new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility( View.GONE );
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility( View.GONE );
                        }
                    }
                }
                break;
            case 3: { // getting track info
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams get server metadata through an HTML fetch. Other tracks read
                    // tags from the asset or URL. Every path removes this progress dialog when it
                    // ends.
                    if (audioItem.source.isLive()) {
                        // A URL recorded as bad skips the fetch and shows the dialog at once with
                        // empty metadata, so only the title and description appear.
                        if (isNotLastBadUrl(audioItem.url)) {
                            pendingItem = audioItem;
                            HtmlFetchTask.TrackListener receiver = new Audio426942TrackListener(this, audioItem);

                            HtmlFetchTask fetchTask = new HtmlFetchTask(receiver);
                            infoTask = fetchTask;
                            fetchTask.execute(new String[]{audioItem.url});
                        } else {
                            showTrackInfoDialog(audioItem, ShoutcastInfo.empty() );
                        }
                    } else {
                        // not live, get tags from track
                        pendingItem = audioItem;
                        InfoCallback receiver = new Audio426942TrackInfoCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(receiver);
                            infoTask = assetTask;
                            try {
                                String url = audioItem.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets live under the playlist folder when one is set. Otherwise,
                                // or with no list yet (restored after a rotation while it still
                                // loads), the URL is the asset path.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                // Example: folder tracks and URL a.mp3 open tracks/a.mp3 from the
                                // assets.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // An asset that cannot be opened clears the lookup state before
                                // the item's runnable is posted.
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio426942TrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            MetadataFetchTask fetchTask = new MetadataFetchTask(receiver);
                            infoTask = fetchTask;
                            fetchTask.execute(new String[]{audioItem.url});
                        }
                    }
                } else {
                    // No pending item
                    if (handler != null) {
                        // With nothing pending, an error runnable is posted instead of starting a
                        // lookup.
                        handler.post(new Audio426942TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * agrees with the icons. Any shuffle mode other than SEQUENTIAL checks the on entry.
     */
    @SuppressWarnings("SyntheticAccessor")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleId;
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        shuffleId = R.id.shuffle_mode_off;
                        break;
                    default:
                        shuffleId = R.id.shuffle_mode_on;
                        break;
                }
                item = shuffleMenu.findItem(shuffleId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                int repeatId;
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                switch (repeat) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                }
                item = repeatMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ones applyToneWithStoragePermission uses. A grant applies the
     * sound for pendingTrackIndex, and a denial does nothing. The pending fields are cleared
     * afterwards for every code, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            String[] permissions,
                                            int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, a manager status of EXPANDED triggers a new expansion, and SAVED
     * schedules a load that accepts data up to one day old. Other statuses leave the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio426942_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    scheduleLoadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Records that the instance is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key matches a read in onCreate. The scroll offset is written only while dialog 2 shows,
     * so otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the track info state so it can be restored.
        if (pendingItem != null) {
            // pendingItem is stored only while a lookup is pending. Otherwise the key is absent
            // and onCreate reads null.
            savedInstanceState.putParcelable( "GettingTrackInfo", pendingItem );
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if (scrollView != null) {
                // The offset comes from the live scroll view, so reopening after recreation lands
                // where the reader left off.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean( "StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean( "NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services only when neither a binding nor a bind request exists, then registers
     * each receiver once. updatePlayerControls runs before the binding arrives, so the controls
     * start idle and onServiceConnected refreshes them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        // connect to our service
        if (serviceBound == false && serviceBindRequested == false) {
            serviceBindRequested = true;
            // The START intent carries player type 0. BIND_AUTO_CREATE creates the service if it
            // is not already running.
            Intent intent = new Intent( "com.allefen.jassmanak.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra( "com.allefen.jassmanak.extra.PLAYER_TYPE", 0 );
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null. onStop unregisters and nulls each
        // one, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.allefen.jassmanak.broadcast.STATE_CHANGED");
            filter.addAction("com.allefen.jassmanak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.allefen.jassmanak.broadcast.POSITION_CHANGED");
            filter.addAction("com.allefen.jassmanak.broadcast.TRACK_CHANGED");
            filter.addAction("com.allefen.jassmanak.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.allefen.jassmanak.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.allefen.jassmanak.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.allefen.jassmanak.Audio426942.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.allefen.jassmanak.Audio426942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.allefen.jassmanak.Audio426942.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.allefen.jassmanak.Audio426942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.allefen.jassmanak.Audio426942.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter );
            }
        }

        updatePlayerControls();
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding, the sync task is cancelled, the services are unbound and each receiver is
     * unregistered. The cached title and seek bar references are dropped, so the next start looks
     * them up again.
     */
    @SuppressWarnings("SyntheticAccessor")
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && Audio426942_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The flags are cleared even if onServiceConnected never ran, so the next onStart binds
        // again.
        if( serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            cacheServiceBound = false;
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The blinker holds this screen; the next connection starts it again for a paused track.
        stopBlinking();

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * -1 means no swatch, so the panel keeps its color. The text color still goes to
     * applyToolbarTheme, where -1 selects the theme-derived color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            // set music panel color to match
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every service broadcast unless the service holds this activity's list, so playback
     * of another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // not playing anything, so ignore
            boolean isPlaying = isPlaylistPlaying();
            if (!isPlaying) {
                return;
            }

            if ("com.allefen.jassmanak.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.allefen.jassmanak.extra.STATE");
                intent.getIntExtra("com.allefen.jassmanak.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title with pause visible and the time reset. Playing
                // refreshes all controls and restarts the position updater. Paused shows play and
                // starts blinking. Stopped zeroes the bar and time, shows play and clears any real
                // title. The rows are redrawn after every state change.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch(state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();

                        // set seekbar to 0
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // set current time
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseVisibility(true);

                        stopBlinking();
                        break;
                    case Paused:
                        // make sure playButton shows with pause button hidden.
                        updatePlayPauseVisibility(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // set current time
                        setCurrentTimeText("0:00");

                        // make sure playButton shows with pause button hidden.
                        updatePlayPauseVisibility(false);

                        // turn off blinking
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle( "" );
                        }
                        break;
                    default:
                        break;
                }

                // refresh the list to make sure we show all that's changed
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.allefen.jassmanak.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions apply only while the seek bar reference is held. onStop drops it, and
                // updatePlayerControls looks it up again.
                if (seekBar != null) { // slider is visible
                    int seekPosition = intent.getIntExtra(
                            "com.allefen.jassmanak.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.allefen.jassmanak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While the service is stopped, a real title is blanked
                // rather than replaced, and no_track stays as it is.
                String text = intent.getStringExtra("com.allefen.jassmanak.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // hide this when stream stops temporarily
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // erase if not reset already
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.allefen.jassmanak.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.allefen.jassmanak.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.allefen.jassmanak.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle( errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.allefen.jassmanak.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.allefen.jassmanak.SetRingtoneService.ERROR".equals(action) ) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean serviceFollowsList = false;

            String action = intent.getAction();
            // On PLAYLIST_LOADED, serviceFollowsList is decided before the field is replaced,
            // because it compares the service's list with the list shown until now.
            if ("com.allefen.jassmanak.Audio426942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // if the service has no playlist or plays the one we have loaded,
                // hand it the newly loaded one afterwards.
                serviceFollowsList = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches( playlist)) );

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // plist is what we loaded from storage
                Playlist plist = Audio426942_PlaylistManager.getLoadedPlaylist();

                // use this loaded list if one was saved
                if (plist != null) {
                    // The loaded list takes the stored modes and is reconciled with the service,
                    // redrawn and saved back through the manager. It is handed to the service when
                    // the service followed the old list, and the controls and blinking then match
                    // the result.
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptLoadedPlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    savePlaylist();

                    // make the loaded list the playlist to actually play
                    if (serviceFollowsList) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updatePlayerControls();

                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {

                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.allefen.jassmanak.Audio426942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A not-loaded result falls back to expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.allefen.jassmanak.Audio426942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // if the service has no playlist or plays the one we have loaded,
                // hand it the newly expanded one afterwards.
                serviceFollowsList = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches( playlist)) );

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // plist is what was expanded
                Playlist plist = Audio426942_PlaylistManager.getLoadedPlaylist();

                // Same handover as for a loaded list, without the save, because the expand request
                // already asked the manager to save after expanding.
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptLoadedPlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // make the loaded list the playlist to actually play
                    if (serviceFollowsList) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The spinner stops on expansion even when no list came back.
                stopRefreshSpinner();
            } else if ("com.allefen.jassmanak.Audio426942.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.allefen.jassmanak.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // Only an expanding error needs handling here, to stop the spinner that
                    // expandPlaylist started.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);

                    switch(state) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and playback, reading the activity's fields from
     * a background thread. For each row with a downloaded file, fileConfirmed decides whether a
     * pinned item keeps its downloaded mark, and whether a DOWNLOADED item is marked again or
     * reset to NONE. Queued items are retried when caching is allowed. If any entry changed, the
     * rows are redrawn when the task finishes.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio426942 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean updated = false;

            Playlist editPlaylist = activity.playlist;
            if(editPlaylist != null && activity.cacheService != null) {
                boolean onWifi = NetworkUtils.isOnWifi();
                boolean downloadPermitted = NetworkUtils.isCacheAllowed();

                if (activity.audioService != null) {
                    // With a service, rows marked PLAYING or STREAMING that are not the current
                    // track of this list become STOPPED. The current track is marked STREAMING,
                    // PLAYING or PAUSED from the service state. Example: downloaded item A is
                    // still marked PLAYING from before while B now plays, so A becomes STOPPED and
                    // B PLAYING.
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // get currently-playing item
                    AudioItem currentItem = (samePlaylist) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String itemUrl = audioItem.url;
                            boolean current = audioItem.matches(currentItem);

                            // Check to see if the downloaded file for this item exists
                            if (activity.cacheService.isDownloaded(itemUrl)) {

                                // get data about cached item
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);

                                if (cacheItem.pinned) {
                                    // items kept offline stay marked downloaded only
                                    // while their file is still present
                                    boolean fileConfirmed = onWifi && activity.cacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.filePath) )
                                                    .exists();

                                    if (!fileConfirmed) {
                                        activity.cacheService.setDownloaded(itemUrl, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileConfirmed = onWifi && activity.cacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 &&
                                            new File(activity.cacheService.getFilePath( cacheItem.filePath ) )
                                                    .exists();

                                    if (fileConfirmed) {
                                        activity.cacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Retries only when NetworkUtils allows caching, the item can be
                                // downloaded, and it is not live.
                                if (downloadPermitted && state == CacheItem.CacheState.QUEUED) {
                                    // re-attempt download
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !current)) {

                                    // this item is not, in fact, currently playing,
                                    // so set its status to STOPPED
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // ensure item that is currently playing is marked accordingly.
                            if (samePlaylist && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // without an audioService, we can't update progress
                    int size = activity.playlist.size();
                    // This loop repeats only the file checks; without a service, the playback
                    // markers are left alone.
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String itemUrl = audioItem.url;

                            // Check to see if the downloaded file for this item exists
                            if (activity.cacheService.isDownloaded(itemUrl)) {

                                // get data about cached item
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);

                                if (cacheItem.pinned) {
                                    // items kept offline stay marked downloaded only
                                    // while their file is still present
                                    boolean fileConfirmed = onWifi && activity.cacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.filePath) )
                                                    .exists();

                                    if (!fileConfirmed) {
                                        activity.cacheService.setDownloaded(itemUrl, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileConfirmed = onWifi && activity.cacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 &&
                                            new File(activity.cacheService.getFilePath( cacheItem.filePath ) )
                                                    .exists();

                                    if (fileConfirmed) {
                                        activity.cacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The Boolean reaches onPostExecute as the task result.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            // onStop cancels the task, so a result that arrives after that does not touch the
            // rows.
            Boolean updated = (Boolean)result;

            // only update if we can work with the UI and have changes to report
            if (!isCancelled() && updated && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
