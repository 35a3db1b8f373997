package com.allefen.jassmanak;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Screen for one playlist: its list is loaded (or, the first time, expanded from the track arrays)
 * by Audio426944_PlaylistManager, a tapped row plays through AudioService, and a row's "Track info"
 * looks the track up with the Audio426944Track* helpers and keeps what it shows in the saved list.
 */
public class Audio426944 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    protected RecyclerView trackList;
    /**
     * Created with the activity on the main thread, so every runnable posted to it runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Set when bindService is called, before any connection; onStop unbinds when either flag is
     * set, since a requested bind must be undone even if it never connected.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    /**
     * onPrepareDialog fills dialog 2 only while this is true; both ways of closing dialog 2 clear
     * it.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The running lookup; while it is non-null, cancelling dialog 3 has a task to stop.
     */
    LoaderTask infoTask;
    AudioItem pendingItem;
    /** The track the track-info dialog is about; saveTrackInfo stores the dialog's values in it. */
    private AudioItem trackInfoItem;
    /**
     * volatile, so a value written on any thread is seen by the next isNotLastBadUrl check.
     */
    volatile String lastBadUrl;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LocalBinder binder = (LocalBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            // Cleared on disconnect or in onStop; audioService itself is only set to null in
            // onDestroy.
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * True when the URL is not null and differs from the last stream URL that
     * Audio426944TrackListener recorded as bad.
     */
    private boolean isNotLastBadUrl(String url) {
        // Example: after stream A fails as a bad URL, A is not fetched again while B still is; a
        // null URL is never fetched.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Called by Audio426944TrackListener with what the stream's status page reported (or
     * ShoutcastInfo.empty()). The lookup ends at once; the dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata) {
        // Ended before posting, so cancelling dialog 3 in the meantime finds no task and stops
        // nothing.
        endTrackInfoLookup();
        handler.post( new Runnable() {
            public void run() {
                removeDialog(3);
                String shoutcast = "";
                // Only null or the very object empty() returns count as no data, giving the plain
                // title and no status section.
                if (metadata != null && metadata != ShoutcastInfo.empty()) {
                    String endline = System.getProperty("line.separator");
                    // Example: title "Song" with stream name "Radio" gives "Song", a blank line,
                    // then "Radio", using the platform line separator.
                    trackInfoTitle = (metadata.getStreamName().length() > 0) ?
                            audioItem.title + endline + endline + metadata.getStreamName() :
                            audioItem.title;
                    // Any nonzero online value counts as online.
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
                    // The last line gets no separator, so the status text ends without a blank
                    // line.
                    shoutcast += getString(R.string.metadata_bitrate,
                            metadata.bitrate);
                } else {
                    trackInfoTitle = audioItem.title;
                }
                trackInfoShoutcast = shoutcast;
                // Blanked for streams, so saveTrackInfo writes empty artist, album and year into
                // the item.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                // Stored before the dialog opens; nothing is stored unless both trackInfoItem and
                // the playlist are set.
                saveTrackInfo();
                showingTrackInfo = true;
                resetTrackInfoScroll();
                showDialog(2);
            }
        } );
    }

    /**
     * Ends the track-info lookup: the task and the pending item are let go.
     */
    void endTrackInfoLookup() {
        // The task is not cancelled here; callers that need it stopped call cancel first.
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Stores the artist, album and year the dialog shows in the track, and saves
     * the playlist so they are there when the screen is opened again.
     */
    void saveTrackInfo() {
        AudioItem audioItem = trackInfoItem;
        // With no playlist loaded yet, the item is left as it is and nothing is saved.
        if (audioItem != null && playlist != null) {
            audioItem.artist = trackInfoArtist;
            audioItem.album = trackInfoAlbum;
            audioItem.year = trackInfoYear;
            savePlaylist();
        }
    }

    /**
     * A new result opens scrolled to the top. The six track-info fields are kept, since
     * onPrepareDialog reads them for dialog 2.
     */
    void resetTrackInfoScroll() {
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }

    private void savePlaylist() {
        Intent save = new Intent("com.allefen.jassmanak.Audio426944.PlaylistManager.action.SAVE",
                null, this, Audio426944_PlaylistManager.class);
        save.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME",
                "Audio426944_playlist.json");
        // The list reaches the manager through its static current playlist, so it is set before
        // startService; the intent carries only the file name.
        Audio426944_PlaylistManager.setCurrentPlaylist( playlist );
        startService(save);
    }

    /**
     * Makes the service adopt this playlist and start playing itemIndex. If the service is not
     * bound yet, nothing is played.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            // The index is recorded even when the service is not bound.
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem( itemIndex ) : null;
        // With no service yet the tap is dropped, not queued.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist );
            // The track to play travels in the TRACK_INDEX extra; trackIndex itself is reset to 0.
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent( audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.allefen.jassmanak.extra.TRACK_INDEX", itemIndex);
            startService(intent);
        }
    }

    /**
     * Starts the expansion of the track resource arrays in the playlist manager, from a new empty
     * playlist. The manager saves the result and broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.allefen.jassmanak.Audio426944.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio426944_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.appSourceId = "Audio426944/playlist_856147_686881_426944";
        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistBuilder.playlistId = this.getClass().getName();
        // The manager expands this empty list, so it is set before the service is started.
        Audio426944_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expand.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio426944_track_files);
        expand.putExtra("com.allefen.jassmanak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio426944_track_titles);
        expand.putExtra("com.allefen.jassmanak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio426944_track_descriptions);
        expand.putExtra("com.allefen.jassmanak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio426944_track_types);
        expand.putExtra("com.allefen.jassmanak.PlaylistManager.extra.FILENAME",
                "Audio426944_playlist.json");
        // Saving after expansion lets the next onCreate load the file instead of expanding again.
        expand.putExtra("com.allefen.jassmanak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    /**
     * Creates the adapter the first time and then swaps its playlist in.
     */
    private void refreshTrackList() {
        // The adapter is built once; later loads only swap in the new list.
        if (this.trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio426944));
        } else {
            ((PlaylistAdapter) trackList.getAdapter()).setPlaylist(playlist);
        }
    }

    // PlaylistAdapter.ItemClickListener
    @Override
    public final void onItemClick(int index) {
        // Negative indices are ignored.
        if (index < 0) {
            // invalid, do nothing
            return;
        }
        playTrack( index );
    }

    // PlaylistAdapter.ItemContextMenuListener
    @Override
    public final void onItemContextMenu(ContextMenu contextMenu, int position) {
        // The item id carries the track index; group 6 is track info.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            contextMenu.setHeaderTitle(audioItem.title);
            // The item id carries the position, and onContextItemSelected reads it back as the
            // track index.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6 && playlist != null) {
            AudioItem audioItem = playlist.getItem( item.getItemId() );
            if (audioItem != null) {
                // The fetch starts in onPrepareDialog for dialog 3; pendingItem tells it which
                // track to fetch.
                pendingItem = audioItem;
                showDialog( 3 );
            }
            // The event is consumed for group 6 even when no item was found.
            return true;
        }
        return super.onContextItemSelected( item );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here, since onStart, which runs after onCreate, registers the receiver with
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio426944_activity_title);

        // The views exist because super.onCreate has already set the content view.
        this.trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize( true );
        trackList.setLayoutManager(new LinearLayoutManager(this));

        // The saved list is taken whatever its age, so the track info that saveTrackInfo stored
        // in it lasts. Without one the manager answers PLAYLIST_NOT_LOADED, and the list is
        // expanded.
        startService(Audio426944_PlaylistManager.createLoadIntent(this, "Audio426944_playlist.json"));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Dialog 2 shows track info. Closing it in any way clears showingTrackInfo.
            case 2: // track info
                // Kept for onPrepareDialog and resetTrackInfoScroll; it stays null until dialog 2
                // is first created.
                trackInfoView = LayoutInflater.from( this
                ).inflate( R.layout.audio_track_info, null );

                dialog = new AlertDialog.Builder(this)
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
                        } )
                        .create();
                break;
            case 3: // getting track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the fetch. Its callback
                                // would otherwise open the info dialog anyway.
                                if (infoTask != null) {
                                    // With no task (already ended, or a result already posted),
                                    // cancelling only dismisses the dialog, and a posted result
                                    // still opens dialog 2.
                                    infoTask.cancel(true);
                                    endTrackInfoLookup();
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

    @Override
    protected void onDestroy() {
        // Any running lookup is cancelled before the activity goes.
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        endTrackInfoLookup();
        // Only the reference is dropped; the binding itself is undone in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shows one section of the info view; a null or empty text hides its heading, divider and
     * text.
     */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        // A null and an empty text both hide the whole section.
        int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById( headingId ).setVisibility( visibility );
        trackInfoView.findViewById( lineId ).setVisibility( visibility );
        TextView tv = trackInfoView.findViewById( textId );
        tv.setText( text );
        tv.setVisibility( visibility );
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch( id ) {
            case 2: // track info
                // When no result is current, the view is shown as it stands.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById( R.id.title_text );
                    // An empty or null title falls back to the no-title text.
                    titleText.setText( (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title ) );
                    showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                    showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                    showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                    showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                    showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
                }
                break;
            case 3: { // getting track info
                // pendingItem is read, not cleared, here; endTrackInfoLookup lets it go once the
                // result is in.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Set here so saveTrackInfo stores into the track this lookup is for.
                    trackInfoItem = audioItem;
                    // Live streams get server metadata through an HTML fetch. Other tracks read
                    // tags from the asset or URL. Every path ends in dialog 2, which replaces
                    // this progress dialog.
                    if (audioItem.source.isLive()) {
                        // A URL last recorded as bad is not fetched; the dialog opens with no
                        // status.
                        if (isNotLastBadUrl(audioItem.url)) {
                            HtmlFetchTask fetchTask = new HtmlFetchTask(new Audio426944TrackListener(this, audioItem));
                            infoTask = fetchTask;
                            fetchTask.execute(new String[]{audioItem.url});
                        } else {
                            // showTrackInfo posts its dialog work, so dialog 2 opens only after
                            // this preparation of dialog 3 returns.
                            showTrackInfo(audioItem, ShoutcastInfo.empty() );
                        }
                    } else {
                        InfoCallback receiver = new Audio426944TrackInfoCallback(this, audioItem);

                        // Example path: folder "music" and URL "a.mp3" open "music/a.mp3"; an
                        // empty or missing folder opens "a.mp3".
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
                                // openFd works only on assets stored uncompressed; a failure to
                                // open lands in the IOException branch.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Posted, so the title-only dialog 2 replaces dialog 3 after its
                                // preparation returns.
                                handler.post(new Audio426944TrackInfoRunnable(this, audioItem));
                            }
                        } else {
                            MetadataFetchTask fetchTask = new MetadataFetchTask(receiver);
                            infoTask = fetchTask;
                            fetchTask.execute(new String[]{audioItem.url});
                        }
                    }
                } else {
                    // No pending item
                    handler.post(new Audio426944TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // connect to our service
        if (serviceBound == false && serviceBindRequested == false) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind twice.
            serviceBindRequested = true;
            Intent intent = new Intent( "com.allefen.jassmanak.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra( "com.allefen.jassmanak.extra.PLAYER_TYPE", 0 );
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.allefen.jassmanak.Audio426944.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.allefen.jassmanak.Audio426944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.allefen.jassmanak.Audio426944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            // Receives only while the activity is started; onStop unregisters it.
            broadcastManager.registerReceiver(playlistReceiver, filter );
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // unbindService is called whenever a bind was requested, even if onServiceConnected never
        // ran.
        if( serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            // Both flags are cleared so the next onStart binds again.
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing file leads to expansion, whose PLAYLIST_EXPANDED broadcast then lands in
            // the other branch.
            if ("com.allefen.jassmanak.Audio426944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no saved list exists, the list is built by expansion.
                expandPlaylist();
            } else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager holds the new list.
                Playlist plist = Audio426944_PlaylistManager.getCurrentPlaylist();
                // A null list from the manager leaves the shown list unchanged.
                if (plist != null) {
                    playlist = plist;
                    refreshTrackList();
                }
            }
        }
    }
}
