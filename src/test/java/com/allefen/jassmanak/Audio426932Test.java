/*
 * Robolectric tests that drive the screen through its lifecycle with an ActivityController and run
 * its started services through a ServiceDriver. A test calls driver.run() after each action that
 * starts work and compares the returned names, such as EXPAND, LOAD and SAVE, to see which work
 * ran. The helpers act the way a user would: row scrolls a position into view and idles the main
 * looper, menu long-presses a row and reads or picks an entry of the dialog that appears, and
 * trackInfo collects the fields of the info dialog. The latch gate is shared by the whole class,
 * fetched is set by each trackInfo call, and tearDown destroys the screen and closes the driver
 * after every test.
 */
package com.allefen.jassmanak;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allefen.jassmanak.AudioService.PlaybackState;
import com.allefen.jassmanak.CacheItem.CacheState;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The screen Audio426932 as the launcher opens it, with the real managers, AudioService,
 * AudioCacheService and adapter; its remote entries are served by TestHttpServer.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio426932Test {
    /**
     * A plain remote track on the test server.
     */
    private static final String TRACK = TestHttpServer.BASE + "track.mp3";
    /**
     * Sits under the gated /a932/ prefix, so its download stalls until gate is counted down.
     */
    private static final String SLOW = TestHttpServer.BASE + "a932/slow.mp3";
    /** /a932/slow.mp3 sends 8 KiB, then waits for this gate before the rest. */
    private static CountDownLatch gate;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceDriver driver;
    private ActivityController<Audio426932> controller;
    private Audio426932 screen;
    /**
     * Written by every trackInfo call; tests read it straight afterwards.
     */
    private boolean fetched;

    @BeforeClass
    public static void serve() throws Exception {
        // Static and created once for the class, because @BeforeClass runs before any instance
        // exists.
        gate = TestHttpServer.gated("/a932/");
    }

    @Before
    public void setUp() {
        // What the device's player would find in every source: a 5 s track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 0));
        // A fresh driver per test, closed again in tearDown.
        driver = new ServiceDriver();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the cache registry outlive a test: leave them clean.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        driver.close();
    }

    private void launch() {
        // ACTION_MAIN with the launcher category, as a home screen sends it; setup() runs create,
        // start, postCreate, resume and makes the screen visible.
        controller = Robolectric.buildActivity(Audio426932.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio426932.class)).setup();
        screen = controller.get();
    }

    private List<String> open() throws Exception {
        launch();
        // The names returned by this first run let tests check whether an EXPAND happened on
        // opening.
        return driver.run();
    }

    private static void idle() {
        // Runs the tasks already queued on the main looper without moving the clock.
        shadowOf(getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        // Polls up to 500 times at 20 ms, about 10 s, and runs the driver each round so background
        // work can report back.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            driver.run();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a position with no bound holder, so
        // the list scrolls there and idles to lay it out first.
        list().scrollToPosition(position);
        idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        driver.run();
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses a row and picks the entry of its context menu titled pick; returns the entries. */
    private List<String> menu(int position, String pick) {
        row(position).performLongClick();
        idle();
        // The long press shows the context menu as an AlertDialog here, and its entries are read
        // from the dialog's ListView adapter.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(entries.getAdapter().getItem(i).toString());
        }
        if (pick != null) {
            // pick should be one of the titles; clicking it reaches the screen's
            // onContextItemSelected.
            entries.performItemClick(null, titles.indexOf(pick), 0);
        } else {
            // Dismissed so that the next getLatestDialog call does not find this menu again.
            ShadowDialog.getLatestDialog().dismiss();
        }
        return titles;
    }

    /**
     * Title, artist, album, year, stream status and description of the track-info dialog, null
     * where hidden; fetched tells whether a fetch task ran for it.
     */
    private List<String> trackInfo(int position) throws Exception {
        menu(position, "Track info");
        // metadataTask is non-null only when the screen started a fetch for this dialog.
        fetched = (screen.metadataTask != null);
        if (fetched) {
            // Waits up to 10 s; get rethrows anything the task threw, which fails the test.
            screen.metadataTask.get(10, TimeUnit.SECONDS);
        }
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        // Fixed order: title, artist, album, year, stream status, description; a hidden view
        // becomes null, so expected lists use asList with nulls.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        dialog.dismiss();
        return texts;
    }

    private static byte[] tone() throws Exception {
        // Relative to the directory the tests run from; the asset's own bytes are what every set
        // sound must equal.
        return Files.readAllBytes(Paths.get("src/main/assets/Audio426932/tone.mp3"));
    }

    /** The bytes of the system's default sound of a type; null when none is set. */
    private byte[] sound(int type) throws Exception {
        // Null means no default of that type was set, which is how the denied-permission case is
        // checked.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        if (uri == null) {
            return null;
        }
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** Settings.System.canWrite follows the app op (Robolectric allows it unless told otherwise). */
    private void canWrite(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Answers OK to the dialog asking for a permission with this text. */
    private void agree(int messageId) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks the message first, so the wrong permission dialog fails the test instead of being
        // accepted.
        assertEquals(app.getString(messageId), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // The screen opens, loads and plays

    @Test
    public void opensWithTheExpandedListThenLoadsTheSavedOne() throws Exception {
        // No saved playlist exists on the first open, so the playlist is expanded from its
        // sources.
        assertTrue(open().contains("EXPAND"));
        assertEquals("Audio 426932", screen.getTitle().toString());
        assertEquals(List.of("Asset tone", "Remote track", "Live stream", "Section part one", "Section part two"),
                List.of(item(0).title, item(1).title, item(2).title, item(3).title, item(4).title));
        assertEquals("Section part one", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        assertTrue(new File(app.getFilesDir(), "Audio426932_playlist.json").exists());

        controller.pause().stop().destroy();
        // Counts fetches of the section list so far; the second open must load the saved file and
        // fetch nothing more.
        int fetches = Collections.frequency(TestHttpServer.requests, "/Audio426932_section.m3u");
        assertFalse(open().contains("EXPAND"));
        assertEquals("Section part two", item(4).title);
        assertEquals(fetches, Collections.frequency(TestHttpServer.requests, "/Audio426932_section.m3u"));

        // Refresh forces a new expansion, which costs exactly one more fetch of the section list.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals(List.of("EXPAND"), driver.run());
        assertEquals(fetches + 1, Collections.frequency(TestHttpServer.requests, "/Audio426932_section.m3u"));
    }

    @Test
    public void tappedRowPlaysAndTheControlsActOnTheService() throws Exception {
        open();
        AudioService service = driver.audio.get();
        row(1).performClick();
        driver.run();
        assertEquals("Remote track", text(R.id.track_title));
        assertTrue(shows(R.id.pause) && !shows(R.id.play));
        // From the provider's 5000 ms: 5 s, 0 minutes, 5 seconds, so "0:05".
        assertEquals("0:05", text(R.id.time_total));
        // Advancing the clock 2 s lets the shadow player advance, so the seek bar reads 2000-odd
        // ms and the text reads "0:02".
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(2, seekBar.getProgress() / 1000);
        assertEquals("0:02", text(R.id.time_current));

        // fromUser true is what makes the screen seek the service; 4000 ms then shows as "0:04".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        idle();
        assertEquals(4000, service.getPosition());
        assertEquals("0:04", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, service.getState());
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
        click(R.id.play);
        assertEquals(PlaybackState.Playing, service.getState());
        // Next moves from item 1 to item 2 and prev moves back.
        click(R.id.next);
        assertEquals("Live stream", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Remote track", text(R.id.track_title));

        // Stopping clears the track title to "No track" and brings back the play button.
        shadowOf(screen).clickMenuItem(R.id.stop);
        driver.run();
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shows(R.id.play));
    }

    @Test
    public void autoPlayTrackPlaysOnceAndARotationDoesNotStartItAgain() throws Exception {
        // The AutoPlayTrack extra 1 starts item 1 without a tap; this intent has no launcher
        // category.
        controller = Robolectric.buildActivity(Audio426932.class, new Intent(Intent.ACTION_MAIN)
                .setClass(app, Audio426932.class).putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        driver.run();
        assertEquals("Remote track", text(R.id.track_title));
        shadowOf(screen).clickMenuItem(R.id.stop);
        driver.run();
        assertEquals(PlaybackState.Stopped, driver.audio.get().getState());

        // Recreating keeps the same intent and its extra; the state staying Stopped shows the auto
        // play ran only once.
        controller.recreate();
        screen = controller.get();
        driver.run();
        assertEquals(PlaybackState.Stopped, driver.audio.get().getState());
    }

    @Test
    public void shuffleAndRepeatShowTheirModeAndAreKept() throws Exception {
        open();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        ImageView play = screen.findViewById(R.id.play);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // An indicator that is on gets the same colour filter as the play button.
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        // The first repeat tap selects a single track and swaps in the repeat-one icon.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audio.get().getRepeatMode());

        // The options menu sets repeat-all and shuffle-off, so the repeat icon is the plain one
        // and stays tinted while shuffle loses its tint.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        assertFalse(play.getColorFilter().equals(shuffle.getColorFilter()));

        // After a fresh open, both the indicators and the service keep the modes chosen before.
        controller.pause().stop().destroy();
        open();
        play = screen.findViewById(R.id.play);
        assertEquals(play.getColorFilter(), ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
        assertFalse(play.getColorFilter().equals(((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter()));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, driver.audio.get().getShuffleMode());
    }

    @Test
    public void shareSendsTheListeningToTextOrTellsThereIsNoList() throws Exception {
        launch();
        // Goes straight to onContextItemSelected before the driver has run, so no playlist is
        // loaded yet.
        screen.onContextItemSelected(new RoboMenu().add(4, 0, 0, "Share"));
        assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());
        driver.run();
        row(1).performClick();
        driver.run();

        // The options-menu share names the current track; for a remote track the text has no URL.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Remote track", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing the live stream also appends its URL.
        menu(2, "Share");
        assertEquals("Listening to Live stream " + TestHttpServer.BASE + "stream.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void comingBackKeepsTheListPositionAndThePlayback() throws Exception {
        open();
        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        // Playing the last row leaves the list scrolled away from the top, so the kept position is
        // greater than 0.
        row(4).performClick();
        driver.run();
        int position = layout.findFirstCompletelyVisibleItemPosition();
        assertTrue(position > 0);

        controller.pause().stop();
        // Stopping the screen saves the playlist; coming back loads it and saves once more.
        assertEquals(List.of("SAVE"), driver.run());
        controller.restart().resume();
        assertEquals(List.of("LOAD", "SAVE"), driver.run());
        layout = (LinearLayoutManager) list().getLayoutManager();
        assertEquals(position, layout.findFirstCompletelyVisibleItemPosition());
        assertEquals("Section part two", text(R.id.track_title));
        assertTrue(shows(R.id.pause));
        assertEquals(PlaybackState.Playing, driver.audio.get().getState());
        assertEquals(4, driver.audio.get().getPlaylist().getCurrentIndex());

        // Back with the cache service, the sync marks the row as streaming: its menu pauses it.
        waitFor(() -> driver.cache.get().getItem(TestHttpServer.BASE + "part2.mp3").state == CacheState.STREAMING);
        // The first five entries are shared by every row (Track info, the three set-as entries and
        // Share); the streaming row adds playback entries after them.
        assertEquals(List.of("Download and play", "Download", "Pause", "Stop", "Restart"), menu(4, "Pause").subList(5, 10));
        driver.run();
        assertEquals(PlaybackState.Paused, driver.audio.get().getState());
    }

    // Track info

    @Test
    public void trackInfoOfAnAssetShowsTheTagsOfItsFile() throws Exception {
        // The device reads the tags of the asset's bytes: one fd source per asset offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The start offset of the asset within the package; with the transform above, metadata
        // registered under "asset@" plus this offset is what the screen's retriever finds.
        long offset = app.getAssets().openFd("Audio426932/tone.mp3").getStartOffset();
        DataSource tone = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Audio");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open();
        // The status field is null because the asset is not a live stream.
        assertEquals(asList("Asset tone", "Test Tones", "Placeholder Audio", "2024", null,
                "A short tone shipped with the app"), trackInfo(0));
    }

    @Test
    public void rotationWhileTheInfoOfAnAssetIsFetchedStillShowsTheDialog() throws Exception {
        open();
        menu(0, "Track info");
        controller.recreate();
        screen = controller.get();
        // A device restores the managed progress dialog after onStart, before the list is back;
        // Robolectric keeps an activity's dialogs itself and restores none.
        screen.showDialog(3);
        driver.run();
        // After the driver has run, the restored dialog shows the item's title.
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Asset tone", title.getText().toString());
    }

    @Test
    public void trackInfoOfARemoteTrackShowsTheTagsOfItsUrl() throws Exception {
        // Tags of a remote track are keyed by its URL string; with no album tag, the album row
        // stays hidden.
        DataSource track = DataSource.toDataSource(TRACK);
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open();
        assertEquals(asList("Remote track", "Test Tones", null, "2024", null,
                "A tone downloaded from the local server"), trackInfo(1));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        open();
        String nl = System.lineSeparator();
        // The stream name is joined to the title by a blank line, and the status lines come from
        // the server's status page.
        assertEquals(asList("Live stream" + nl + nl + "Jassmanak Live - Evening Mix", null, null, null,
                "Stream is online" + nl + "Current listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                        + "Max listeners: 100" + nl + "Bitrate: 128 kbps", "The local test stream"), trackInfo(2));
    }

    @Test
    public void liveStreamWithoutStatusPageShowsItsTextAndIsNotAskedAgain() throws Exception {
        open();
        // This URL has no status page, so only the title and description remain.
        item(2).url = "mms://127.0.0.1/live";
        List<String> fallback = asList("Live stream", null, null, null, null, "The local test stream");
        assertEquals(fallback, trackInfo(2));
        assertTrue(fetched);
        assertEquals(fallback, trackInfo(2));
        // The second request starts no fetch, so the screen remembers that this stream had no
        // status.
        assertFalse(fetched);
    }

    @Test
    public void assetThatCannotBeOpenedShowsItsTitleAndDescription() throws Exception {
        open();
        // An asset that cannot be opened still shows its title and description, with all tags
        // hidden.
        item(0).url = "missing.mp3";
        assertEquals(asList("Asset tone", null, null, null, null, "A short tone shipped with the app"), trackInfo(0));
    }

    // Set as ringtone, notification or alarm

    @Test
    public void withBothPermissionsEachTypeOfSoundIsSet() throws Exception {
        // Needs mounted storage and the storage permission; the three picks queue three service
        // runs, and one driver run handles them all.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        menu(0, "Set as ringtone");
        menu(0, "Set as notification sound");
        menu(0, "Set as alarm sound");
        driver.run();
        assertArrayEquals(tone(), sound(RingtoneManager.TYPE_RINGTONE));
        assertArrayEquals(tone(), sound(RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(tone(), sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void writeSettingsAreAskedForThroughTheSettingsScreen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With writing to settings refused, the screen first explains why in a dialog, then opens
        // the system settings screen for a result.
        canWrite(AppOpsManager.MODE_ERRORED);
        open();
        menu(0, "Set as alarm sound");
        agree(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", asked.intent.getAction());
        assertEquals(50, asked.requestCode);
        canWrite(AppOpsManager.MODE_ALLOWED);
        // Once the permission is allowed and the settings screen returns OK, the pending alarm
        // sound gets set.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
        driver.run();
        assertArrayEquals(tone(), sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void storagePermissionIsRequestedAndItsAnswerFollowed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // With a rationale due, an explanation dialog comes before the permission request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        menu(0, "Set as alarm sound");
        agree(R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        driver.run();
        assertArrayEquals(tone(), sound(RingtoneManager.TYPE_ALARM));

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without a rationale, the request comes directly with no dialog; after a denial nothing
        // runs and no notification sound is set.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        menu(0, "Set as notification sound");
        ShadowActivity.PermissionsRequest first = request;
        request = shadowOf(screen).getLastRequestedPermission();
        assertNotSame(first, request);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(), driver.run());
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamOrMissingStorageGivesItsMessage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // A live stream is refused with a toast, and so is any sound once storage is unmounted;
        // neither starts a service.
        menu(2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        menu(0, "Set as ringtone");
        assertEquals("Unable to set the ringtone: no external storage.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), driver.run());
    }

    // Download actions

    @Test
    public void downloadFillsTheCacheAndDeleteEmptiesIt() throws Exception {
        open();
        // The live stream's menu has no download entry; the remote track's menu has seven entries.
        assertFalse(menu(2, null).contains("Download"));
        assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share",
                "Download and play", "Download"), menu(1, "Download"));
        driver.run();
        // The cached file must hold exactly the bytes the server sent.
        File file = new File(driver.cache.get().getFilePath(TRACK));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/track.mp3")), Files.readAllBytes(file.toPath()));
        // Once downloaded, entries 5 and 6 become Play and Delete download.
        assertEquals(List.of("Play", "Delete download"), menu(1, null).subList(5, 7));

        menu(1, "Delete download");
        // Deleting happens in the background, so the test polls until both the file and the cache
        // record are gone.
        waitFor(() -> !file.exists() && !driver.cache.get().isDownloaded(TRACK));
        assertEquals(List.of("Download and play", "Download"), menu(1, null).subList(5, 7));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileOnceDownloaded() throws Exception {
        open();
        menu(1, "Download and play");
        driver.run();
        AudioService service = driver.audio.get();
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(TRACK, service.getCurrentItem().url);
        // Not streaming, so the cached file is what plays.
        assertFalse(service.isStreaming());
        assertEquals("Remote track", text(R.id.track_title));
    }

    @Test
    public void cancelDuringADownloadStopsIt() throws Exception {
        open();
        // Any later lookup in the cache service uses the SLOW url.
        item(1).url = SLOW;
        menu(1, "Download");
        Intent download = shadowOf(app).getNextStartedService();
        // Skips the other services that started earlier until it reaches the FileDownloader
        // intent.
        while (!download.getComponent().getClassName().equals(FileDownloader.class.getName())) {
            download = shadowOf(app).getNextStartedService();
        }
        // through the downloader's own queue, so that the CANCEL comes while it downloads
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        waitFor(() -> driver.cache.get().getItem(SLOW).state == CacheState.DOWNLOADING);
        assertTrue(menu(1, "Cancel download").contains("Cancel download"));
        // Delivers the service intent queued by Cancel download.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Releases the stalled response so the download thread resumes and sees the cancellation.
        gate.countDown();
        waitFor(() -> driver.cache.get().getItem(SLOW).state == CacheState.CANCELLED);
        // The partial file is removed, and the menu offers Download again.
        assertFalse(new File(driver.cache.get().getFilePath(SLOW)).exists());
        assertTrue(menu(1, null).contains("Download"));
    }
}
