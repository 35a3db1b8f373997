/*
 * Runs one audio playlist screen. It shows the tracks in a list with play, pause, previous, next,
 * shuffle and repeat controls, drives playback through a bound audio service, and lets a bound
 * cache service track downloads. onCreate either builds the playlist from resource arrays or asks
 * the playlist manager service to load or expand it, and that result later arrives through a local
 * broadcast. onStart binds both services and registers the receivers; onStop saves an expandable
 * list, unbinds and unregisters. Long-press menus set system sounds through a two-step permission
 * flow, control cached downloads, or open a track-info dialog filled by background metadata tasks.
 */
package com.allefen.jassmanak;

import android.Manifest;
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

public class Audio426932 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it with this activity and
     * the key "material".
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    /**
     * Background colour taken from the toolbar swatch and painted on the music controls; it is
     * only replaced when onToolbarSwatchReady gets a value other than -1.
     */
    private int toolbarColor;

    /**
     * Label resource used in share text when no track text is available; it is -1 until onCreate
     * fills it from AppLabels.getLabel(this).
     */
    int fallbackTitleId = -1;

    /**
     * Sound type waiting for a permission, held as menu group 1, 2 or 3; those same numbers serve
     * as the storage-permission request codes. A value of -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row the pending sound type applies to. onActivityResult and
     * onRequestPermissionsResult read it back, and it is then reset to -1 together with
     * pendingRequestCode.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a quick second message replaces the text of the first
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Colour for the play, pause, previous and next icons and for the time and title text. This
     * starting value stays until applyToolbarColors resolves one from the theme or the swatch.
     */
    private int accentColor = -536870913;
    /**
     * Colour of the shuffle and repeat indicators in their off state. applyToolbarColors sets it
     * equal to accentColor first and then asks the theme for a tint.
     */
    private int tintColor = -536870913;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrackAt binds again
     * while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time. onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Tracks the cache connection; cacheConnection sets and clears it.
     */
    private boolean cacheBound;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Switches for the long-press and toolbar entries. Each one is checked when the menu is built
     * and checked again when an entry is picked.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Bound audio service. It is null until playerConnection connects and null again after
     * onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Bound cache service. While it is null, the download, delete and cache-and-play actions send
     * intents that start AudioCacheService instead of calling it.
     */
    private AudioCacheService cacheService;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Running track-info lookup. It is cancelled when the waiting dialog is cancelled or the
     * activity is destroyed, and showTrackInfo and endTrackInfoLookup set it to null.
     */
    LoaderTask metadataTask;
    /**
     * Compared by isNotLastBadUrl, so a live URL whose status page gave nothing is not fetched
     * again. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadUrl;

    /**
     * Playlist shown in the list. The manager's loaded list replaces it on LOADED and EXPANDED
     * broadcasts, and the service's own list object replaces it when onServiceConnected finds that
     * the two match.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays hold entries that need expanding. It decides whether onRestart
     * reloads and onStop saves the list, and it survives recreation as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first row once both a playlist and the service exist. Whichever of
     * refreshPlaylistView or onServiceConnected acts on it clears it.
     */
    private boolean autoPlayPending;
    /**
     * Row to start, taken from the launching intent's "AutoPlayTrack" extra, or -1 for none. It
     * takes precedence over autoPlayPending and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    private AudioServiceReceiver audioReceiver;
    private AudioCacheManager cacheManager;

    /**
     * Content view of the track-info dialog. It is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is parcelled into saved state, and finding it again
     * after recreation marks a lookup that was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Texts the track-info dialog shows. showTrackInfo fills them, onSaveInstanceState stores them
     * and onCreate restores them, so the dialog reads the same after rotation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. It is captured on save and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the track-info dialog is meant to be up. The OK button and cancel clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Set when the refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner when it finds this flag set.
     */
    private boolean progressWhenReady;

    /**
     * Views looked up lazily on first use. onStop drops trackTitleView and seekBar, so the next
     * use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Last text put on the title view, kept even if the view was missing. It is compared with the
     * no_track string to tell a real title from the placeholder, and saved as "StatusText".
     */
    private String statusText;
    /**
     * Obtained in onCreate; each receiver here is registered on it in onStart and removed in
     * onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Refresh item of the options menu, or null when the menu has none or removed it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh item in the options menu; it is true for a playlist that needs expanding.
     */
    private boolean needRefreshAction;

    /**
     * Cache reconciliation started by cacheConnection; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Request code for the system write-settings screen. It differs from 1, 2 and 3, which are the
     * storage-permission request codes, so onActivityResult can tell this request apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids. The group says which action an entry is, and the entry's item id
     * carries the playlist row, so onContextItemSelected routes on getGroupId and reads the row
     * from getItemId.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE_CONTEXT = 4;
    private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_ADD = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_CACHE_PLAY = 14;
    private static final int MENU_GROUP_CACHE_RESUME = 15;
    private static final int MENU_GROUP_CACHE_PAUSE = 16;
    private static final int MENU_GROUP_CACHE_STOP = 17;
    private static final int MENU_GROUP_CACHE_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Managed dialog ids passed to showDialog; onCreateDialog builds each dialog and
     * onPrepareDialog fills it.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static String getAnalyticsEventName()
    {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Runs on each BlinkTimer tick: it applies the current flag and then flips it. Because the
        // flag starts false, the first tick hides the time and the second shows it, until
        // stopBlinking forces the time visible.
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility to apply on the next blink tick.
     */
    private boolean blinkVisible = false;

    /**
     * Handler for the thread that builds the activity; the track-info callbacks use it to run
     * dialog work on that thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the audio options menu, then pins the share action to the toolbar or removes
        // it, and keeps the refresh item only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // The item is remembered so startRefreshSpinner and stopRefreshSpinner can swap its
            // action view. A spinner requested before the menu existed is started here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            // Cleared so the spinner methods do nothing while there is no refresh item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // True for the cases handled fully here. The shuffle cases leave it false, so after
        // changing the mode the item is still passed to the superclass handler.
        boolean didOperation = false;

        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.share:
            {
                // Share text is taken in this order: the service's current title plus the item's
                // URL if the item shows one, else the playlist's current item, else the app label.
                // For example, a title "Song" with a shown URL gives the listening_to text for
                // "Song", then a space, then the URL.
                String lastHeard = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getTrackTitle();
                    // A title equal to the no_track placeholder is skipped, so the placeholder is
                    // not shared as if it were a song.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        lastHeard = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.showsUrl())
                    {
                        if (lastHeard.length() > 0)
                        {
                            lastHeard += " ";
                        }
                        lastHeard += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Used when the service has no track but the list has a current row.
                    lastHeard = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (lastHeard.length() == 0)
                {
                    // Last fallback, used when neither the service nor the list gave any text.
                    lastHeard = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackTitleId));
                }

                // Offer to share last heard
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, lastHeard);
                startActivity(sharingIntent);

                return true;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    // The stop request is sent as a start command carrying the service's own stop
                    // action and class, not as a direct call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                didOperation = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                // Neither shuffle case passes a message, so the menu shows no toast, unlike the
                // shuffle button in onClick.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat changes from the menu need a playlist. The repeat button in onClick
                // applies the mode even without one.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    didOperation = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    didOperation = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    didOperation = true;
                }
                break;
            }

            case R.id.goto_current_track:
            {
                // Only a toast is shown here; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                didOperation = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved first so refreshPlaylistView can return to the same
                // row when the expanded list arrives.
                savePlaylistPosition();
                // Starts an expansion through the playlist manager and shows the spinner until an
                // EXPANDED broadcast or an expansion error arrives.
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                didOperation = true;
                break;
            }
        }

        // Unhandled items and the shuffle items go to the superclass.
        if (!didOperation)
        {
            return super.onOptionsItemSelected(item);
        }
        else
        {
            return true;
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) return;

        // Selects the row and asks the service to play it. Without a bound service, playTrackAt
        // only sets the current index.
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int itemIndex)
    {
        // Entries are offered only for a valid row. Each entry uses its action group and the row
        // index as item id, so the selection handler can find the row again.
        if (playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null)
            {
                // With an item, the header is its title and a track-info entry is offered. Without
                // one, a generic header is used and track info is left out.
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_SHOW_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; setSystemSound refuses ringtones
            // without telephony in any case.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(MENU_GROUP_SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(MENU_GROUP_SET_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(MENU_GROUP_SET_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled)
            {
                menu.add(MENU_GROUP_SHARE_CONTEXT, itemIndex, 0, R.string.audio_context_menu_share);
            }

            // Download entries follow the cache service's state of the row's url; with no cache
            // service bound only the two download entries are offered.
            if (item != null && item.isDownloadable() && !item.source.isLive())
            {
                // For example, a downloaded PAUSED track gets Resume, Stop, Restart and Delete. A
                // DOWNLOADING track that is not yet downloaded gets only Cancel.
                CacheItem.CacheState state = (cacheService != null ? cacheService.getItem(item.url).state : CacheItem.CacheState.NONE);
                boolean downloaded = (cacheService != null && cacheService.isDownloaded(item.url));
                // QUEUED and DOWNLOADING both count as in progress, so either one offers Cancel
                // instead of the two download entries.
                boolean downloading = (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
                // PLAYING and STREAMING both count as playing, which offers Pause, Stop and
                // Restart.
                boolean playing = (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING);
                if (!downloaded && !downloading)
                {
                    menu.add(MENU_GROUP_CACHE_ADD, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_GROUP_CACHE_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_download);
                }
                if (downloading)
                {
                    menu.add(MENU_GROUP_CACHE_CANCEL, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                // Play is left out while the track plays or is paused, where Pause or Resume takes
                // its place.
                if (downloaded && !playing && state != CacheItem.CacheState.PAUSED)
                {
                    menu.add(MENU_GROUP_CACHE_PLAY, itemIndex, 0, R.string.audio_context_menu_play);
                }
                if (state == CacheItem.CacheState.PAUSED)
                {
                    menu.add(MENU_GROUP_CACHE_RESUME, itemIndex, 0, R.string.audio_context_menu_resume);
                }
                if (playing)
                {
                    menu.add(MENU_GROUP_CACHE_PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
                }
                if (playing || state == CacheItem.CacheState.PAUSED)
                {
                    menu.add(MENU_GROUP_CACHE_STOP, itemIndex, 0, R.string.audio_context_menu_stop);
                    menu.add(MENU_GROUP_CACHE_RESET_PROGRESS, itemIndex, 0, R.string.audio_context_menu_restart);
                }
                if (downloaded)
                {
                    menu.add(MENU_GROUP_CACHE_DELETE, itemIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Entries built by onItemContextMenu carry a row index as item id; -1 is left to the
        // superclass.
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case MENU_GROUP_SHOW_TRACK_INFO:
            {
                // The item is parked in pendingTrackItem and the waiting dialog is shown.
                // onPrepareDialog for that dialog starts the lookup from pendingTrackItem.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioItem.source.isLive();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case MENU_GROUP_SET_RINGTONE:
            {
                if (ringtoneMenuEnabled)
                {
                    // First step: system settings must be writable. If they are not, the user is
                    // sent to the write-settings screen and onActivityResult resumes with the
                    // stored codes. The storage permission is checked next, inside
                    // setRingtoneWhenPermitted.
                    if (canWriteSystemSettings())
                    {
                        setRingtoneWhenPermitted(MENU_GROUP_SET_RINGTONE, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_GROUP_SET_RINGTONE, itemId);
                    }
                }
                break;
            }

            case MENU_GROUP_SET_NOTIFICATION:
            {
                if (notificationMenuEnabled)
                {
                    // Same two-step flow as the ringtone case, with the notification group as the
                    // sound type.
                    if (canWriteSystemSettings())
                    {
                        setRingtoneWhenPermitted(MENU_GROUP_SET_NOTIFICATION, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATION, itemId);
                    }
                }
                break;
            }

            case MENU_GROUP_SET_ALARM:
            {
                if (alarmMenuEnabled)
                {
                    // Same two-step flow, with the alarm group as the sound type.
                    if (canWriteSystemSettings())
                    {
                        setRingtoneWhenPermitted(MENU_GROUP_SET_ALARM, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_GROUP_SET_ALARM, itemId);
                    }
                }
                break;
            }

            case MENU_GROUP_SHARE_CONTEXT:
            {
                if (shareContextEnabled)
                {
                    Intent intent = null;

                    // Shares the chosen row rather than the current track; buildNowPlayingText
                    // supplies the title, the credits and possibly the URL.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String lastHeard = buildNowPlayingText(audioItem);
                            if (lastHeard.length() == 0)
                            {
                                lastHeard = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackTitleId));
                            }

                            // Offer to share last heard
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, lastHeard);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // No share sheet opens when the item or the playlist was missing; a toast was
                    // shown instead.
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }

            case MENU_GROUP_CACHE_ADD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Live sources and items that cannot be downloaded are skipped without any
                    // feedback.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                    {
                        // A fresh request code from IdGenerator keeps this PendingIntent from
                        // matching one built earlier for another row, since PendingIntents with
                        // equal intents and equal codes are shared.
                        int requestCode = IdGenerator.next();
                        Playlist thisPlaylist = playlist;
                        String title = audioItem.title;
                        Intent serviceIntent = new Intent(
                                "com.allefen.jassmanak.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        // The play request names the row, player type 0, the playlist id and the
                        // manager's action prefix, so it can be carried out later when the
                        // download finishes.
                        serviceIntent.putExtra("com.allefen.jassmanak.extra.TRACK_INDEX", itemId);
                        serviceIntent.putExtra("com.allefen.jassmanak.extra.PLAYER_TYPE", 0);
                        if (thisPlaylist != null)
                        {
                            serviceIntent.putExtra("com.allefen.jassmanak.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        serviceIntent.putExtra("com.allefen.jassmanak.extra.PLAYLIST_MANAGER_PREFIX", Audio426932_PlaylistManager.getActionPrefix());

                        if (title != null && !(title.isEmpty()))
                        {
                            serviceIntent.putExtra("com.allefen.jassmanak.extra.TITLE", title);
                        }

                        // The service also gets a PendingIntent wrapping the manager's load intent
                        // for the playlist file, built with its own fresh request code.
                        Intent loadIntent = Audio426932_PlaylistManager.createLoadIntent(this, "Audio426932_playlist.json");
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        serviceIntent.putExtra("com.allefen.jassmanak.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                        // Flags 0 let getService return an existing matching PendingIntent or
                        // create a new one.
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (playIntent != null)
                        {
                            // A bound cache service starts the download directly with the play
                            // intent. Otherwise a DOWNLOAD intent carrying AUTOPLAY true and the
                            // same play intent starts the service.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.url, false, true, playIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent(
                                        "com.allefen.jassmanak.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.allefen.jassmanak.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.allefen.jassmanak.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.allefen.jassmanak.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_CACHE_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                    {
                        // Plain download: the same two routes as above, with AUTOPLAY false and no
                        // play intent.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.url);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.allefen.jassmanak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.allefen.jassmanak.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.allefen.jassmanak.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_CACHE_CANCEL:
            {
                // Cancel needs the bound service; without one, the pick does nothing.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }

            case MENU_GROUP_CACHE_PLAY:
            case MENU_GROUP_CACHE_RESUME:
            {
                // Play and Resume both reuse the normal row start, which sends a play request to
                // the service.
                playTrackAt(itemId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case MENU_GROUP_CACHE_PAUSE:
            {
                // Pause and Stop act only when this playlist is the one the service holds and the
                // row is its current index. A pick on any other row does nothing.
                if (audioService != null && playlist != null)
                {
                    boolean currentPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (currentPlaying)
                    {
                        // Before the request, the service's trackIndex is set to 0 and auto-start
                        // is turned off, the same two settings playTrackAt applies.
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case MENU_GROUP_CACHE_STOP:
            {
                if (audioService != null && playlist != null)
                {
                    boolean currentPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (currentPlaying)
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case MENU_GROUP_CACHE_RESET_PROGRESS:
            {
                if (audioService != null && playlist != null)
                {
                    boolean didOperation = false;

                    // For the current row, playback seeks back to 0 and, if the cache is bound,
                    // its stored progress is cleared as well. For any other row only the stored
                    // progress is cleared, which needs the cache service.
                    boolean currentPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (currentPlaying)
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.urlAt(itemId), 0);
                        }
                        didOperation = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.urlAt(itemId), 0);
                        didOperation = true;
                    }

                    // The list is redrawn only when something was reset, so the row drops its
                    // progress display.
                    if (didOperation)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_CACHE_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // Delete goes straight to a bound cache service, or else through a DELETE
                        // intent that starts the service.
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.url);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.allefen.jassmanak.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.allefen.jassmanak.extra.FROM_URI", audioItem.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            default:
            {
                // Entries from other groups belong to the superclass.
                return super.onContextItemSelected(item);
            }
        }

        // Each handled group reports the selection as consumed, even when a null check made it do
        // nothing.
        return true;
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing. Otherwise the shared toast gets the new text and is
        // shown again.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // OFF shows the plain repeat icon in the tint colour, ONE_TRACK shows the repeat-one icon
        // in the accent, and ALL_TRACKS shows the plain icon in the accent. So off and all differ
        // only by colour.
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The mode goes to the service, the screen's list, the icon and then the preferences.
        // getRepeatMode reads the preferences first, so the stored value is what later reads see.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a read right after this sees the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause is shown only while playing and while the service holds this screen's playlist; in
        // every other case the play button is shown. When both buttons exist, exactly one of them
        // is visible.
        boolean showPause = (isPlaying && isCurrentPlaylistPlaying());

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String text)
    {
        // Stored even when the view is missing, so saved state and later comparisons still see the
        // text.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void startPlaylistLoad(long maxAgeMillisecs)
    {
        // Asks the manager to load the saved list file, passing the file name and a maximum age in
        // milliseconds. The outcome comes back through PlaylistManagerReceiver, where
        // PLAYLIST_NOT_LOADED leads to an expansion.
        Intent intent = new Intent("com.allefen.jassmanak.Audio426932.PlaylistManager.action.LOAD", null, this, Audio426932_PlaylistManager.class);
        intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME", "Audio426932_playlist.json");
        intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void applyToolbarColors(int accent)
    {
        // An accent of -1 means the colour is taken from the toolbar theme. If that theme
        // attribute does not resolve, accentColor keeps its earlier value.
        if (accent == -1)
        {
            int resolvedTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resolvedTheme != 0)
            {
                int themeResId = ThemeUtils.getThemeResource(this, resolvedTheme);
                accentColor = ThemeUtils.getAccentColor(themeResId);
            }
        }
        else
        {
            accentColor = accent;
        }

        // The tint starts equal to the accent and is replaced by the theme's tint when the theme
        // resolves, so without a theme both colours match.
        tintColor = accentColor;

        int resolvedTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resolvedTheme != 0)
        {
            int themeResId = ThemeUtils.getThemeResource(this, resolvedTheme);
            tintColor = ThemeUtils.getTintColor(themeResId, accentColor);
        }

        // Transport buttons and the time and title texts get the accent. The shuffle and repeat
        // indicators get the tint, matching their off state in updateShuffleIcon and
        // updateRepeatIcon.
        ImageView iconView = findViewById(R.id.play);
        if (iconView != null)
        {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = findViewById(R.id.pause);
        if (iconView != null)
        {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        iconView = findViewById(R.id.prev);
        if (iconView != null)
        {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = findViewById(R.id.next);
        if (iconView != null)
        {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = findViewById(R.id.indicator_shuffle);
        if (iconView != null)
        {
            iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = findViewById(R.id.indicator_repeat);
        if (iconView != null)
        {
            iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    private void refreshPlaylistView()
    {
        // Does nothing until onCreate has set up the list.
        if (recyclerView == null) return;

        // The first call creates the adapter with this activity as click and context-menu
        // listener. Later calls only hand the adapter the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio426932);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Returns to the row stored by savePlaylistPosition, or to the top when none was
            // stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending auto-play runs here only when both the list and the service exist; otherwise
        // onServiceConnected handles it later.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist loadedPlaylist = audioService.getPlaylist();
                boolean matchesService = playlist.matches(loadedPlaylist);
                // && binds tighter than ||, so this plays when the service is loading, or when it
                // is paused on a different playlist. For example, autoPlayTrack 3 with the service
                // paused on another list plays row 3. With the service playing this list nothing
                // starts, yet the request is still cleared.
                if (audioService.isLoading() || audioService.isPaused() && !matchesService)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                Playlist loadedPlaylist = audioService.getPlaylist();
                boolean matchesService = playlist.matches(loadedPlaylist);
                if (audioService.isLoading() || audioService.isPaused() && !matchesService)
                {
                    // Same test for row 0 when only autoPlayPending is set.
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void expandPlaylist()
    {
        // Builds a list holder carrying the stored shuffle and repeat modes and this class's name
        // as id, and leaves it with the manager as its loaded playlist. It then sends the four
        // resource arrays to expand and asks for the result to be saved.
        Intent intent = new Intent("com.allefen.jassmanak.Audio426932.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio426932_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.appSourceId = "Audio426932/playlist_856147_686881_426932";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Playlist loadedPlaylist = builder.build();
        // Set before startService, so the holder is already in place when the manager handles the
        // intent.
        Audio426932_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
        intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio426932_track_files);
        intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio426932_track_titles);
        intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio426932_track_descriptions);
        intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio426932_track_types);
        intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME", "Audio426932_playlist.json");
        intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until an EXPANDED broadcast, or an ERROR broadcast with
        // ERROR_EXPANDING, stops it.
        startRefreshSpinner();
    }

    private void showChoiceDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves both buttons, and callers tell them apart by whichButton.
        // The cancel listener covers back presses and touches outside the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    private boolean canWriteSystemSettings()
    {
        boolean canWrite;

        // Below Build.VERSION_CODES.M, writing system settings needs no runtime grant, so it
        // counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Both codes are stored first because the request to the system dialog returns later, in
     * onRequestPermissionsResult, where the item index is read back from pendingTrackIndex.
     */
    private void setRingtoneWhenPermitted(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemId;

        // Second step of the flow: the storage permission. When it is missing the method returns,
        // and onRequestPermissionsResult finishes the job using the request code and the stored
        // row.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // If the user turned the request down before, an explanation dialog comes first, and
            // the request follows only its OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed, then ask again if the user agrees
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                switch (whichButton)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code because this click runs after the
                                        // method has returned.
                                        ActivityCompat.requestPermissions(Audio426932.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        // Declining or dismissing the explanation drops the
                                        // pending request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation is needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // Returns in both branches; the sound is set later, from the permission callback.
            return;
        }

        // With the permission already held, the row gets the sound type matching the request code.
        switch (requestCode)
        {
            case MENU_GROUP_SET_RINGTONE:
                setSystemSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case MENU_GROUP_SET_NOTIFICATION:
                setSystemSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case MENU_GROUP_SET_ALARM:
                setSystemSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Cleared after a direct set so a later callback cannot repeat it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        // The codes are stored because the answer comes from another screen, through
        // onActivityResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemId;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user lets this package change
                                // settings; the package name in the URI must match the app's own.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.allefen.jassmanak"));
                                // onActivityResult checks the setting again instead of reading
                                // resultCode.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                // After the user comes back from this settings dialog, onActivityResult will get called.
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio426932_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            // NO_ID lets the inflated view keep the id from its own layout. If inflation returns
            // nothing, the stub is hidden. The button lookups below need these views.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control sends its clicks to onClick, which branches on the view id.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Obtain a reference to recyclerView
        recyclerView = findViewById(R.id.recycler);

        // Improve performance if you know that changes in content do not change the layout size of RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The linear manager is kept in a field so savePlaylistPosition and refreshPlaylistView
        // can read and set the scroll position.
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value that is already set is kept.
        if (fallbackTitleId == -1)
        {
            fallbackTitleId = AppLabels.getLabel(this);
        }

        // Becomes true when a lookup was in progress at the last save.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Restores what onSaveInstanceState stored; the keys must stay in step with that
            // method.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // Get current track item saved from last time
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back before any service broadcast arrives.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The launching intent comes back with each recreation: its auto-play is taken only once.
        Intent intent = getIntent();
        // autoPlayTrack stays -1 when the extra is absent.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending is only ever cleared in this class, so autoPlayTrack is the one trigger
        // for an automatic start.
        autoPlayPending = false;

        // If the manager is already busy with this list, for example after a rotation, no second
        // load starts; its broadcast delivers the result.
        boolean expanding = Audio426932_PlaylistManager.isLoadingOrExpanding(this);
        if (!(expanding))
        {
            // Reads the resource arrays to see whether any entry must be expanded into several
            // tracks.
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio426932_track_types, R.array.Audio426932_track_files);

            if (playlistExpandable)
            {
                // This list contains at least one section, so not all tracks are available at once. Expand them into real items.
                needRefreshAction = true;

                long maxAge;
                // maxAge drops to 0 when a track-info dialog or lookup is being restored.
                // Otherwise it is 86,400,000 ms, which is 24 hours.
                if (showingTrackInfo || gettingTrackInfo)
                {
                    maxAge = 0;
                }
                else
                {
                    maxAge = 86400000L;
                }

                // The loaded list arrives later through PlaylistManagerReceiver.
                startPlaylistLoad(maxAge);
            }
            else
            {
                // A list with nothing to expand is built directly from the four resource arrays
                // and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.appSourceId = "Audio426932/playlist_856147_686881_426932";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Audio426932_track_files,
                        R.array.Audio426932_track_titles,
                        R.array.Audio426932_track_descriptions,
                        R.array.Audio426932_track_types);
                trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.playlistId = getClass().getName();
                playlist = trackBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // In this branch the flags are computed only on a fresh start; on recreation the saved
            // values already hold them.
            if (savedInstanceState == null)
            {
                // Playlist is already loading, so start it in an appropriate state
                playlistExpandable = Playlist.needsExpansion(this, R.array.Audio426932_track_types, R.array.Audio426932_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still under way gets its spinner back; a plain load does not.
            if (Audio426932_PlaylistManager.isExpanding(this))
            {
                // Still expanding playlist, show spinner
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.attachTo(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // rotation stays -1 if no display is returned.
            rotation = display.getRotation();
        }

        // Colours start from the theme; onToolbarSwatchReady can repaint them later.
        applyToolbarColors(-1);
    }

    /**
     * If the menu item does not exist yet, progressWhenReady records the request and
     * onCreateOptionsMenu starts the spinner once the item is there.
     */
    private void startRefreshSpinner()
    {
        // Progress is shown by swapping the refresh item's action view for the progress layout.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_refresh_progress);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner()
    {
        // The request flag is cleared even without a menu item, so a later onCreateOptionsMenu
        // does not start a spinner.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressWhenReady = false;
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track where possible
    private void mergeServicePlaylist(Playlist loadedPlaylist)
    {
        // Nothing happens without a service or a list. When the service holds no playlist, the
        // loaded one is handed over without any index matching.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // When the service's list is not the same as the screen's, the loaded list
                // replaces it only if the two match. Otherwise the method returns and the service
                // keeps its own list.
                if (!servicePlaylist.sameAs(playlist))
                {
                    if (!servicePlaylist.matches(loadedPlaylist))
                    {
                        return;
                    }

                    // The service's index is kept if it still points at the service's current
                    // item, and is then used as an index into the loaded list. Otherwise the
                    // current item is searched in the loaded list, first as an item and then by
                    // URL. For example, if index 4 no longer points at the playing track and that
                    // track sits at row 6 of the loaded list, the result is 6.
                    int internalIndex = servicePlaylist.getCurrentIndex();
                    if (internalIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(internalIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            internalIndex = loadedPlaylist.indexOf(currentItem);
                            if (internalIndex == -1)
                            {
                                // Try to match by URL if matching by item did not work
                                internalIndex = loadedPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else
                        {
                            internalIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the loaded list's own current index
                    // alone.
                    if (loadedPlaylist.isValidIndex(internalIndex))
                    {
                        loadedPlaylist.setCurrentIndex(internalIndex);
                    }
                }

                // Update playback state to match audio service's state
                loadedPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist at all.
            audioService.setPlaylist(loadedPlaylist);
            audioService.trackIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the manager's broadcasts. LOADED and EXPANDED both adopt the manager's
            // loaded list, NOT_LOADED starts an expansion, and ERROR can stop the spinner.
            String action = intent.getAction();
            if ("com.allefen.jassmanak.Audio426932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service follows this screen is decided against the old list, before
                // it is replaced below. A service with no list counts as following.
                boolean serviceFollowsList = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist))
                    {
                        serviceFollowsList = true;
                    }
                }

                // The stored modes are reapplied because the list from the manager may carry other
                // modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the list over through a static slot rather than in the intent.
                Playlist loadedPlaylist = Audio426932_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reconciles the service's current track with the new list before the rows are
                    // redrawn.
                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    // Writes the adopted list back through the manager.
                    savePlaylist();

                    // A service that followed the old list is moved onto the new one.
                    if (serviceFollowsList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlaybackUi();
                    // A paused track on this list gets its blinking time back.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.allefen.jassmanak.Audio426932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the arrays are expanded instead.
                expandPlaylist();
            }
            else if ("com.allefen.jassmanak.Audio426932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceFollowsList = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist))
                    {
                        serviceFollowsList = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio426932_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    if (serviceFollowsList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The spinner stops even when the manager had no list to hand over.
                stopRefreshSpinner();
            }
            else if (!"com.allefen.jassmanak.Audio426932.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.allefen.jassmanak.Audio426932.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This branch is reached only for the ERROR action; PLAYLIST_SAVED, though
                // registered, passes through with no effect. The status extra names a
                // PlaylistStatus constant, and only ERROR_EXPANDING changes the screen, by
                // stopping the spinner.
                String playlistErrorText = intent.getStringExtra("com.allefen.jassmanak.PlaylistManager.extra.STATUS");
                if (playlistErrorText != null)
                {
                    // Get playlist status in object form
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistErrorText);

                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground reads the activity's fields from a
         * worker thread.
         */
        Audio426932 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Brings each row's cache record in line with the files on disk and with the service.
            // When the service is bound, the current row's state is updated too; without it, only
            // the downloaded flags of downloaded rows are checked.
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            if (currentPlaylist != null && activity.cacheService != null)
            {
                // The network flags are read once per run.
                boolean onWiFi = NetworkUtils.isOnWifi();
                boolean cacheAllowed = NetworkUtils.isCacheAllowed();

                if (activity.audioService != null)
                {
                    // This is the service's current track when the service holds this playlist, or
                    // an empty placeholder to compare against when it plays another one.
                    boolean thisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem currentAudioItem;
                    if (thisPlaylist)
                    {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentAudioItem = AudioItem.empty();
                    }

                    int playListLength = activity.playlist.size();
                    // isCancelled is checked before each row, so onStop's cancel ends the loop
                    // between rows.
                    for (int i = 0; i < playListLength && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.url;
                            boolean isCurrentUrl = audioItem.matches(currentAudioItem);
                            if (activity.cacheService.isDownloaded(url))
                            {
                                CacheItem item = activity.cacheService.getItem(url);
                                // A pinned record counts as present only when on Wi-Fi and its
                                // file exists; otherwise it is marked not downloaded.
                                if (item.pinned)
                                {
                                    boolean fileExists = onWiFi && activity.isCachedFileAvailable(item.filePath);

                                    if (!fileExists)
                                    {
                                        // Item does not have a file or file was deleted, so mark it not downloaded
                                        activity.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unpinned DOWNLOADED record is confirmed when its file is
                                    // there and reset to NONE when it is not, under the same Wi-Fi
                                    // condition.
                                    boolean fileExists = onWiFi && activity.isCachedFileAvailable(item.filePath);

                                    if (fileExists)
                                    {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        // Item does not have a file or file was deleted, so mark it not downloaded
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // With caching allowed, a QUEUED row that can still be downloaded
                                // is started again. Rows still marked PLAYING or STREAMING that
                                // are not the service's current track are set to STOPPED.
                                CacheItem.CacheState downloadState = item.state;

                                if (cacheAllowed && downloadState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive())
                                    {
                                        activity.cacheService.download(audioItem.url);
                                    }
                                }
                                else if ((downloadState == CacheItem.CacheState.PLAYING || downloadState == CacheItem.CacheState.STREAMING)
                                        && (!thisPlaylist || !isCurrentUrl))
                                {
                                    // Stop track since it is not the current selected track
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current row then takes the service's live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the row as it is.
                            if (thisPlaylist && isCurrentUrl)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the file checks run. A pinned row with its file
                    // present, or a row in any state other than DOWNLOADED, is skipped and does
                    // not count as an update.
                    int playListLength = activity.playlist.size();
                    for (int i = 0; i < playListLength && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.url;
                            if (activity.cacheService.isDownloaded(url))
                            {
                                CacheItem item = activity.cacheService.getItem(url);
                                if (item.pinned)
                                {
                                    boolean fileExists = onWiFi && activity.isCachedFileAvailable(item.filePath);

                                    if (fileExists)
                                    {
                                        continue;
                                    }

                                    // Item does not have a file or file was deleted, so mark it not downloaded
                                    activity.cacheService.setDownloaded(url, false);
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = onWiFi && activity.isCachedFileAvailable(item.filePath);

                                    if (fileExists)
                                    {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        // Item does not have a file or file was deleted, so mark it not downloaded
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
            }

            // The Boolean tells onPostExecute whether any record changed.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;
            // Runs on the main thread; the list is redrawn only for a finished run that changed
            // something.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Builds "title (artist, album, year)" from whichever credits are present, adds the URL
        // when the item shows it, and falls back to the bare URL when there is no title. For
        // example, title T with artist A and year Y gives "T (A, Y)", title T with only album B
        // gives "T (B)", and title T alone gives "T".
        String creditsText = "";

        if (audioItem != null)
        {
            if (audioItem.title != null && audioItem.title.length() > 0)
            {
                String title = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear)
                {
                    creditsText = title + " (";

                    if (haveArtist)
                    {
                        creditsText += artist;

                        if (haveAlbum)
                        {
                            creditsText += ", " + album;
                        }
                        if (haveYear)
                        {
                            creditsText += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        creditsText += album;

                        if (haveYear)
                        {
                            creditsText += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        creditsText += year;
                    }

                    creditsText += ")";
                }
                else
                {
                    creditsText = title;
                }

                if (audioItem.showsUrl())
                {
                    if (creditsText.length() > 0)
                    {
                        creditsText += " ";
                    }

                    creditsText += audioItem.url;
                }
            }
            else
            {
                String url = audioItem.url;
                if (url != null && url.length() > 0)
                {
                    creditsText = audioItem.url;
                }
            }
        }

        // The credits are formatted into the listening_to string before returning.
        return getString(R.string.listening_to, creditsText);
    }

    private void setSystemSound(int position, int soundType)
    {
        // Checks run in order: storage mounted, a playlist, a valid row, not a live stream, and
        // telephony for ringtones. Each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null)
                {
                    if (audioItem.source.isLive())
                    {
                        String soundTypeName = getSoundTypeName(soundType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The work is handed to SetRingtoneService with the item, the playlist's
                    // folder and the sound type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.allefen.jassmanak.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.allefen.jassmanak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.allefen.jassmanak.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String soundTypeName = getSoundTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only lists that need expanding are refreshed on return. EXPANDED leads to another
        // expansion and SAVED to a load with a 24-hour maximum age; any other status changes
        // nothing.
        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio426932_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // Playlist was expanded while activity was stopped, so refresh it now
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillisecs = 86400000L;
                startPlaylistLoad(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the scroll row and the play state each time the screen leaves the foreground.
        savePlaylistPosition();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is stored only while a lookup is pending; onCreate treats finding it as a
        // lookup to resume.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            // Takes the first fully visible row, or 0 when none is fully visible. The activity's
            // own preferences hold it, separate from the named file returned by getPrefs.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null)
            {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        // The player state and current row are stored alongside it when a list
                        // exists.
                        editor.putString("playerState", playlist.playerState.name());

                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running lookup and drops the item and service references before the base
        // class tears down.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * True when this URL differs from the last one whose status page gave no info, so a failed
     * page is not fetched again.
     */
    private boolean isNotLastBadUrl(String url)
    {
        return url != null && !(url.equals(lastBadUrl));
    }

    private boolean isCachedFileAvailable(String filePath)
    {
        // A path counts as available only when the cache service is bound, the path is non-empty,
        // and a file exists at the path the service maps it to.
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The screen's list takes the mode and is reshuffled when the mode becomes SHUFFLE.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            boolean needShuffle = (shuffleMode == Playlist.ShuffleMode.SHUFFLE);
            if (needShuffle)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's list takes the mode too, but it is reshuffled only when its items differ
        // from the screen's list.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            boolean needShuffle = (shuffleMode == Playlist.ShuffleMode.SHUFFLE);
            if (needShuffle)
            {
                boolean playlistsMatch = (playlist != null ? servicePlaylist.sameItems(playlist) : false);
                if (!playlistsMatch)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Saved under PLAYLIST_MODE, which getShuffleMode reads first.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        // The stored name wins. Enum.valueOf never returns null, so the fallbacks below run only
        // when no preferences object is returned.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // Same lookup as getShuffleMode, for REPEAT_MODE with OFF as the default.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            // SHUFFLE only recolours the button with the accent and keeps whatever drawable it
            // has. The other modes set the shuffle icon in the tint colour.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateModeIcons()
    {
        // Redraws both indicators from the stored modes.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service's playlist matches this screen's, whatever the playback state.
        // updatePlayPauseButtons, updatePlaybackUi and AudioServiceReceiver use it to decide
        // whether the service's state belongs to this screen.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.allefen.jassmanak.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.allefen.jassmanak.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is dropped unless the service holds a playlist matching this
            // screen's.
            String action = intent.getAction();

            if (!(isCurrentPlaylistPlaying())) return;

            if ("com.allefen.jassmanak.broadcast.STATE_CHANGED".equals(action))
            {
                String playerState = intent.getStringExtra("com.allefen.jassmanak.extra.STATE");
                intent.getIntExtra("com.allefen.jassmanak.extra.PLAYER_TYPE", 0);

                // The state extra is the name of a PlaybackState constant.
                AudioService.PlaybackState audioServiceState = AudioService.PlaybackState.valueOf(playerState);
                switch (audioServiceState)
                {
                    case Preparing:
                    {
                        // Preparing shows the new title and the pause button and resets progress
                        // to 0:00.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        // Stopped resets progress and blanks the title, unless the title already
                        // shows the no_track placeholder.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        // Playing refreshes everything, including the duration and the
                        // once-a-second progress updates.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        // Paused shows the play button and starts blinking the time.
                        startBlinking();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // After each state change the rows are redrawn, so each row can show its state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.allefen.jassmanak.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is put straight on the seek bar, whose range updatePlaybackUi
                    // set from the service's duration.
                    int position = intent.getIntExtra("com.allefen.jassmanak.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String positionText = TimeFormat.format(position);
                    setCurrentTimeText(positionText);
                }
            }
            else if ("com.allefen.jassmanak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.allefen.jassmanak.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    // If stopped, don't display text
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        // When the service is stopped and the title shows something other than the
                        // placeholder, the new text is blanked.
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if (!"com.allefen.jassmanak.broadcast.TRACK_CHANGED".equals(action)
                    && "com.allefen.jassmanak.broadcast.ERROR".equals(action))
            {
                // Reached only for the ERROR action; TRACK_CHANGED, though registered, ends here
                // with no effect. A non-null error message replaces the title.
                String errorMessage = intent.getStringExtra("com.allefen.jassmanak.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen's result is handled here. On success the flow goes on to
        // the storage-permission step; on refusal the pending codes are dropped.
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
            {
                if (canWriteSystemSettings())
                {
                    // Both codes must still be set; a flow cancelled in the meantime leaves them
                    // at -1.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        setRingtoneWhenPermitted(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request codes are the sound-type menu groups, and the row comes from
        // pendingTrackIndex, stored before the request. grantResults can be empty when the request
        // is interrupted, which counts as refused.
        switch (requestCode)
        {
            case MENU_GROUP_SET_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MENU_GROUP_SET_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MENU_GROUP_SET_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending codes are cleared whatever the outcome, including for codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void playTrackAt(int position)
    {
        // The chosen row becomes the list's current index even when no service is bound.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The item is checked through the adapter, so nothing plays before the adapter exists.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null)
        {
            // The service gets this screen's list, then a PLAY request naming the row.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.allefen.jassmanak.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // If the service is not bound, it is bound with the same play intent, and
            // onServiceConnected then refreshes the UI. Otherwise the UI refreshes now.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private String getSoundTypeName(int soundType)
    {
        int stringId = -1;

        // Maps the three RingtoneManager types to their names and throws for any other type.
        // setSystemSound, the one caller, receives only those three.
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                stringId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                stringId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                stringId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(stringId);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands the service this list and then starts the list's current row, or row 0
            // when there is no list.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startTrackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.allefen.jassmanak.extra.TRACK_INDEX", startTrackIndex);
                    intent.putExtra("com.allefen.jassmanak.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service when it holds this list. Otherwise they only
                // move the list's current index and redraw the rows, without starting playback.
                boolean currentlyPlaying = isCurrentPlaylistPlaying();
                if (currentlyPlaying)
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                boolean currentlyPlaying = isCurrentPlaylistPlaying();
                if (currentlyPlaying)
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (view.getId() == R.id.indicator_shuffle)
            {
                // Toggle shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (view.getId() == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // Named file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity's own
        // preferences that hold the scroll row.
        return getSharedPreferences("com.allefen.jassmanak.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean hasTelephony()
    {
        boolean hasTelephony;

        // Without a telephony service the device is assumed to have telephony; only
        // PHONE_TYPE_NONE counts as none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null)
        {
            hasTelephony = true;
        }
        else
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasTelephony = false;
            }
            else
            {
                hasTelephony = true;
            }
        }

        return hasTelephony;
    }

    private void savePlaylist()
    {
        // The list is put in the manager's static slot before the SAVE request, so the manager
        // saves this one.
        Intent refreshIntent = new Intent("com.allefen.jassmanak.Audio426932.PlaylistManager.action.SAVE", null, this, Audio426932_PlaylistManager.class);
        refreshIntent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME", "Audio426932_playlist.json");
        Audio426932_PlaylistManager.setLoadedPlaylist(playlist);
        startService(refreshIntent);
    }

    /**
     * Defines callbacks for binding to audio service
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Takes the service from the binder's reference, then refreshes the controls and
            // restores blinking for a paused track on this list.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                // An empty service is given this screen's list. A matching one is adopted instead,
                // so the screen and the service share one list object. An unrelated list stays
                // with the service.
                Playlist oldServicePlaylist = audioService.getPlaylist();
                if (oldServicePlaylist == null || oldServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(oldServicePlaylist))
                {
                    playlist = oldServicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(oldServicePlaylist);
                    }
                }

                // A pending auto-play runs now, since both the list and the service exist.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn last, after any list swap.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for binding to audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Points the service at the shared cache file and merges in the records from this
            // screen's own cache file.
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio426932_cache.dat");

            // Brings the rows' download states in line with the cache; the task redraws the list
            // when something changed.
            cacheSyncTask = new CacheSyncTask();
            // The activity is set before execute, as the task requires.
            cacheSyncTask.activity = Audio426932.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clears the bound flag and cacheManager.
            cacheBound = false;

            cacheManager = null;
        }
    };

    private void updatePlaybackUi()
    {
        // The seek bar is looked up on each call; in a layout without it, the method has no
        // effect.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // When the service holds this list, the controls show its track; otherwise they are
            // reset to the idle placeholder state.
            boolean isPlaying = (audioService != null && isCurrentPlaylistPlaying());
            if (isPlaying)
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The bar's range runs to the service's duration, and positions from
                    // getPosition and POSITION_CHANGED are set on it as they come.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet, so a
                    // now-playing text already set is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int audioPosition = audioService.getPosition();
                    String audioPositionText;
                    // A position or duration of -1 shows 0:00.
                    if (audioPosition != -1)
                    {
                        seekBar.setProgress(audioPosition);
                        audioPositionText = TimeFormat.format(audioPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        audioPositionText = "0:00";
                    }
                    setCurrentTimeText(audioPositionText);

                    int audioDuration = audioService.getDuration();
                    String audioDurationText;
                    if (audioDuration != -1)
                    {
                        audioDurationText = TimeFormat.format(audioDuration);
                    }
                    else
                    {
                        audioDurationText = "0:00";
                    }
                    setTotalTimeText(audioDurationText);

                    // Keep updating the progress while the audio service is playing
                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second progressRunnable while the service plays.
                        int ONE_SECOND_MS = 1000;
                        seekBar.postDelayed(progressRunnable, ONE_SECOND_MS);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // Not used.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // Not used.
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek, and only while the service holds this list;
                        // the time text follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            boolean streaming = (isCurrentPlaylistPlaying());
                            if (streaming)
                            {
                                audioService.seekTo(progress);
                            }

                            String progressString = TimeFormat.format(progress);
                            setCurrentTimeText(progressString);
                        }
                    }
                });

                // Play or pause visibility follows the service's current playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Idle state: a disabled bar, zero times, the no_track title, a steady time text
                // and redrawn rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run()
        {
            // Stops quietly once the service or the seek bar is gone, for example after onStop
            // drops the seek bar.
            if (audioService == null) return;
            if (seekBar == null) return;

            // With a position of -1 the time text shows 0:00.
            int position = audioService.getPosition();

            if (position != -1)
            {
                seekBar.setProgress(position);
                String positionText = TimeFormat.format(position);
                setCurrentTimeText(positionText);
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Not playing, so don't update progress again
            if (!audioService.isPlaying()) return;

            // Perform this task again after one second
            int ONE_SECOND_MS = 1000;
            // Reposts itself every second only while the service still plays, so pausing ends the
            // loop.
            seekBar.postDelayed(this, ONE_SECOND_MS);
        }
    };

    private void resetProgress()
    {
        // Looks the bar up if needed, then puts the bar and the time back to zero.
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        // Acts only when the time view exists, and then leaves it visible, so stopping mid-blink
        // does not leave the time hidden.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start: the request flag stops a second bind while the first is in flight.
        // The cache service is bound together with the audio service.
        if (!(serviceBound) && !(serviceBindRequested))
        {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.allefen.jassmanak.audio.action.START", null, this, AudioService.class);
            // The bind uses a START action with player type 0.
            serviceIntent.putExtra("com.allefen.jassmanak.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if none is in place; onStop unregisters and
        // nulls all three.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.allefen.jassmanak.broadcast.STATE_CHANGED");
            filter.addAction("com.allefen.jassmanak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.allefen.jassmanak.broadcast.POSITION_CHANGED");
            filter.addAction("com.allefen.jassmanak.broadcast.TRACK_CHANGED");
            filter.addAction("com.allefen.jassmanak.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.allefen.jassmanak.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.allefen.jassmanak.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.allefen.jassmanak.Audio426932.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.allefen.jassmanak.Audio426932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.allefen.jassmanak.Audio426932.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.allefen.jassmanak.Audio426932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.allefen.jassmanak.Audio426932.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the idle or current state before the service connects.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Expandable lists are saved on stop unless the manager is still saving or expanding.
        if (playlistExpandable && !(Audio426932_PlaylistManager.isSavingOrExpanding(this)))
        {
            // Save playlist and any changes since it was loaded
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            // Cancels the cache reconciliation so it stops between rows.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still under way, or one whose service went away, is let go too;
        // serviceBindRequested is reset so the next onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            // Both connections are released together, matching the paired binds in onStart.
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The blinker holds this screen; the next connection starts it again for a paused track.
        stopBlinking();

        if (audioReceiver != null)
        {
            // Unregister since the activity is not visible
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            // Unregister since the activity is not visible
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            // Unregister since the activity is not visible
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so the next start looks them up afresh.
        trackTitleView = null;

        seekBar = null;

        // Clears the spinner and any pending spinner request.
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return (false);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int bodyTextColor)
    {
        // A background of -1 keeps the current colour. The body text colour goes to
        // applyToolbarColors, where -1 again means the theme's accent.
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(bodyTextColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title string used for analytics.
        return getString(R.string.Audio426932_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Attaches the ad view again once delayed ads load.
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.attachTo(this, layout);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        // Builds each managed dialog once; onPrepareDialog fills it each time it is shown.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setView(trackInfoView);

                builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton)
                    {
                        // Closing the dialog either way clears showingTrackInfo, so saved state no
                        // longer reports the dialog as showing.
                        showingTrackInfo = false;
                    }
                });
                builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the wait stops the lookup and removes the dialog, so a later
                        // showDialog builds a fresh one. With no task running, the dialog just
                        // closes.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    // Set dynamic track info before showing dialog
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For track info, each of the five sections shows its heading, divider and text only when
        // its value is non-empty, and the title falls back to track_has_no_title.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        textView.setText(titleText);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView creditsView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (creditsView != null)
                        {
                            creditsView.setText(trackInfoArtist);
                            creditsView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (creditsView != null)
                        {
                            creditsView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    creditsView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (creditsView != null)
                        {
                            creditsView.setText(trackInfoAlbum);
                            creditsView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (creditsView != null)
                        {
                            creditsView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    creditsView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (creditsView != null)
                        {
                            creditsView.setText(trackInfoYear);
                            creditsView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (creditsView != null)
                        {
                            creditsView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    creditsView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (creditsView != null)
                        {
                            creditsView.setText(trackInfoDescription);
                            creditsView.setVisibility(View.VISIBLE);

                            // Restore scroll view position just before view is shown
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the view is laid out. The saved
                                // offset is restored only when a description is shown.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (creditsView != null)
                        {
                            creditsView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Starts the lookup for pendingTrackItem. A non-live asset is read through a file
                // descriptor and another non-live item through its URL. A live stream is read
                // through its status page unless that URL is lastBadUrl, in which case empty info
                // is shown straight away.
                AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    if (!item.source.isLive())
                    {
                        pendingTrackItem = item;
                        InfoCallback listener = new Audio426932TrackInfoCallback(this, item);
                        if (item.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            metadataTask = assetTask;
                            try
                            {
                                String itemUrl = item.url;
                                // Assets in a playlist folder are opened from folder/url; with no
                                // folder, or no list yet (restored after a rotation while it still
                                // loads), the URL is the asset path.
                                String folder = playlist != null ? playlist.folder : null;
                                String assetPath;
                                if (folder != null && !("".equals(folder)))
                                {
                                    assetPath = folder + "/" + itemUrl;
                                }
                                else
                                {
                                    assetPath = itemUrl;
                                }

                                // The descriptor opened here is handed to the task.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the lookup ends and a runnable
                                // is posted to report it for this item.
                                e.printStackTrace();

                                metadataTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Audio426932TrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Non-asset files fetch their metadata from the URL.
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{item.url});
                        }
                    }
                    else
                    {
                        if (isNotLastBadUrl(item.url))
                        {
                            // Parse HTML to get shoutcast metadata
                            pendingTrackItem = item;
                            HtmlFetchTask.TrackListener listener = new Audio426932TrackListener(this, item);
                            HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                            metadataTask = htmlTask;
                            htmlTask.execute(new String[]{item.url});
                        }
                        else
                        {
                            // Skips the fetch and shows the dialog with empty station info.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                }
                else
                {
                    // With no pending item, for example after the lookup was cancelled, the error
                    // runnable is posted instead.
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Audio426932TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }

            default:
            {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, checks the shuffle and repeat submenu entries that match the
        // stored modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo result)
    {
        // Ends the lookup, then does the UI work through the main handler, so callers on any
        // thread can use this method.
        metadataTask = null;
        pendingTrackItem = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The waiting dialog is removed rather than dismissed, so it is rebuilt next
                    // time.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // ShoutcastInfo.empty() is compared by reference, so it marks a fetch that
                    // found nothing.
                    if (result != null && result != ShoutcastInfo.empty())
                    {
                        String newLine = System.getProperty("line.separator");

                        // A stream name goes on its own line after a blank line: for title T and
                        // name S, the title becomes T, a blank line, then S.
                        if (result.getStreamName().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + newLine + newLine + result.getStreamName();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }
                        // Any nonzero online flag counts as online. The five station lines are
                        // joined with the platform line separator.
                        String status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListenersText = getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
                        String peakListenersText = getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
                        String maxListenersText = getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
                        String bitrateText = getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                        trackInfoShoutcast = status + newLine + currentListenersText + newLine + peakListenersText + newLine + maxListenersText + newLine + bitrateText;
                    }
                    else
                    {
                        // With no station info, only the title is set and the station section
                        // stays hidden.
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, which hides their sections; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // A new dialog starts at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNotLastBadUrl(audioItem.url);
                }
            });
        }
    }

    /**
     * Ends the track-info lookup, as showTrackInfo does: the task and the pending item are let go.
     */
    void endTrackInfoLookup()
    {
        metadataTask = null;
        pendingTrackItem = null;
    }

    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Lets the pending item go; the six track-info fields are kept, since onPrepareDialog reads
     * them.
     */
    void clearPendingItem()
    {
        pendingTrackItem = null;
    }
}
