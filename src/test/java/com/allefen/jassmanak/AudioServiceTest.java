/*
 * Tests AudioService under Robolectric, using ShadowMediaPlayer for the player and the Audio426932
 * playlist built from resources. setUp registers a receiver that collects every playback broadcast
 * into sent, and gives the shadow player the durations of the list's asset and two URLs. received
 * turns those broadcasts into short ACTION=value strings and empties the list. Commands reach the
 * service as start intents through send, which idles the main looper so broadcasts and player
 * callbacks happen before the assertions. Two tests also run Audio426932_PlaylistManager on the
 * test thread to check how a saved or expanded list meets the list already playing.
 */
package com.allefen.jassmanak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import com.allefen.jassmanak.AudioService.PlaybackState;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the service's command actions, e.g. ACTION + "PLAY".
     */
    private static final String ACTION = "com.allefen.jassmanak.audio.action.";
    private static final String EXTRA = "com.allefen.jassmanak.extra.";
    /**
     * Name of the saved playlist file that the manager's load intent reads.
     */
    private static final String FILE = "Audio426932_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts received since the last received() call, in order.
     */
    private final List<Intent> sent = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() {
        final IntentFilter filter = new IntentFilter();
        // Only these five broadcast actions are recorded.
        for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.allefen.jassmanak.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
        // What the device's player would find: the list's one asset (opened by fd) and the URLs.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset tone.mp3");
        // With every file descriptor mapped to one key, the asset matches this entry whatever
        // descriptor the service opens; MediaInfo gives a 4000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new FileDescriptor()), new MediaInfo(4000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestHttpServer.BASE + "track.mp3"), new MediaInfo(6000, 0));
        // stream.mp3 runs 600000 ms, ten minutes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestHttpServer.BASE + "stream.mp3"), new MediaInfo(600000, 0));
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        shadowOf(app).clearStartedServices(); // its bind to AudioCacheService
        // A fresh list per test, so no current index carries over.
        list = newPlaylist();
    }

    /**
     * Each call builds a new Playlist object with the same id and tracks, so tests can set a
     * second copy against the one playing.
     */
    private Playlist newPlaylist() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.appSourceId = "Audio426932/playlist_856147_686881_426932";
        builder.playlistId = "com.allefen.jassmanak.Audio426932";
        return builder.fromResources(app, R.array.Audio426932_track_files, R.array.Audio426932_track_titles,
                R.array.Audio426932_track_descriptions, R.array.Audio426932_track_types).build();
    }

    /**
     * A negative index sends no TRACK_INDEX extra, as for PAUSE, NEXT or STOP.
     */
    private void send(String action, int index) {
        final Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        send(intent);
    }

    private void send(Intent intent) {
        // Every command uses start id 1; idling afterwards delivers the broadcasts and player
        // callbacks the command posted.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts since the last call, as ACTION=value of the extra each one carries. */
    private List<String> received() {
        final List<String> values = new ArrayList<>();
        for (Intent intent : sent) {
            // Only one value is kept: if a broadcast carried several of the keys, the last in this
            // order wins, and none leaves the bare action.
            String value = "";
            for (String key : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                if (intent.hasExtra(EXTRA + key)) {
                    value = "=" + intent.getExtras().get(EXTRA + key);
                }
            }
            // 32 is the length of the broadcast prefix, so
            // "com.allefen.jassmanak.broadcast.STATE_CHANGED" with STATE Playing becomes
            // "STATE_CHANGED=Playing".
            values.add(intent.getAction().substring(32) + value);
        }
        sent.clear();
        return values;
    }

    private void runManager(Intent intent) {
        // Runs the manager's handler directly on this thread, then idles so what it posted is
        // delivered.
        Robolectric.buildIntentService(Audio426932_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void boundScreenPlaysATrack() {
        // The binder holds a reference back to the service that made it.
        final LocalBinder<?> binder = (LocalBinder<?>) service.onBind(new Intent(ACTION + "START", null, app, AudioService.class));
        assertSame(service, binder.serviceRef.get());
        service.setPlaylist(list);

        send("PLAY", 0);

        // Preparing comes first; the asset prepares with no delay, so Playing and a first position
        // of 0 follow within the same idle.
        assertEquals(List.of("STATE_CHANGED=Preparing", "NOW_PLAYING_TEXT_CHANGED=Asset tone", "TRACK_CHANGED",
                "STATE_CHANGED=Playing", "POSITION_CHANGED=0"), received());
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(4000, service.getDuration());
        assertSame(list.getItem(0), service.getCurrentItem());
        assertEquals(0, list.getCurrentIndex());
        // Advancing the clock one second moves the position to 1000 with a single
        // POSITION_CHANGED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1000, service.getPosition());
        assertEquals(List.of("POSITION_CHANGED=1000"), received());
    }

    @Test
    public void commandsFollowTheRepeatMode() {
        service.setPlaylist(list);
        // Track 1 is the track.mp3 URL, which is why isStreaming is true below.
        send("PLAY", 1);
        send("PAUSE", -1);
        assertEquals(PlaybackState.Paused, service.getState());
        // PLAY on the paused track resumes it without preparing again: only Playing and a position
        // of 0 follow.
        send("PLAY", 1);
        service.seekTo(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("STATE_CHANGED=Preparing", "NOW_PLAYING_TEXT_CHANGED=Remote track", "TRACK_CHANGED", "STATE_CHANGED=Playing",
                "POSITION_CHANGED=0", "STATE_CHANGED=Paused", "STATE_CHANGED=Playing", "POSITION_CHANGED=0", "POSITION_CHANGED=2500"), received());
        assertEquals(2500, service.getPosition());
        assertTrue(service.isStreaming());

        send("NEXT", -1);
        assertSame(list.getItem(2), service.getCurrentItem());
        send("NEXT", -1); // OFF: the end of the list stops
        assertEquals(PlaybackState.Stopped, service.getState());
        // From Stopped at the end of the list, PREVIOUS goes back to track 1.
        send("PREVIOUS", -1);
        assertSame(list.getItem(1), service.getCurrentItem());
        // ONE_TRACK keeps NEXT on the same track.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("NEXT", -1);
        assertSame(list.getItem(1), service.getCurrentItem());
        // ALL_TRACKS wraps both ways: NEXT goes 1 to 2 to 0, and PREVIOUS goes from 0 back to 2.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("NEXT", -1);
        send("NEXT", -1);
        assertSame(list.getItem(0), service.getCurrentItem());
        send("PREVIOUS", -1);
        assertSame(list.getItem(2), service.getCurrentItem());

        send("PLAY", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000)); // the asset ends: the next track plays
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(1, list.getCurrentIndex());
        // Drops the broadcasts so far, so only those from STOP are checked.
        received();
        send("STOP", -1);
        assertEquals(List.of("STATE_CHANGED=Stopped", "NOW_PLAYING_TEXT_CHANGED="), received());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void failedTrackReportsAndServiceStaysUsable() {
        // Setting track.mp3 as the data source now throws this IOException, whose message ends up
        // in the ERROR broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TestHttpServer.BASE + "track.mp3"), new IOException("HTTP 404"));
        service.setPlaylist(list);
        send("PLAY", 1);
        assertEquals(List.of("STATE_CHANGED=Preparing", "NOW_PLAYING_TEXT_CHANGED=Remote track", "TRACK_CHANGED", "STATE_CHANGED=Stopped",
                "ERROR=Unable to play Remote track: HTTP 404"), received());
        // After the error the service accepts a new PLAY and reaches Playing with the asset.
        send("PLAY", 0);
        assertEquals(PlaybackState.Playing, service.getState());
    }

    @Test
    public void sameListBackFromItsManagerKeepsTheTrack() throws IOException {
        TestHttpServer.start();
        service.setPlaylist(list);
        send("PLAY", 1);
        new Playlist.PlaylistLoader(newPlaylist()).save(app, FILE); // saved with no current track

        // Although the file has no current track, the list loaded back reports index 1, the track
        // the service is playing from a list with the same id.
        runManager(Audio426932_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(1, Audio426932_PlaylistManager.getLoadedPlaylist().getCurrentIndex());

        // Rebuilds the list from the four resource arrays; the result has no current track until
        // it is given to the service.
        runManager(new Intent(Audio426932_PlaylistManager.ActionPlaylistExpand, null, app, Audio426932_PlaylistManager.class)
                .putExtra(Audio426932_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio426932_track_files)
                .putExtra(Audio426932_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio426932_track_titles)
                .putExtra(Audio426932_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio426932_track_descriptions)
                .putExtra(Audio426932_PlaylistManager.EXTRA_TRACKTYPES_RES_ID, R.array.Audio426932_track_types));
        final Playlist expanded = Audio426932_PlaylistManager.getLoadedPlaylist();
        assertEquals(-1, expanded.getCurrentIndex());
        // Handing it to the service sets its index to the track already playing.
        service.setPlaylist(expanded);
        assertEquals(1, expanded.getCurrentIndex());
    }

    @Test
    public void playRequestAfterDownloadLoadsItsListWithoutTheScreen() throws IOException {
        new Playlist.PlaylistLoader(list).save(app, FILE);
        // The service has no playlist yet, so the request carries the list's id, the manager's
        // action prefix and a PendingIntent that starts the manager's load of FILE.
        send(new Intent(ACTION + "PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", list.id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio426932_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio426932_PlaylistManager.createLoadIntent(app, FILE), 0)));

        // The started service is the manager the PendingIntent started; running it loads the list,
        // and the service then plays track 1 from that very object.
        runManager(shadowOf(app).getNextStartedService());
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(list.getItem(1).url, service.getCurrentItem().url);
        assertSame(Audio426932_PlaylistManager.getLoadedPlaylist(), service.getPlaylist());
    }
}
