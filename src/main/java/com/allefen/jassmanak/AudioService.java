/*
 * Plays the tracks of a Playlist with one MediaPlayer at a time, driven from the main thread.
 * onStartCommand routes each action intent to play, pause, stop or skip. playTrack builds a fresh
 * player and prepares it asynchronously, and onPrepared starts it along with a one-second position
 * tick. State, position, now-playing text, track changes and errors go out as local broadcasts.
 * The playlist managers reach the running instance through static hooks on their worker thread,
 * and a loaded list is posted back to the main handler so that a waiting PLAY request can start
 * it. Downloaded copies of remote tracks come from AudioCacheService while it is bound.
 */
package com.allefen.jassmanak;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of a {@link Playlist} with a {@link MediaPlayer}. Screens bind to it
 * (action START) and send it the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it reports
 * back through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Starts as Stopped; Preparing covers the gap from playTrack until onPrepared or fail.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Screens get these strings through the get*Action methods below, so the values must stay in
     * step with what they send.
     */
    private static final String ACTION_PLAY = "com.allefen.jassmanak.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.allefen.jassmanak.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.allefen.jassmanak.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.allefen.jassmanak.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.allefen.jassmanak.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.allefen.jassmanak.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.allefen.jassmanak.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.allefen.jassmanak.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.allefen.jassmanak.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Every one is sent through newBroadcast, so it carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.allefen.jassmanak.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.allefen.jassmanak.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.allefen.jassmanak.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.allefen.jassmanak.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.allefen.jassmanak.broadcast.ERROR";

    /** The running service, for the playlist managers' static hooks. */
    private static volatile AudioService instance;

    /**
     * Bound to the main looper, so positionTick and playPending run on the thread that touches the
     * player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * Volatile because the static hooks read and write it from the managers' worker thread.
     */
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /** A list of the managers that comes back loaded or expanded; it keeps the current track. */
    private volatile Playlist returningPlaylist;

    /** Set while a PLAY request waits for its playlist to be loaded by its manager. */
    private boolean autoStart;
    /**
     * Read only by playPending, and only while autoStart is set; a later PLAY for another list
     * overwrites both values.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /** The screens reset it to 0 whenever they hand over a list or send a command. */
    int trackIndex;

    /** Holds downloaded copies of remote tracks, when AudioCacheService runs. */
    private AudioCacheService cacheService;

    /**
     * Takes the service only from a LocalBinder; any other binder leaves cacheService null, and
     * tracks then stream.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof LocalBinder) {
                cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Reposts itself only while Playing, so pausing, stopping or failing ends the loop at the next
     * tick even without removeCallbacks.
     */
    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Called by the playlist managers on their worker thread once a saved playlist is loaded:
     * if it is the list being played, it keeps the current track, and a PLAY request that waits
     * for this list is played.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        // Copied to a local because onDestroy on the main thread can clear the field between the
        // check and its use.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            if (service.keepsTrackOf(playlist)) {
                service.keepCurrentTrack(playlist);
                service.returningPlaylist = playlist;
            }
            // Posted whether or not the list keeps the current track; playPending itself decides
            // whether a request was waiting for this list.
            service.handler.post(() -> service.playPending(playlist));
        }
    }

    /**
     * Called by the playlist managers on their worker thread with the list as it was before its
     * expansion; the expanded list keeps the current track when it is handed over.
     */
    static void onPlaylistExpanded(Playlist originalPlaylist) {
        final AudioService service = instance;
        // Only remembered here; setPlaylist carries the current track over when the expanded list
        // is handed in.
        if (service != null && originalPlaylist != null && service.keepsTrackOf(originalPlaylist)) {
            service.returningPlaylist = originalPlaylist;
        }
    }

    /**
     * A list counts only when a track is active (not Stopped) and it matches the list being
     * played.
     */
    private boolean keepsTrackOf(Playlist list) {
        return hasTrack() && list.matches(playlist);
    }

    /**
     * Looks the item up by object first, then by url, since a reloaded list holds new objects; for
     * example a track at url x that moved to index 4 becomes current at 4. When neither lookup
     * gives a valid index, the list's current index is left as it was.
     */
    private void keepCurrentTrack(Playlist list) {
        final AudioItem item = currentItem;
        int index = list.indexOf(item);
        if (index == -1) {
            index = list.indexOf(item.url);
        }
        if (list.isValidIndex(index)) {
            list.setCurrentIndex(index);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Without BIND_AUTO_CREATE: the cache is used only while its service runs.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
        // Published last, after broadcastManager is ready, because the hooks may use the instance
        // at once.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so that hooks arriving during teardown no longer reach this service.
        instance = null;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions that match none of the five constants are ignored.
        final String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        }
        // After the process is killed the service is not recreated; screens start it again with
        // their next command.
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        // -1 means no track was named; the resume and play branches then use the current one.
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        final Playlist list = playlist;
        // Loads when the requested list is not the one held. For example, PLAY for list "b" while
        // "a" is held sends the manager's load intent and sets autoStart, and the track plays
        // later through onPlaylistLoaded and playPending.
        if (playlistId != null && loadIntent != null && (list == null || !playlistId.equals(list.id))) {
            // The track's list is not here (its screen is gone): its manager loads it, and
            // onPlaylistLoaded plays the track.
            autoStart = true;
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent would never call back, so the pending request is dropped
                // and an error is reported.
                autoStart = false;
                broadcastError(e.toString());
            }
        } else if (state == PlaybackState.Paused && list != null
                && (index < 0 || AudioItem.sameTrack(list.getItem(index), currentItem))) {
            resume();
        } else if (list != null) {
            playTrack(index < 0 ? list.getCurrentIndex() : index);
        }
    }

    private void playPending(Playlist loaded) {
        // A load for any other list, or one arriving after setAutoStart(false), is ignored.
        if (autoStart && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            autoStart = false;
            playlist = loaded;
            playTrack(pendingTrackIndex);
        }
    }

    /**
     * Returns silently when the list gives no item for the index, leaving the old player and state
     * untouched.
     */
    private void playTrack(int index) {
        final Playlist list = playlist;
        final AudioItem item = (list != null ? list.getItem(index) : null);
        if (item == null) {
            return;
        }
        list.setCurrentIndex(index);
        // The old player is released before the new one is made, and its late callbacks then fail
        // the mp == player checks below.
        releasePlayer();
        currentItem = item;
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // State goes to Preparing before the title and track-change broadcasts, so screens see the
        // new state together with the new track.
        setState(PlaybackState.Preparing);
        broadcastNowPlaying(getTrackTitle());
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        try {
            if (item.isAsset()) {
                final String folder = list.folder;
                final AssetFileDescriptor fd = getAssets().openFd(
                        folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Closed right after setDataSource, which has already taken what it needs from the
                // descriptor.
                fd.close();
            } else {
                final String cachedPath = getCachedPath(item);
                // Streams from item.url only when the cache gives no existing file.
                streaming = (cachedPath == null);
                player.setDataSource(streaming ? item.url : cachedPath);
            }
            player.prepareAsync();
        } catch (Exception e) {
            fail(e.getMessage());
        }
    }

    /**
     * A path is returned only when the cache service is bound, the item is a remote file, the
     * cache marks it cached and the file still exists on disk; otherwise null.
     */
    private String getCachedPath(AudioItem item) {
        final AudioCacheService cache = cacheService;
        if (cache != null && item.isDownloadable() && cache.isCached(item.url)) {
            final String path = cache.getFilePath(item.url);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from players that playTrack or releasePlayer already replaced.
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
            // Removes any queued tick before posting, so only one position loop runs.
            handler.removeCallbacks(positionTick);
            handler.post(positionTick);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // Moves on as skip decides, so the repeat mode also governs what happens when a track
            // ends.
            skip(true);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail("MediaPlayer error " + what + "/" + extra);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and skip ahead.
        return true;
    }

    /** The track cannot be played: the player is dropped and the service waits for the next command. */
    private void fail(String reason) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        final AudioItem item = currentItem;
        broadcastError("Unable to play " + (item != null ? item.title : "") + ": " + reason);
    }

    /** Moves to the next (or previous) track as the repeat mode says; OFF stops at the end. */
    private void skip(boolean forward) {
        final Playlist list = playlist;
        if (list == null) {
            return;
        }
        final Playlist.RepeatMode mode = getRepeatMode();
        int index = list.getCurrentIndex();
        if (mode != Playlist.RepeatMode.ONE_TRACK) {
            index += (forward ? 1 : -1);
            if (!list.isValidIndex(index)) {
                if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                    index = (forward ? 0 : list.size() - 1);
                } else if (forward) {
                    stop();
                    return;
                } else {
                    index = 0;
                }
            }
        }
        playTrack(index);
    }

    private void pause() {
        // Ignored in every state but Playing, including Preparing.
        if (state == PlaybackState.Playing) {
            player.pause();
            handler.removeCallbacks(positionTick);
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
        handler.post(positionTick);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastNowPlaying("");
        // Asks the service to end; it keeps running while screens stay bound.
        stopSelf();
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTick);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Only Playing and Paused count, since the player may not be queried for position or duration
     * before it is prepared.
     */
    private boolean isPrepared() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        final Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra("com.allefen.jassmanak.extra.STATE", newState.name());
        // Always 0: this service runs a single local player.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        final Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra("com.allefen.jassmanak.extra.SEEK_POSITION", position);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlaying(String text) {
        final Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra("com.allefen.jassmanak.extra.NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        final Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra("com.allefen.jassmanak.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public PlaybackState getState() {
        return state;
    }

    /** Position in ms, -1 while no track is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 while no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    public String getTrackTitle() {
        final AudioItem item = currentItem;
        if (!hasTrack()) {
            return getString(R.string.no_track);
        }
        // Falls back to the url when the title is null or empty.
        return (item.title != null && !item.title.isEmpty() ? item.title : item.url);
    }

    public boolean hasTrack() {
        // False once Stopped even though currentItem still holds the last track.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /** True while the service is not busy with a track of its own. */
    public boolean isLoading() {
        return state == PlaybackState.Stopped || state == PlaybackState.Preparing;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True when the current track plays from the network rather than from an asset or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** False cancels a PLAY request that still waits for its playlist. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A list matching returningPlaylist is taken up once: the marker is cleared, and when a track
     * is active, the new list's current index moves to that track.
     */
    public void setPlaylist(Playlist p) {
        final Playlist returning = returningPlaylist;
        if (p != null && returning != null && p.matches(returning)) {
            returningPlaylist = null;
            if (hasTrack()) {
                keepCurrentTrack(p);
            }
        }
        playlist = p;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        final Playlist list = playlist;
        // The field is used only while no playlist is held; setRepeatMode writes both, so the
        // choice survives a list change.
        return (list != null ? list.repeatMode : repeatMode);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        final Playlist list = playlist;
        if (list != null) {
            list.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        final Playlist list = playlist;
        return (list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
