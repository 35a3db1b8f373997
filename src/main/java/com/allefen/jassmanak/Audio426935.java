/*
 * A screen that lists a playlist of audio tracks and drives a bound AudioService that plays them;
 * a bound AudioCacheService tracks downloads. The playlist is either built at once from four
 * resource arrays, or loaded and expanded by the Audio426935_PlaylistManager service, which
 * answers with local broadcasts to PlaylistManagerReceiver. onStart binds both services and
 * registers the receivers, and onStop undoes all of it. When the audio service connects, the
 * screen and the service agree on one Playlist object. Playback commands go out as startService
 * intents, and state comes back through AudioServiceReceiver broadcasts and a one-second progress
 * poll. Shuffle and repeat modes are stored in shared preferences and copied onto both playlists,
 * while row context menus offer track info, setting a system sound, sharing and cache actions.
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
import android.graphics.Color;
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

import com.allefen.jassmanak.Playlist.RepeatMode;
import com.allefen.jassmanak.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio426935 extends AndromoActivity implements PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ItemContextMenuListener, View.OnClickListener
{
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this screen shares one object; isParentReachable asks it with
	 * the key "material".
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	/**
	 * Name of the shared preferences file that getPrefs opens. Only the shuffle and repeat mode
	 * names are stored there.
	 */
	private static final String PREFS_KEY = "com.allefen.jassmanak.AudioActivity";
	private static final String PLAYLIST_MODE_PREF_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";
	/**
	 * These three keys are written through getPreferences(MODE_PRIVATE), the activity's own file,
	 * not the PREFS_KEY file. saveListState writes all three, and updatePlaylistView reads back
	 * only the list index.
	 */
	private static final String LIST_INDEX_PREFS_KEY = "listIndex";
	private static final String PLAYER_STATE_PREF_KEY = "playerState";
	private static final String CURRENT_TRACK_PREF_KEY = "currentTrack";

	/**
	 * Managed dialog ids. showDialog creates each one once through onCreateDialog, and
	 * onPrepareDialog refills it every time it is shown.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult reacts to this code
	 * only.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * These three codes each select which sound gets set: RingtoneManager.TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM. They also serve as the runtime permission request code, so
	 * onRequestPermissionsResult can tell the kind of sound from the code alone.
	 */
	private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST = 1;
	private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Context menu group ids. onItemContextMenu adds each entry with one of these as its group,
	 * and onContextItemSelected switches on the group, so every value must stay distinct from the
	 * others.
	 */
	private static final int ITEM_CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
	private static final int ITEM_CONTEXT_MENU_PAUSE_GROUP_ID = 16;
	private static final int ITEM_CONTEXT_MENU_STOP_GROUP_ID = 17;
	private static final int ITEM_CONTEXT_MENU_SEEK_TO_ZERO_GROUP_ID = 18;
	private static final int ITEM_CONTEXT_MENU_QUEUE_CACHE_GROUP_ID = 11;
	private static final int ITEM_CONTEXT_MENU_DOWNLOAD_GROUP_ID = 12;
	private static final int ITEM_CONTEXT_MENU_STOP_ALL_AND_CACHE_GROUP_ID = 14;
	private static final int ITEM_CONTEXT_MENU_PLAY_FROM_PLAYLIST_GROUP_ID = 15;
	private static final int ITEM_CONTEXT_MENU_CACHE_CANCEL_GROUP_ID = 13;
	private static final int ITEM_CONTEXT_MENU_CACHE_CLEAR_GROUP_ID = 19;
	private static final int ITEM_CONTEXT_MENU_SET_RINGTONE_GROUP_ID = 1;
	private static final int ITEM_CONTEXT_MENU_SET_NOTIFICATION_GROUP_ID = 2;
	private static final int ITEM_CONTEXT_MENU_SET_ALARM_GROUP_ID = 3;
	private static final int ITEM_CONTEXT_MENU_SHARE_GROUP_ID = 4;

	/**
	 * Keys under which onSaveInstanceState stores dialog, title and refresh state, and from which
	 * onCreate restores it. KEY_GETTING_TRACK_INFO holds pendingItem as a Parcelable.
	 */
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * This key and the next are launching-intent extras, not bundle keys. onCreate reads them only
	 * when there is no saved state.
	 */
	private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String KEY_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Set only when the toolbar swatch is not white. It then becomes the background of the music
	 * controls.
	 */
	private int toolbarColor;
	/**
	 * Mirror of the title text, kept even when the view is missing so it can be saved. Callers
	 * compare it with the no_track string to decide whether a new title may replace it.
	 */
	private String statusText;
	/**
	 * Set when the audio service connects and cleared in onDestroy. Nearly every playback path
	 * checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new task starts on every cache-service connection, and onStop cancels the current one.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Root of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * The scroll offset and the six text fields below survive recreation through the bundle, so a
	 * restored dialog can be refilled without a new lookup.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. While it is non-null, onSaveInstanceState keeps it,
	 * and the restored loading dialog starts the lookup again.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata lookup. Cancelling the loading dialog or destroying the screen cancels
	 * it.
	 */
	LoaderTask metadataTask;
	/**
	 * Compared by isNotLastBadUrl. When a live item's url equals this value, onPrepareDialog skips
	 * the HTML fetch and shows empty stream info.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the track resource arrays need expansion. The playlist then comes from the
	 * playlist manager, is saved on onStop and is reloaded on onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, kept only while needRefresh is true. The spinner methods swap its action
	 * view.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the options menu existed. onCreateOptionsMenu replays
	 * it and saves it in the bundle.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry or removes it.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheManager cacheManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate fills it from AppLabels. Sharing uses it as the fallback title.
	 */
	int fallbackTitleId = -1;
	/**
	 * -1 in this field and in pendingTrackIndex means no request is pending. Together they carry
	 * the sound type and the row across the permission dialogs, the permission result and the
	 * write-settings screen.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so each new message replaces the text of the one on screen.
	 */
	private Toast toast = null;
	/**
	 * Both colors get replaced in applyToolbarColors once the theme or the toolbar swatch is
	 * known.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound follows the connection callbacks. bindRequested is set as soon as bindService
	 * is called, so onStart does not bind twice and onStop unbinds even before the connection
	 * arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Flags that gate the ringtone, notification, alarm and share entries of the context menu, and
	 * the share action in the options menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionShown = true;
	// Toggled by the blinker to flash the current time while paused.
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so the runnables posted here run on the UI
	 * thread even when a background lookup calls showTrackInfo.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent, or -1 for none. It is used once, by whichever runs
	 * first with both a playlist and a connected service: the connection callback or
	 * updatePlaylistView.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. On connect it stores the service, redraws, settles which
	 * Playlist object both sides use, and then runs any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// get() on the binder's reference may give null, and the checks below allow
			// audioService to be null.
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist exchange, so the first redraw only shows playback when the
			// service already holds a list matching this screen's.
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service's list matches ours, the screen adopts the service's own
					// object, keeping the current index and state the service holds, and the
					// adapter is given that same object.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// When the service has no list or an empty one, it takes ours.
					// setAutoStart(false) keeps the handover alone from starting playback.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
				}
				// A specific track from the intent takes priority over playing the first track.
				// Both flags are cleared afterwards, so a later reconnection does not replay.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Icons are refreshed after the playlist exchange because the mode getters fall back
			// to the playlist or service when no preferences can be read.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its last reference, and onStop still
			// unbinds.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service is pointed at audio_cache.dat, and mergeAndDelete is called with this
			// screen's own cache file name before the sync task runs.
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio426935_cache.dat");
			// A fresh sync task for each connection reconciles the cache states with the current
			// playlist and playback state.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio426935.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// cacheManager is only ever cleared here; nothing in this class assigns it.
			cacheManager = null;
		}
	};

	/**
	 * On each tick the time view is shown if blinkVisible is set and hidden otherwise, then the
	 * flag flips, so the view alternates. stopBlinking puts it back to visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service for the position and reposts itself every 1000 ms while the service is
	 * playing. It stops once playback stops, or once onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}

			int position = audioService.getPosition();
			// -1 means the service has no position. The bar gets -1, which ProgressBar clamps to
			// its minimum, and the time shows 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(
					TimeFormat.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			// Only a playing service reschedules the poll. A paused track keeps its last position
			// until a state broadcast arrives.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Builds share text from a title with credits and an optional url. Example: title "Song", no
	 * album, artist "Singer", year "1999", showsUrl false gives listening_to formatted with "Song
	 * (Singer, 1999)". With no title the url alone is used. With a null item the message is empty,
	 * yet the result is still the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem playingItem) {
		String message = "";
		if (playingItem != null) {
			String title = playingItem.title;
			if (title != null && title.length() > 0) {
				boolean haveAlbum = playingItem.album != null
						&& playingItem.album.length() > 0;
				boolean haveArtist = playingItem.artist != null
						&& playingItem.artist.length() > 0;
				boolean haveYear = playingItem.year != null
						&& playingItem.year.length() > 0;
				// Credits are appended in the order album, artist, year, separated by commas, for
				// example "Song (Album, Singer, 1999)". Empty fields are skipped.
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += playingItem.album;
						if (haveArtist) {
							title += ", " + playingItem.artist;
						}
						if (haveYear) {
							title += ", " + playingItem.year;
						}
					} else if (haveArtist) {
						title += playingItem.artist;
						if (haveYear) {
							title += ", " + playingItem.year;
						}
					} else if (haveYear) {
						title += playingItem.year;
					}
					title += ")";
				}
				// When the item shows its url, the url follows the title after one space.
				if (playingItem.showsUrl()) {
					message = (title.length() > 0 ? title + " " : title) + playingItem.url;
				} else {
					message = title;
				}
			} else if (playingItem.url != null
					&& playingItem.url.length() > 0) {
				// With an empty title, only a non-empty url can fill the message; otherwise it
				// stays "".
				message = playingItem.url;
			}
		}
		// The message is always wrapped in the listening_to format, even when it is empty.
		return getString(R.string.listening_to,
			message);
	}

	/**
	 * Saves the sound type and row first, because the permission answer arrives later in
	 * onRequestPermissionsResult. Without storage permission it either explains first or asks at
	 * once. With permission it sets the sound directly and clears the pending pair.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex) {
		permissionRequestCode = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog comes first. Its OK asks for permission using the stored
				// code, so the answer maps back to the sound type.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog gives OK and Cancel the same listener, so the button
						// id decides what happens.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio426935.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining drops the pending request. A later permission answer will
							// then find -1 in both fields.
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// The type itself serves as the request code; onRequestPermissionsResult switches
				// on it.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Maps the request code to the RingtoneManager type that setAsSound passes on. An
			// unknown code does nothing and still clears the pending pair.
			switch (type) {
			case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist no older than maxAge milliseconds.
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
			"com.allefen.jassmanak.Audio426935.PlaylistManager.action.LOAD",
			null, this, Audio426935_PlaylistManager.class);
		intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME",
			"Audio426935_playlist.json");
		intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the fields that onPrepareDialog shows. The stream name goes under the title after a
	 * blank line, and the stream statistics become five lines. Artist, album and year are always
	 * emptied here, so the dialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcast;
		// The object returned by ShoutcastInfo.empty() is compared by reference and taken as no
		// stream info.
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// Example: title "Radio" with stream name "Live" gives "Radio", two line separators,
			// then "Live". An empty stream name leaves just "Radio".
			trackInfoTitle = (info.getStreamName().length() > 0) ?
					item.title + lineSeparator + lineSeparator + info.getStreamName()
					: item.title;
			// online is an int; any non-zero value reads as online.
			shoutcast = ((info.online != 0) ?
					getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
				+ lineSeparator
				+ getString(R.string.metadata_current_listeners,
						info.currentListeners, info.uniqueListeners)
				+ lineSeparator
				+ getString(R.string.metadata_peak_listeners,
						info.peakListeners)
				+ lineSeparator
				+ getString(R.string.metadata_max_listeners,
						info.maxListeners)
				+ lineSeparator
				+ getString(R.string.metadata_bitrate,
						info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Cleared on every fill so values from an earlier item cannot show in this dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * May be called from a lookup callback, so the dialog work is posted to the handler. The task
	 * and pending item are released at once, which stops the cancel listener of the loading dialog
	 * from acting on a finished task.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			// Order matters: the loading dialog goes first, the fields and scroll offset are set,
			// and showingTrackInfo is true before showDialog, because onPrepareDialog only fills
			// the view when that flag is set.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNotLastBadUrl(item.url);
				}
			});
		}
	}

	/** Ends the track-info lookup, as showTrackInfo does: the task and the pending item are let go. */
	static void endTrackInfoLookup(Audio426935 activity) {
		activity.metadataTask = null;
		activity.pendingItem = null;
	}

	/**
	 * Static helper that takes the activity and sets the dialog scroll back to the top.
	 */
	static void resetTrackInfoScroll(Audio426935 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * The six track-info fields are kept, since onPrepareDialog reads them for dialog 2; only the
	 * pending item is let go.
	 */
	static void clearPendingItem(Audio426935 activity) {
		activity.pendingItem = null;
	}

	/**
	 * Only SEQUENTIAL and SHUFFLE have their own case. Any other mode gets the plain icon in the
	 * inactive color and returns early.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				// Use the unchecked icon, in the inactive color.
				shuffleButton.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;

			case SHUFFLE:
				// The drawable stays; only the active color is applied.
				color = activeColor;
				break;

			default:
				shuffleButton.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}

			shuffleButton.setColorFilter(color,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the screen's playlist, then to the service's. It then updates the icon,
	 * stores the mode name in the preferences and shows the toast, if any.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service may hold the very same object as this screen, or a different list.
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			// The service list is shuffled only when it lacks the same items as ours, as sameItems
			// decides, so a list already shuffled above is not shuffled a second time.
			if (shuffleMode == ShuffleMode.SHUFFLE
				&& (playlist == null || !audioPlaylist.sameItems(playlist))) {
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		// commit writes synchronously, so getShuffleMode reads the new value straight away, for
		// example in updateModeIcons.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREF_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Each repeat mode picks its drawable and color. The shared setColorFilter at the end applies
	 * the color for the three known modes.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view == null) {
			return;
		}
		int color;
		switch (repeatMode) {
		case OFF:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			color = inactiveColor;
			break;

		case ONE_TRACK:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			color = activeColor;
			break;

		case ALL_TRACKS:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			color = activeColor;
			break;

		default:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			return;
		}

		view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The same mode goes to the service, the playlist, the icon and the preferences, so all four
	 * agree. The toast appears only for a non-empty message.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The OK and Cancel buttons share okListener and tell themselves apart by the button id.
	 * cancelListener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(
			message).setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Buttons are looked up lazily and cached. Pause shows only when the service is playing this
	 * screen's list; otherwise Play shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Example: the service plays another screen's list while playing is true. showPause is
		// then false, and Play stays visible here.
		boolean showPause = playing && isPlayingThisPlaylist();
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
	 * A null url counts as bad, so a live item without a url never starts an HTML fetch.
	 */
	private boolean isNotLastBadUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Keeps the type and row, then asks the user to open the system write-settings screen. The
	 * flow picks up again in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		permissionRequestCode = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Opens the write-settings screen for this package only; the result comes back
					// with REQUEST_WRITE_SETTINGS.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.allefen.jassmanak"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands the newly loaded playlist to the audio service, keeping its current track if possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service or no new list there is nothing to hand over.
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			// When the service holds exactly our current list, the index is not remapped.
			// Otherwise it is remapped only if the service's list matches the new one; a service
			// playing some other list is left alone.
			if (!servicePlaylist.sameAs(playlist)) {
				if (!servicePlaylist.matches(newPlaylist)) {
					return;
				}
				// Use the service list's index if that slot holds the item the service is playing.
				// Otherwise search the new list for that item, first as an object and then by url.
				// Example: index 3 holds a different track, and the playing item sits at 5 in the
				// new list, so index becomes 5.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) {
							index = newPlaylist.indexOf(currentItem.url);
						}
					} else {
						index = -1;
					}
				}
				// An index of -1, or one out of range, leaves the new list's current index as it
				// was.
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The new list takes the service's playback state, so icons and saving see the true
			// state.
			newPlaylist.playerState = audioService.getState();
		}
		// Reached when the service had no list, held our own, or matched the new one.
		audioService.setPlaylist(newPlaylist);
		audioService.trackIndex = 0;
	}

	/**
	 * Null or empty messages are ignored. A single Toast is created lazily and reused.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * White means no usable swatch color: the active color then comes from the toolbar theme's
	 * accent, if the theme attribute resolves. The inactive color is the theme's tint of the
	 * active color, or the active color itself. Transport controls and times use the active color;
	 * shuffle and repeat start inactive.
	 */
	private void applyToolbarColors(int primaryToolbarColor) {
		if (primaryToolbarColor == Color.WHITE) {
			int toolbarThemeId = ThemeUtils.resolveAttr(
					this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				primaryToolbarColor = ThemeUtils.getAccentColor(
						ThemeUtils.getThemeResource(this, toolbarThemeId));
				activeColor = primaryToolbarColor;
			}
		} else {
			activeColor = primaryToolbarColor;
		}
		// Starts equal to activeColor and stays that way when no toolbar theme resolves.
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.resolveAttr(
				this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getTintColor(
					ThemeUtils.getThemeResource(this, toolbarThemeId),
					activeColor);
		}
		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat begin in the inactive color here; updateModeIcons later colors them
		// by the actual mode.
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid row, not a live
	 * stream, and a phone radio present for ringtones. Only then does it start SetRingtoneService
	 * with the item, the playlist folder and the type. Each failed check shows a long toast and
	 * stops.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(trackIndex)) {
			item = playlist.getItem(trackIndex);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.source.isLive()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		// A device with no phone radio cannot take a ringtone; notification and alarm sounds still
		// pass this check.
		if (!isCellularDevice() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The work runs in SetRingtoneService. Its RINGTONE_SET or ERROR broadcast goes to
		// SetRingtoneReceiver.
		Intent intent = new Intent(this,
			SetRingtoneService.class);
		intent.putExtra(
			"com.allefen.jassmanak.SetRingtoneService.AUDIO_ITEM",
			item);
		intent.putExtra(
			"com.allefen.jassmanak.SetRingtoneService.AUDIO_FOLDER",
			playlist.folder);
		intent.putExtra(
			"com.allefen.jassmanak.SetRingtoneService.RINGTONE_TYPE",
			type);
		startService(intent);
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(
					R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Makes trackNumber the current row and hands the list to the service. It then sends the
	 * service's play action with the index, and binds if no binding exists yet.
	 */
	private void playTrack(int trackNumber) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNumber);
		}
		AudioItem currentItem = null;
		// The item comes from the adapter, so a row beyond the adapter's list stops here, though
		// the playlist index has already moved.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			currentItem = adapter.getItem(trackNumber);
		}
		// Without a service nothing is sent. The adapter's row has still changed its current
		// index.
		if (currentItem == null || audioService == null) {
			return;
		}
		// setAutoStart(false) keeps the handover alone from starting playback. The explicit play
		// intent below starts it.
		audioService.setPlaylist(playlist);
		audioService.trackIndex = 0;
		audioService.setAutoStart(false);
		Intent intent = new Intent(audioService.getPlayAction(),
			null, this, audioService.getClass());
		intent.putExtra("com.allefen.jassmanak.extra.TRACK_INDEX", trackNumber);

		startService(intent);

		// Clearing the cached title view makes refreshPlaybackUi write the service's title again;
		// setTrackTitle finds the view anew.
		trackTitleView = null;
		// An unbound screen binds with this play intent, and the connection callback redraws. A
		// bound one redraws now.
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent,
					audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(
					R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other throws
	 * IllegalArgumentException. setAsSound passes only those three.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * statusText changes even when the view is missing, so the title survives recreation through
	 * the bundle.
	 */
	private void setTrackTitle(final String message) {
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	/**
	 * Asks the playlist manager to expand the tracks from the four resource arrays and save the
	 * result as JSON. A builder with the stored modes and this class's name as id is placed in the
	 * manager first. The answer is PLAYLIST_EXPANDED or ERROR, and the spinner runs meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.allefen.jassmanak.Audio426935.PlaylistManager.action.EXPAND",
			null, getApplicationContext(),
			Audio426935_PlaylistManager.class);
		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);
		builder.appSourceId = "Audio426935/playlist_856147_686881_426935";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		// The manager reads this static slot when it handles the intent, so it must be set before
		// startService.
		Audio426935_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio426935_track_files);
		intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio426935_track_titles);
		intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio426935_track_descriptions);
		intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio426935_track_types);
		intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME",
				"Audio426935_playlist.json");
		intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter once and later swaps its playlist, then restores the saved scroll row.
	 * Finally it settles a pending autoplay if both the playlist and the service exist.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this,
					playlist,
					R.layout.audio_list_row_audio426935);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// This reads the activity's own preferences file, where saveListState stores the row; 0 is
		// used when nothing is saved.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt(
					LIST_INDEX_PREFS_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Without a playlist or service, the autoplay flags stay set for the connection callback.
		if (playlist == null || audioService == null) {
			return;
		}
		// Autoplay runs only if the service is loading, or paused on another list. Example: paused
		// on a different list with autoPlayTrack 2 calls playTrack(2). While it plays some other
		// list the request is dropped, because the flags are cleared either way.
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isLoading()
					|| (audioService.isPaused() && !samePlaylist)) {
				playTrack(autoPlayTrack);
			}

			autoPlayTrack = -1;
			autoPlayFirst = false;
		} else if (autoPlayFirst) {
			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isLoading()
					|| (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * Same file as PREFS_KEY, private to this app.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_KEY,
				Context.MODE_PRIVATE);
	}

	/**
	 * Defaults to OFF when nothing is stored. valueOf throws on a stored name that is not a
	 * RepeatMode.
	 */
	private RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(
					prefs.getString(REPEAT_MODE_PREF_KEY,
						RepeatMode.OFF.name()));
		}
		// Reached only when no preferences object was returned. The playlist wins over the
		// service, and OFF is the last resort.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Defaults to SEQUENTIAL when nothing is stored. The null fallbacks follow the same order as
	 * in getRepeatMode.
	 */
	private ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(
					prefs.getString(PLAYLIST_MODE_PREF_KEY,
						ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, the player state and the current index in the activity's
	 * own preferences. Nothing is stored without a layout manager.
	 */
	private void saveListState() {
		int curVisPos = RecyclerView.NO_POSITION;
		if (layoutManager != null) {
			curVisPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when no row is fully visible, for example with an empty list;
			// 0 is stored then.
			if (curVisPos == RecyclerView.NO_POSITION) {
				curVisPos = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_PREFS_KEY,
							curVisPos);
					if (playlist != null) {
						editor.putString(
							PLAYER_STATE_PREF_KEY,
							playlist.playerState.name());
						editor.putInt(
							CURRENT_TRACK_PREF_KEY,
							playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are in place before the screen
					// can be stopped.
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both exist and the service's list matches this screen's.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
			&& playlist != null
			&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Below API 23 no runtime write-settings grant exists, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A missing TelephonyManager counts as cellular; only PHONE_TYPE_NONE rules the device out.
	 */
	private boolean isCellularDevice() {
		TelephonyManager telephonyManager = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With a menu item present, its action view becomes the spinner and the request is done.
	 * Without one, progressWhenReady records it for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		boolean set = true;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.menu_refresh_progress);
			set = false;
		}
		progressWhenReady = set;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Clears both the spinner and any request still waiting for the menu.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * Redraws seek bar, times, title and buttons from the service. When the service is not playing
	 * this screen's list, everything resets to the no-track state.
	 */
	void refreshPlaybackUi() {
		// Looked up on every call, because onStop clears the cached bar.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		// The reset also stops blinking and redraws the rows, so no row looks like it is playing.
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			// Keeps a title already set, such as one from a NOW_PLAYING broadcast, and writes the
			// service's title only if none is set yet or the title reads no_track.
			if (trackTitleView == null
					|| statusText == null
					|| statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getTrackTitle());
			}
			String timeText = "0:00";
			int position = audioService.getPosition();
			// Position and duration use -1 for unknown, and each then shows as 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				timeText = TimeFormat.format(position);
			} else {
				seekBar.setProgress(0);
			}

			setCurrentTimeText(timeText);
			timeText = "0:00";
			position = audioService.getDuration();
			if (position != -1) {
				timeText = TimeFormat.format(position);
			}

			setTotalTimeText(timeText);
			// Starts the one-second poll while playing.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		// Set on each redraw. A user drag seeks the service only if it still plays this list at
		// that moment, but the time label follows the drag in any case.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingThisPlaylist()) {
						audioService.seekTo(progress);
					}

					setCurrentTimeText(TimeFormat.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Puts the current list in the manager's static slot, then asks it to save the JSON. The
	 * manager answers with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.allefen.jassmanak.Audio426935.PlaylistManager.action.SAVE",
			null, this, Audio426935_PlaylistManager.class);
		intent.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME",
			"Audio426935_playlist.json");
		Audio426935_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Does nothing until currentTimeView has been found by setCurrentTimeText, and then leaves the
	 * time visible.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the row position as its item id and the action as its group id. An
	 * invalid row adds nothing.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(ITEM_CONTEXT_MENU_TRACK_INFO_GROUP_ID, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs a phone radio as well, matching the check in setAsSound.
		if (ringtoneMenuEnabled && isCellularDevice()) {
			menu.add(ITEM_CONTEXT_MENU_SET_RINGTONE_GROUP_ID,
					position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(ITEM_CONTEXT_MENU_SET_NOTIFICATION_GROUP_ID,
					position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(ITEM_CONTEXT_MENU_SET_ALARM_GROUP_ID,
					position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(ITEM_CONTEXT_MENU_SHARE_GROUP_ID,
					position, 0, R.string.audio_context_menu_share);
		}
		// The cache entries follow the cache service's item for the row's url; with no cache
		// service bound, only the two download entries are offered.
		if (item != null && item.isDownloadable() && !item.source.isLive()) {
			CacheItem.CacheState state = CacheItem.CacheState.NONE;
			boolean downloaded = false;
			if (audioCacheService != null) {
				state = audioCacheService.getItem(item.url).state;
				downloaded = audioCacheService.isDownloaded(item.url);
			}
			// The cache state decides the entries. Example: downloaded and PAUSED gives Resume,
			// Stop, Restart and Delete. Not downloaded and NONE gives the two download entries.
			boolean loading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
			boolean playing = state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING;
			boolean paused = state == CacheItem.CacheState.PAUSED;
			if (!downloaded && !loading) {
				menu.add(ITEM_CONTEXT_MENU_QUEUE_CACHE_GROUP_ID, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(ITEM_CONTEXT_MENU_DOWNLOAD_GROUP_ID, position, 0, R.string.audio_context_menu_download);
			}
			if (loading) {
				menu.add(ITEM_CONTEXT_MENU_CACHE_CANCEL_GROUP_ID, position, 0, R.string.audio_context_menu_cancel_download);
			}
			if (downloaded && !playing && !paused) {
				menu.add(ITEM_CONTEXT_MENU_STOP_ALL_AND_CACHE_GROUP_ID, position, 0, R.string.audio_context_menu_play);
			}
			if (paused) {
				menu.add(ITEM_CONTEXT_MENU_PLAY_FROM_PLAYLIST_GROUP_ID, position, 0, R.string.audio_context_menu_resume);
			}
			if (playing) {
				menu.add(ITEM_CONTEXT_MENU_PAUSE_GROUP_ID, position, 0, R.string.audio_context_menu_pause);
			}
			if (playing || paused) {
				menu.add(ITEM_CONTEXT_MENU_STOP_GROUP_ID, position, 0, R.string.audio_context_menu_stop);
				menu.add(ITEM_CONTEXT_MENU_SEEK_TO_ZERO_GROUP_ID, position, 0, R.string.audio_context_menu_restart);
			}
			if (downloaded) {
				menu.add(ITEM_CONTEXT_MENU_CACHE_CLEAR_GROUP_ID, position, 0, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Title and type that this screen reports for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio426935_activity_title);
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
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static reachability object with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only the write-settings screen is handled. If writing is now allowed and a request is
	 * pending, the flow moves on to the storage permission step; otherwise the pending pair is
	 * cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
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
	 * Play, pause and stop go to the service as intents. Previous and next move the service when
	 * it plays this list, and otherwise only move this list's index. Shuffle and repeat cycle the
	 * modes.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			// Play hands this list to the service and starts from its current index, or 0 without
			// a list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				Intent intent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
				// getCurrentIndex may be -1 when no track is current, and that value is sent as it
				// is.
				int savedTrack = 0;
				if (playlist != null) {
					savedTrack = playlist.getCurrentIndex();
				}
				intent.putExtra(
					"com.allefen.jassmanak.extra.TRACK_INDEX",
					savedTrack);
				intent.putExtra(
					"com.allefen.jassmanak.extra.PLAYER_TYPE", 0);

				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(
					audioService.getPauseAction(),
					null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(
					audioService.getStopAction(),
					null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When another list is playing, only the highlighted row moves and nothing starts
			// playing.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(
					audioService.getPreviousAction(),
					null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(
					audioService.getNextAction(),
					null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
			// each step.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Turns a chosen row entry into its action, using the position stored as item id. Most cases
	 * return true when they act. Those that break fall to the shared return true at the end, and
	 * unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the list position set in onItemContextMenu, and the group id holds
		// the action.
		int position = item.getItemId();
		if (position == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		Intent intent = null;
		switch (groupId) {
		// pendingItem is set before showDialog, because onPrepareDialog of the loading dialog
		// reads it to start the lookup.
		case ITEM_CONTEXT_MENU_TRACK_INFO_GROUP_ID:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(
						position);
				if (selectedItem != null) {
					selectedItem.source.isLive();
					pendingItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		// If settings can already be written, the flow goes straight to the storage permission
		// step; otherwise the user is asked for write-settings access first. The ringtone,
		// notification and alarm cases differ only in type.
		case ITEM_CONTEXT_MENU_SET_RINGTONE_GROUP_ID:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST, position);
				} else {
					requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST, position);
				}
				return true;
			}
			// With the entry disabled, nothing happens, and the event is still consumed at the
			// end.
			break;

		case ITEM_CONTEXT_MENU_SET_NOTIFICATION_GROUP_ID:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION, position);
				} else {
					requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION, position);
				}
				return true;
			}
			break;

		case ITEM_CONTEXT_MENU_SET_ALARM_GROUP_ID:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM, position);
				} else {
					requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM, position);
				}
				return true;
			}
			break;

		// Shares this row's now-playing text; without a playlist or item, a long toast shows
		// instead.
		case ITEM_CONTEXT_MENU_SHARE_GROUP_ID:
		{
			if (shareMenuEnabled) {
				int messageId = R.string.error_could_not_get_selected_item;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(
							position);
					if (selectedItem != null) {
						String shareText = buildNowPlayingText(
								selectedItem);
						// buildNowPlayingText always wraps its text in listening_to, so this
						// fallback applies only if that format yields an empty string.
						if (shareText.length() == 0) {
							shareText = getString(
									R.string.listening_to,
									AppLabels.getLabel(this, fallbackTitleId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
				} else {
					messageId = R.string.error_no_playlist;
				}

				if (intent == null) {
					Toast.makeText(this, messageId,
							Toast.LENGTH_LONG).show();
				} else {
					startActivity(intent);
					return true;
				}
			}
			break;
		}
		// Downloads the row and plays it when done. A PendingIntent is built that asks
		// AudioService to play this row. It carries the playlist id, the manager prefix, the
		// title, and a nested PendingIntent that reloads the playlist JSON. Nothing happens for
		// live or non-downloadable items.
		case ITEM_CONTEXT_MENU_QUEUE_CACHE_GROUP_ID:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(
						position);
				if (selectedItem != null && selectedItem.isDownloadable()
					&& !selectedItem.source.isLive()) {
					// Fresh request codes give each PendingIntent its own identity. Otherwise
					// PendingIntent would treat intents that differ only in extras as the same
					// one, and an older one would be reused.
					int requestCode = IdGenerator.next();
					PendingIntent playIntent = null;
					Playlist itemPlaylist = playlist;
					String title = selectedItem.title;
					Intent playServiceIntent = new Intent(
						"com.allefen.jassmanak.audio.action.PLAY",
						null,
						this,
						AudioService.class);
					playServiceIntent.putExtra(
						"com.allefen.jassmanak.extra.TRACK_INDEX",
						position);
					playServiceIntent.putExtra(
						"com.allefen.jassmanak.extra.PLAYER_TYPE",
						0);
					if (itemPlaylist != null) {
						playServiceIntent.putExtra(
							"com.allefen.jassmanak.extra.PLAYLIST_ID",
							itemPlaylist.id);
					}
					playServiceIntent.putExtra(
						"com.allefen.jassmanak.extra.PLAYLIST_MANAGER_PREFIX",
						Audio426935_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playServiceIntent.putExtra(
							"com.allefen.jassmanak.extra.TITLE", title);
					}
					Intent loadIntent = Audio426935_PlaylistManager.createLoadIntent(this,
							"Audio426935_playlist.json");
					// The nested intent lets the play request reload this playlist.
					playServiceIntent.putExtra(
						"com.allefen.jassmanak.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this,
								IdGenerator.next(), loadIntent, 0));
					playIntent = PendingIntent.getService(this,
							requestCode, playServiceIntent, 0);
					if (playIntent != null) {
						// A bound cache service starts the download directly. Otherwise a DOWNLOAD
						// intent with the autoplay extras starts the service.
						if (audioCacheService != null) {
							audioCacheService.startDownload(selectedItem.url, false, true, playIntent);
						} else {
							Intent downloadIntent = new Intent(
								"com.allefen.jassmanak.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
							downloadIntent.putExtra("com.allefen.jassmanak.extra.FROM_URI",
								selectedItem.url);
							downloadIntent.putExtra("com.allefen.jassmanak.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.allefen.jassmanak.extra.AUTOPLAY_INTENT", playIntent);

							startService(downloadIntent);
						}
					} else {
						Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
						return true;
					}
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			break;

		// Download without playing; it takes the bound service or a DOWNLOAD intent with AUTOPLAY
		// false.
		case ITEM_CONTEXT_MENU_DOWNLOAD_GROUP_ID:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(
						position);
				if (selectedItem != null && selectedItem.isDownloadable()
					&& !selectedItem.source.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.download(selectedItem.url);
					} else {
						Intent downloadIntent = new Intent(
							"com.allefen.jassmanak.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
						downloadIntent.putExtra("com.allefen.jassmanak.extra.FROM_URI",
							selectedItem.url);
						downloadIntent.putExtra("com.allefen.jassmanak.extra.AUTOPLAY", false);

						startService(downloadIntent);
					}
					return true;
				}
			}
			break;

		// Cancel needs the bound cache service; without it nothing happens.
		case ITEM_CONTEXT_MENU_CACHE_CANCEL_GROUP_ID:
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.getItem(
						position);
				if (selectedItem != null) {
					audioCacheService.cancelDownload(selectedItem.url);
					return true;
				}
			}
			break;

		// Play and Resume both restart playback of the row through playTrack.
		case ITEM_CONTEXT_MENU_STOP_ALL_AND_CACHE_GROUP_ID:
		case ITEM_CONTEXT_MENU_PLAY_FROM_PLAYLIST_GROUP_ID:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		// Pause and Stop act only when the row is the current track of the list the service is
		// playing.
		case ITEM_CONTEXT_MENU_PAUSE_GROUP_ID:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.trackIndex = 0;
				audioService.setAutoStart(false);
				intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());

				startService(intent);
				return true;
			}
			break;

		case ITEM_CONTEXT_MENU_STOP_GROUP_ID:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.trackIndex = 0;
				audioService.setAutoStart(false);
				intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());

				startService(intent);
				return true;
			}
			break;

		// Restart seeks the service to 0 when the row is playing now. Either way the cache
		// service's stored progress for the row's url is set to 0, and the rows are redrawn.
		case ITEM_CONTEXT_MENU_SEEK_TO_ZERO_GROUP_ID:
		{
			boolean changed = false;
			if (audioService != null && playlist != null) {
				if (playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(
							playlist.urlAt(position), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					// A row that is not current only gets its stored progress reset, and only
					// while the cache service is bound.
					audioCacheService.setItemProgress(
						playlist.urlAt(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		}

		// Deletes the cached file, directly through the bound service or with a DELETE intent.
		case ITEM_CONTEXT_MENU_CACHE_CLEAR_GROUP_ID:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(
						position);
				if (selectedItem != null) {
					// The bound service handles it at once, and the intent path is skipped.
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(selectedItem.url);
						return true;
					}
					Intent deleteIntent = new Intent(
						"com.allefen.jassmanak.AudioCache.action.DELETE",
						null, getApplicationContext(),
						AudioCacheService.class);
					deleteIntent.putExtra("com.allefen.jassmanak.extra.FROM_URI",
						selectedItem.url);
					startService(deleteIntent);
					return true;
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		// A case whose action did not run breaks out, still ends here and returns true, so the
		// event is consumed.
		return true;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Wires the controls and the list, restores dialog and title state, and reads a one-time
		// autoplay request. It then gets the playlist started: either it joins a manager that is
		// already busy, loads or expands through the manager, or builds the list from resources at
		// once.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio426935_activity_title);
		// The stub becomes the music controls layout.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id its layout gives it.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(
			R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(
			R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The layout must contain this view; the calls after it assume it is not null.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The label is resolved only once per instance.
		if (fallbackTitleId == -1) {
			fallbackTitleId = AppLabels.getLabel(
									this);
		}
		boolean trackInfoRequested = false;
		// trackInfoRequested marks a dialog that was showing, or a lookup that was pending; it
		// changes the maximum age used for loading below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(
							KEY_SHOWING_TRACK_INFO);
			trackInfoRequested = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString(
							KEY_LAST_BAD_HTML);
			pendingItem = savedInstanceState.getParcelable(
							KEY_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				trackInfoRequested = true;
			}

			trackInfoTitle = savedInstanceState.getString(
							KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(
							KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(
							KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(
							KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(
							KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(
							KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY,
					0);

			// A restored title is shown at once, before the service connects.
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(
					KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(
					KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(
					KEY_PLAYLIST_IS_EXPANDABLE);
		}
		// The autoplay extra is read only on a fresh start; after recreation autoPlayTrack stays
		// -1.
		Intent intent = getIntent();
		// A recreation brings the launching intent back; its autoplay is taken only once.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(KEY_AUTOPLAY_TRACK,
					-1);
			intent.getBooleanExtra(KEY_FROM_NOTIFICATION,
					false);
		}
		// Always false here, and nothing in this class sets it true.
		autoPlayFirst = false;
		// When the manager is already loading or expanding, no new load starts. The result still
		// arrives through the receiver registered in onStart, and the spinner shows during
		// expansion.
		if (Audio426935_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.needsExpansion(this,
						R.array.Audio426935_track_types,
						R.array.Audio426935_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio426935_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		} else {
			playlistExpandable = Playlist.needsExpansion(this,
					R.array.Audio426935_track_types,
					R.array.Audio426935_track_files);
			// Needs expansion: load the saved JSON through the manager, and show the refresh
			// entry.
			if (playlistExpandable) {
				needRefresh = true;
				// Accepts a saved list up to 86400000 ms (24 hours) old, or passes 0 instead when
				// a track-info dialog was involved.
				loadPlaylist(
						!showingTrackInfo && !trackInfoRequested ?
								86400000L : 0L);
			} else {
				// No expansion needed: the list is built directly from the four resource arrays
				// with the stored modes and shown at once.
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				builder.appSourceId = "Audio426935/playlist_856147_686881_426935";
				builder = builder.fromResources(this,
						R.array.Audio426935_track_files,
						R.array.Audio426935_track_titles,
						R.array.Audio426935_track_descriptions,
						R.array.Audio426935_track_types);
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = getClass().getName();
				playlist = builder.build();
				updatePlaylistView();
			}
		}
		// Volume keys then control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attachTo(this, findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Starts from white, so the theme accent is used until onToolbarSwatchReady gives a real
		// color.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * Creates each managed dialog once. Closing the track-info dialog clears showingTrackInfo.
	 * Cancelling the loading dialog stops the lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Kept in a field so onPrepareDialog and onSaveInstanceState reach the same view.
				trackInfoView = LayoutInflater.from(this).inflate(
									R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setView(
											trackInfoView).setPositiveButton(android.R.string.ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
												DialogInterface dialog, int whichButton) {
													showingTrackInfo = false;
												}
											}).setOnCancelListener(
											new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface dialog) {
													showingTrackInfo = false;
												}
											}).create();

			// Indeterminate loading dialog shown while metadata is fetched.
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(
						getString(
								R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							// Acts only while a task is running. removeDialog makes the next
							// request create a fresh dialog.
							if (metadataTask != null) {
								metadataTask.cancel(true);
								metadataTask = null;
								pendingItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Share becomes an always-shown action with an icon, or is removed. Refresh stays only while
	 * needRefresh is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// A spinner requested before the menu existed starts here, now that refreshItem is known.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.attachTo(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup and drops the service reference. The binding itself was ended in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Shuffle items change the mode and still pass to the superclass;
	 * repeat items need a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		int itemId = item.getItemId();
		// consumed is set false so the superclass also sees the shuffle choices.
		if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			consumed = false;
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			consumed = false;
		} else if (itemId == R.id.repeat_mode_off) {
			// Without a playlist, the repeat choice is not applied and goes to the superclass.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				consumed = false;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				consumed = false;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				consumed = false;
			}
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(
					audioService.getStopAction(),
					null, this, audioService.getClass()));
			}
		} else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();
		} else if (itemId == R.id.share) {
			// The service's track wins. Example: title "Song" with a url-showing item gives
			// listening_to with "Song", then a space and the url. A title equal to no_track is
			// skipped. Without a service track, the list's current item is used.
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTrackTitle();
				if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem trackItem = audioService.getCurrentItem();
				if (trackItem != null && trackItem.showsUrl()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}

					shareText += trackItem.url;
				}
			} else if (playlist != null &&
				playlist.getCurrentIndex() != -1) {
				shareText = buildNowPlayingText(
					playlist.getCurrentItem());
			}
			// If nothing was found, the app label from fallbackTitleId goes into listening_to.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
					AppLabels.getLabel(this, fallbackTitleId));
			}
			Intent si = new Intent(Intent.ACTION_SEND);
			si.setType("text/plain");
			si.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(si);
		} else if (itemId == R.id.refresh) {
			// The scroll position is saved before the list is rebuilt by the expansion.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
		} else {
			consumed = false;
		}
		// Unhandled and deliberately passed-on items go to the superclass, whose answer is
		// returned.
		if (!consumed) {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	/**
	 * Stores the scroll row and state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	/**
	 * Fills a dialog just before each showing. Track info shows each detail row only for a
	 * non-empty value. The loading dialog starts the lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = trackInfoView.findViewById(
													R.id.title_text);
					if (titleText != null) {
						String title = getString(
											R.string.track_has_no_title);
						// An empty or null title shows the track_has_no_title string.
						if (trackInfoTitle != null
										&& trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						}
						titleText.setText(title);
					}
					View artistHeading = trackInfoView.findViewById(
													R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(
													R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(
													R.id.artist_text);
					// Artist, album, year, stream info and description follow the same pattern:
					// heading, rule and text are all shown or all hidden together.
					boolean hasArtist = ((trackInfoArtist != null)
										&& (trackInfoArtist.length() > 0));
					if (hasArtist) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(
													R.id.album_heading);
					View albumLine = trackInfoView.findViewById(
													R.id.album_line);
					TextView albumText = trackInfoView.findViewById(
													R.id.album_text);
					boolean hasAlbum = ((trackInfoAlbum != null)
										&& (trackInfoAlbum.length() > 0));
					if (hasAlbum) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(
													R.id.year_heading);
					View yearLine = trackInfoView.findViewById(
													R.id.year_line);
					TextView yearText = trackInfoView.findViewById(
													R.id.year_text);
					boolean hasYear = ((trackInfoYear != null)
										&& (trackInfoYear.length() > 0));
					if (hasYear) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(
													R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(
													R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(
													R.id.shoutcast_text);
					boolean hasShoutcast = ((trackInfoShoutcast != null)
										&& (trackInfoShoutcast.length() > 0));
					if (hasShoutcast) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(
													R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(
													R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(
													R.id.description_text);
					boolean hasDescription = ((trackInfoDescription != null)
										&& (trackInfoDescription.length() > 0));
					if (hasDescription) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout, letting the restored
							// offset land inside the measured content.
							final ScrollView scrollView = trackInfoView.findViewById(
																			R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Live items fetch stream HTML, unless the url equals lastBadUrl, in which case empty
			// stream info shows. Assets are read through a file descriptor. Other items fetch
			// metadata from their url. Without a pending item an error runnable is posted.
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams are handled and the case ends here, so they never reach the
					// asset or url fetch.
					if (item.source.isLive()) {
						if (isNotLastBadUrl(item.url)) {
							pendingItem = item;
							HtmlFetchTask.TrackListener callbacks = new Audio426935TrackListener(this, item);
							HtmlFetchTask task = new HtmlFetchTask(callbacks);
							metadataTask = task;
							task.execute(new String[] { item.url });
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
						break;
					}
					pendingItem = item;
					// The callback object receives both the screen and the item, so the result can
					// be shown for this item.
					InfoCallback callbacks = new Audio426935TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callbacks);
						metadataTask = task;
						try {
							String uri = item.url;
							// The list is still loading when the dialog is restored after a
							// rotation: there is no folder then.
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							// Example: folder "tracks" and url "a.mp3" open "tracks/a.mp3". A null
							// or empty folder opens "a.mp3".
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							// If the asset cannot be opened, the lookup is abandoned, and a
							// runnable for the item is posted instead.
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio426935TrackInfoRunnable(this, item));
							}
						}
						break;
					}
					// Neither live nor asset: metadata is fetched from the item's url.
					MetadataFetchTask task = new MetadataFetchTask(callbacks);
					metadataTask = task;
					task.execute(new String[] { item.url });
				} else {
					// No pending item, for example after the lookup ended; an error runnable is
					// posted.
					if (handler != null) {
						handler.post(new Audio426935TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Checks the shuffle and repeat choices in their submenus to match the stored modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		int id = 0;
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				id = R.id.shuffle_mode_on;
				// Any mode other than SEQUENTIAL checks the On item.
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				MenuItem item = shuffleMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				case OFF:
				default:
					break;
				}
				MenuItem item = repeatMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type from setRingtoneWithPermission. Only a first result of
	 * granted sets the sound, for the stored row.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
		case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST:
			if ((grantResults.length > 0)
				&& (grantResults[0]
					== PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION:
			if ((grantResults.length > 0)
				&& (grantResults[0]
					== PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM:
			if ((grantResults.length > 0)
				&& (grantResults[0]
					== PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
			break;
		}

		// Cleared after every result, including denials and codes handed to the superclass.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only for expandable lists: an EXPANDED status expands again, and a SAVED one reloads the
	 * JSON with the 24-hour limit. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio426935_PlaylistManager.getStatus(this);
			// The status comes from the manager, which may have finished while this screen was
			// stopped.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
	 * Marks that a configuration change is retaining state; onPause clears the mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the pending lookup item, dialog fields, title and refresh flags, so onCreate can
	 * rebuild the dialogs and menu.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingItem != null) {
			bundle.putParcelable(
				KEY_GETTING_TRACK_INFO, pendingItem);
		}
		bundle.putString(KEY_LAST_BAD_HTML, lastBadUrl);
		bundle.putBoolean(
			KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read only while the dialog shows. Otherwise no offset is saved, and
		// onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(KEY_TRACK_INFO_SCROLLY,
						trackInfoScrollY);
			}
		}
		// The track-info strings are saved even when no dialog shows, and may then be null.
		bundle.putString(KEY_TRACK_INFO_TITLE,
			trackInfoTitle);
		bundle.putString(KEY_TRACK_INFO_ALBUM,
			trackInfoAlbum);
		bundle.putString(KEY_TRACK_INFO_ARTIST,
			trackInfoArtist);
		bundle.putString(KEY_TRACK_INFO_YEAR,
			trackInfoYear);
		bundle.putString(KEY_TRACK_INFO_SHOUTCAST,
			trackInfoShoutcast);
		bundle.putString(KEY_TRACK_INFO_DESCRIPTION,
			trackInfoDescription);
		bundle.putBoolean(
			KEY_START_PROGRESS_WHEN_ACTION_READY,
			progressWhenReady);
		bundle.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
		bundle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE,
			playlistExpandable);
		bundle.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service once per start and the cache service on each start, registers the
	 * three receivers, then redraws. The receivers are null-guarded, so a second registration
	 * cannot happen before onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The START action with player type 0 brings the service up through the binding; its
		// connection does the playlist exchange.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent(
				"com.allefen.jassmanak.audio.action.START", null,
				this, AudioService.class);
			bindIntent.putExtra("com.allefen.jassmanak.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// onStop unbinds this without checking, so each start pairs with exactly one stop.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
				Context.BIND_AUTO_CREATE);
		IntentFilter filter;
		// All three receivers go through LocalBroadcastManager, so only broadcasts inside the app
		// arrive.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter(
				"com.allefen.jassmanak.broadcast.STATE_CHANGED");
			filter.addAction(
				"com.allefen.jassmanak.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
				"com.allefen.jassmanak.broadcast.POSITION_CHANGED");
			filter.addAction("com.allefen.jassmanak.broadcast.TRACK_CHANGED");
			filter.addAction("com.allefen.jassmanak.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			filter = new IntentFilter(
				"com.allefen.jassmanak.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
				"com.allefen.jassmanak.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			filter = new IntentFilter(
				"com.allefen.jassmanak.Audio426935.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
				"com.allefen.jassmanak.Audio426935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
				"com.allefen.jassmanak.Audio426935.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
				"com.allefen.jassmanak.Audio426935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
				"com.allefen.jassmanak.Audio426935.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
			}
		}
		// Before the service connects, this shows the no-track state; the connection callback
		// redraws again.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, then cancels the
	 * sync task, unbinds and unregisters. Cached views are dropped for the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Skipping while the manager is busy avoids a second save racing its work.
		if (playlistExpandable
			&& !Audio426935_PlaylistManager.isSavingOrExpanding(
				this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The service stays alive through its started state, and only this screen's binding ends,
		// also one still under way or whose service went away.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// The blinker holds this screen; the next connection starts it again for a paused track.
		stopBlinking();
		// Unconditional, matching the unconditional bind in onStart.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		audioCacheService = null;
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached title view and bar are dropped, so the next redraw looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * A non-white swatch colors the controls background. The title color always goes to
	 * applyToolbarColors, which falls back to the theme for white.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryToolbarColor,
			int titleBarColor) {
		if (primaryToolbarColor != Color.WHITE) {
			toolbarColor = primaryToolbarColor;
			LinearLayout controls = findViewById(
					R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		// Example: a white title color makes applyToolbarColors use the theme accent instead.
		applyToolbarColors(titleBarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.allefen.jassmanak.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.allefen.jassmanak.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to the playlist manager. Loaded and expanded lists replace this screen's list. A list
	 * that was not loaded starts an expansion. An expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.allefen.jassmanak.Audio426935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old list before it is replaced: the service follows along
				// if it had no list or matched ours.
				boolean serviceFollowsList = audioService != null
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the list over through its static slot; a null means there is
				// nothing to adopt.
				Playlist loadedPlaylist = Audio426935_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The stored modes override the ones in the loaded list, so the user's last
					// choice wins.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIcons();
					// The list is saved back at once, with the modes just applied.
					savePlaylist();
					// Reached even after syncServicePlaylist returned early for an unmatched
					// service list, as long as the service followed the old list.
					if (serviceFollowsList) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState()
							== AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.allefen.jassmanak.Audio426935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be used, so it is built again from the resource arrays.
				expandPlaylist();
			} else if ("com.allefen.jassmanak.Audio426935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for a loaded list, but without saving, since the expand request
				// already asks the manager to save.
				boolean serviceFollowsList = audioService != null
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio426935_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIcons();
					if (serviceFollowsList) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				// The spinner stops even when no list came back.
				stopRefreshSpinner();
			} else if ("com.allefen.jassmanak.Audio426935.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.allefen.jassmanak.Audio426935.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A missing status is ignored. An unknown status name makes valueOf throw.
				String playlistStatus = intent.getStringExtra("com.allefen.jassmanak.PlaylistManager.extra.STATUS");
				if (playlistStatus == null) {
					return;
				}
				// Only an expansion error changes the screen, by stopping the spinner.
				switch (PlaylistStatus.valueOf(playlistStatus)) {
				case ERROR_LOADING:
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates controls from the audio service's broadcasts. Every broadcast is ignored while the
	 * service plays a list other than this screen's.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Checked first, so updates from another screen's list never touch these controls.
			boolean playingThisPlaylist = isPlayingThisPlaylist();
			if (!playingThisPlaylist) {
				return;
			}
			if ("com.allefen.jassmanak.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.allefen.jassmanak.extra.STATE");
				intent.getIntExtra("com.allefen.jassmanak.extra.PLAYER_TYPE", 0);
				// The state name must match a PlaybackState constant; valueOf throws otherwise.
				switch (AudioService.PlaybackState.valueOf(stateText)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(
							audioService.getTrackTitle());
					}
					// Preparing already shows Pause and resets the progress, before any sound
					// starts.
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Playing:
					refreshPlaybackUi();
					// Update button display.
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					// Update button display.
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				case Stopped:
					// Stopping resets the bar and time and shows Play. Example: a title "Song"
					// becomes "", while no_track stays.
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();

					// After stopping the title is blanked; a title that reads no_track is left as
					// it is.
					if (statusText != null
							&& !statusText.equals(
								getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}
				// Rows are redrawn after every state change, so the playing highlight follows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.allefen.jassmanak.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when missing.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.allefen.jassmanak.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.allefen.jassmanak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows no_track.
				String nowPlayingText = intent.getStringExtra("com.allefen.jassmanak.extra.NOW_PLAYING_TEXT");
				// A stopped service blanks the title unless it already reads no_track, matching
				// the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.allefen.jassmanak.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.allefen.jassmanak.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message is ignored.
				String errorMessage = intent.getStringExtra("com.allefen.jassmanak.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass that brings cache states in line with the playlist and the service.
	 * Downloaded entries lose that mark off Wi-Fi or when their file is gone. Stale PLAYING or
	 * STREAMING rows become STOPPED, and the current row takes the service's state.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

		/**
		 * Set by the connection callback before execute; the task reads this screen's fields
		 * directly from the background thread.
		 */
		Audio426935 activity;

		/**
		 * Returns whether any entry changed, so onPostExecute redraws only when needed.
		 */
		@Override
		protected final Boolean doInBackground(Object[] params) {
			// Without a playlist or a bound cache service there is nothing to sync.
			if (activity.playlist == null || activity.audioCacheService == null) {
				return false;
			}

			// See if the cached file can be deleted.
			boolean keepCache = NetworkUtils.isOnWifi();
			// useQueue allows QUEUED entries to start downloading again.
			boolean useQueue = NetworkUtils.isCacheAllowed();
			boolean changedOne = false;

			if (activity.audioService != null) {
				// When another list is playing, the current item is AudioItem.empty(), and the
				// samePlaylist check below skips the status step.
				boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
				AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem()
					: AudioItem.empty();
				// The loop checks isCancelled on every row, so onStop can end it part way.
				int trackCount = activity.playlist.size();
				for (int i = 0; i < trackCount && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String key = item.url;
					// sameItem marks the row the service is playing now.
					boolean sameItem = item.matches(currentItem);
					if (activity.audioCacheService.isDownloaded(key)) {
						CacheItem info = activity.audioCacheService.getItem(key);
						// Pinned entries stay downloaded only on Wi-Fi with a non-empty path whose
						// file exists. Example: pinned but off Wi-Fi gives setDownloaded false.
						if (info.pinned) {
							boolean deleteOne = false;
							if (!keepCache || activity.audioCacheService == null
									|| info.filePath == null
									|| info.filePath.length() <= 0
									|| !(new File(activity.audioCacheService.getFilePath(info.filePath))).exists()) {
								deleteOne = true;
							}
							if (deleteOne) {
								activity.audioCacheService.setDownloaded(key, false);
								changedOne = true;
							}
						} else {
							// Unpinned DOWNLOADED entries are confirmed on Wi-Fi with the file
							// present, and otherwise reset to NONE; either way this counts as a
							// change.
							CacheItem.CacheState status = info.state;
							if (status == CacheItem.CacheState.DOWNLOADED) {
								boolean keepOne = false;
								if (keepCache && activity.audioCacheService != null
										&& info.filePath != null
										&& info.filePath.length() > 0
										&& (new File(activity.audioCacheService
											.getFilePath(info.filePath))).exists()) {
									keepOne = true;
								}

								if (keepOne) {
									activity.audioCacheService.setDownloaded(key, true);
								} else {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
								changedOne = true;
							}
						}
						// Status checks then go on with the state held in this CacheItem object.
						CacheItem.CacheState status = info.state;
						// QUEUED entries start downloading again when queueing is allowed and the
						// item is downloadable and not live.
						if (useQueue && status == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.source.isLive()) {
								activity.audioCacheService.download(item.url);
							}
						} else if (status == CacheItem.CacheState.PLAYING
							|| status == CacheItem.CacheState.STREAMING) {
							// A PLAYING or STREAMING mark on any row other than the current one
							// becomes STOPPED.
							if (!samePlaylist || !sameItem) {
								activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
								changedOne = true;
							}
						}
					}
					// The current row gets STREAMING or PLAYING while playing, or PAUSED while
					// paused; other states leave it unchanged.
					if (samePlaylist && sameItem) {
						CacheItem.CacheState newStatus = null;
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								newStatus = CacheItem.CacheState.STREAMING;
							} else {
								newStatus = CacheItem.CacheState.PLAYING;
							}
						} else if (activity.audioService.isPaused()) {
							newStatus = CacheItem.CacheState.PAUSED;
						}
						if (newStatus != null) {
							activity.audioCacheService.setItemStatus(key, newStatus);
							changedOne = true;
						}
					}
				}
			} else {
				// Without an audio service, only the downloaded checks run; no playback states are
				// touched.
				int trackCount = activity.playlist.size();
				for (int i = 0; i < trackCount && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String key = item.url;
					if (!activity.audioCacheService.isDownloaded(key)) {
						continue;
					}
					CacheItem info = activity.audioCacheService.getItem(key);
					if (info.pinned) {
						boolean deleteOne = false;
						if (!keepCache || activity.audioCacheService == null
								|| info.filePath == null
								|| info.filePath.length() <= 0
								|| !(new File(activity.audioCacheService.getFilePath(info.filePath))).exists()) {
							deleteOne = true;
						}
						if (deleteOne) {
							activity.audioCacheService.setDownloaded(key, false);
							changedOne = true;
						}
					} else {
						CacheItem.CacheState status = info.state;
						if (status == CacheItem.CacheState.DOWNLOADED) {
							boolean keepOne = false;
							if (keepCache && activity.audioCacheService != null
									&& info.filePath != null
									&& info.filePath.length() > 0
									&& (new File(activity.audioCacheService
										.getFilePath(info.filePath))).exists()) {
								keepOne = true;
							}

							if (keepOne) {
								activity.audioCacheService.setDownloaded(key, true);
							} else {
								activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
							}
							changedOne = true;
						}
					}
				}
			}
			// False when nothing changed.
			return changedOne;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * A cancelled task skips the redraw. Otherwise the rows are redrawn only after a change
		 * and while the list view still exists.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if (isCancelled()) {
				return;
			}

			// result is a boxed Boolean. doInBackground returns either false or changedOne, so it
			// is never null.
			if (result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
