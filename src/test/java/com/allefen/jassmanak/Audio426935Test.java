/*
 * Robolectric tests that open the Audio426935 activity from a launcher intent and drive its
 * playlist, playback controls, options menu, per-row context menu, track-info dialog, sound
 * settings and cache downloads. setUp starts a local HTTP server, makes background lookups run
 * inline, gives every media source a 4000 ms duration, mounts external storage, reports Wi-Fi and
 * then opens the screen. A ServiceDriver gathers the actions of the intents the screen sends, and
 * its run returns them, so tests check those actions as well as views, toasts, dialogs and started
 * activities. The helpers read rows and menu entries, pick entries, click views and poll the main
 * looper. tearDown destroys whichever screen is current and closes the driver.
 */
package com.allefen.jassmanak;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allefen.jassmanak.AudioService.PlaybackState;
import com.allefen.jassmanak.CacheItem.CacheState;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio426935 screen as the launcher opens it, with its manager, AudioService and cache. */
@RunWith(RobolectricTestRunner.class)
public class Audio426935Test {
    /**
     * URL of the remote track on the local test server; it is also the cache key, so
     * getFilePath(REMOTE) and getItem(REMOTE) find that track's download.
     */
    private static final String REMOTE = TestHttpServer.BASE + "track.mp3";
    /**
     * The entries every row's context menu starts with, in this order; cache entries follow them
     * (see rowEntriesAnd), and the live-stream row shows exactly these five.
     */
    private static final List<String> ROW_ENTRIES = List.of("Track info", "Set as ringtone",
            "Set as notification sound", "Set as alarm sound", "Share");
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceDriver driver;
    private ActivityController<Audio426935> screen;
    private Audio426935 activity;
    /**
     * Manager actions from the first opening in setUp, with null actions removed; only the first
     * test checks them.
     */
    private List<String> opened;

    @Before
    public void setUp() throws Exception {
        // Tests call start again to reach the server when they add or remove a handler.
        TestHttpServer.start();
        // Lookups run at once; their results still wait for the main looper, as on a device.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // MediaInfo(4000, 0) gives each source a 4000 ms duration and no preparation delay, which
        // is why the total time reads 0:04.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(4000, 0));
        // An asset's file descriptor becomes a source keyed only by its offset, so the source the
        // screen builds when it opens the asset equals the one the track-info test builds from its
        // own descriptor, and metadata registered for one is found for the other.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The sound entries need mounted storage; the refusal test switches to MEDIA_REMOVED.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        network(ConnectivityManager.TYPE_WIFI); // a device on Wi-Fi keeps its downloads
        driver = new ServiceDriver();
        opened = open();
    }

    /**
     * Makes a connected network of the given ConnectivityManager type the active one; the
     * off-Wi-Fi test switches to TYPE_MOBILE to change what the cache sync keeps.
     */
    private void network(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        // open() may have replaced the screen, so this destroys the current controller.
        screen.pause().stop().destroy();
        driver.close();
    }

    /** Opens the screen as the launcher does; returns the actions of the manager intents it led to. */
    private List<String> open() throws Exception {
        // An explicit MAIN/LAUNCHER intent, as the launcher sends; setup() takes the activity
        // through create, start and resume.
        screen = Robolectric.buildActivity(Audio426935.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, Audio426935.class.getName())).setup();
        activity = screen.get();
        // Delivers the queued intents; the list it returns is changed in place next.
        final List<String> actions = driver.run();
        actions.removeIf(Objects::isNull); // the cache's loader
        return actions;
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    private List<String> rows() {
        final List<String> titles = new ArrayList<>();
        // Titles in adapter order, one per row, so they can be compared with the expected
        // playlist.
        for (int i = 0; i < adapter().getItemCount(); i++) {
            titles.add(adapter().getItem(i).title);
        }
        return titles;
    }

    private View row(int position) {
        // Only rows the RecyclerView has laid out have a holder; for any other position this
        // returns null and reading itemView throws.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's context menu, as a long press on the row builds it. */
    private ContextMenuBuilder menu(int position) {
        // A fresh builder each call, so the entries reflect the row's current cache state.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    private List<String> entries(int position) {
        final ContextMenuBuilder menu = menu(position);
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /**
     * For example, rowEntriesAnd("Play", "Delete download") gives seven titles: the five row
     * entries, then those two.
     */
    private static List<String> rowEntriesAnd(String... cacheEntries) {
        final List<String> titles = new ArrayList<>(ROW_ENTRIES);
        titles.addAll(List.of(cacheEntries));
        return titles;
    }

    /** Picks an entry of the row's context menu, and lets the main thread run. */
    private void choose(int position, String entry) {
        final ContextMenuBuilder menu = menu(position);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(entry)) {
                // Idling the main looper lets posted work such as dialogs, toasts and started
                // activities appear before the caller asserts.
                activity.onContextItemSelected(item);
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no entry has that title; the error lists the entries that were
        // present.
        throw new AssertionError(entry + " not in " + entries(position));
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Runs the driver so the service commands the click sent are handled before the caller
        // asserts.
        driver.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Title, artist, album, year, stream status and description as the track-info dialog shows them. */
    private List<String> trackInfo() {
        final List<String> shown = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            // Hidden views count as null, so each field keeps its place in the six-item list.
            final TextView view = ShadowDialog.getLatestDialog().findViewById(id);
            shown.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        // A device prepares a managed dialog at every showDialog, Robolectric only when it creates
        // one: drop it, so that the next showDialog prepares it again.
        activity.removeDialog(2);
        return shown;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times, 20 ms apart (about 10 seconds), idling the main looper each
        // time so posted results land; a timeout ends in a failed assertion rather than a hang.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private byte[] sound(int type) throws Exception {
        // Fails if no default of this type is set, then reads the sound's bytes through the
        // content resolver.
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * The bundled asset's bytes; sound tests compare them with sound(type) to show the track was
     * copied byte for byte.
     */
    private byte[] tone() throws Exception {
        try (InputStream in = app.getAssets().open("Audio426935/tone.mp3")) {
            return in.readAllBytes();
        }
    }

    // The screen opens, loads and plays

    @Test
    public void opensWithItsExpandedListThenLoadsTheSavedOneAndRefreshExpandsAgain() throws Exception {
        final List<String> tracks = List.of("Asset tone", "Remote track", "Live stream", "Asset section part",
                "Section part two");
        // The first opening loads, then expands the list.
        assertEquals(List.of("LOAD", "EXPAND"), opened);
        assertEquals("Audio 426935", activity.getTitle().toString());
        assertEquals(tracks, rows());
        // After the first opening the playlist exists as a file in the app's private storage.
        assertTrue(activity.getFileStreamPath("Audio426935_playlist.json").exists());
        assertEquals("No track", text(R.id.track_title));

        // Destroying the screen sends an action the driver holds until the next run, so the list
        // open() returns begins with that SAVE.
        screen.pause().stop().destroy();
        assertEquals(List.of("SAVE", "LOAD", "SAVE"), open());
        assertEquals(tracks, rows());

        // While the refresh is pending the menu item shows a spinner as its action view; handling
        // EXPAND removes it.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        final MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView()); // the spinner
        assertEquals(List.of("EXPAND"), driver.run());
        assertNull(refresh.getActionView());
        assertEquals(tracks, rows());
    }

    @Test
    public void tappedRowPlaysAndTheControlsActOnTheService() throws Exception {
        final AudioService audio = driver.audio.get();
        final SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Tapping row 0 sends only PLAY, and the screen switches the play button for pause.
        row(0).performClick();
        assertEquals(List.of("PLAY"), driver.run());
        assertEquals("Asset tone", text(R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:04", text(R.id.time_total));
        // Advancing the clock 2 s moves the player to 2000 ms, shown as 0:02; the seek bar follows
        // it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 2000);

        // A user drag to 3000 ms (fromUser true) seeks the service to that position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(3000, audio.getPosition());
        click(R.id.pause);
        assertEquals(PlaybackState.Paused, audio.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        assertEquals(PlaybackState.Playing, audio.getState());
        assertTrue(audio.getPosition() >= 3000); // resumed, not started again
        // Next moves from row 0 to row 1, and prev moves back to row 0.
        click(R.id.next);
        assertEquals("Remote track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Asset tone", audio.getCurrentItem().title);
        // The stop item in the options menu, not a button, stops playback and clears the title.
        shadowOf(activity).clickMenuItem(R.id.stop);
        driver.run();
        assertEquals(PlaybackState.Stopped, audio.getState());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeTheModeAndAreKeptForTheNextOpening() throws Exception {
        final ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        final ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // The shuffle indicator's tint before any change, used as the off color.
        final int off = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        final int on = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();
        assertTrue(on != off);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(off, ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor());
        // Shuffle is turned back on so the reopened screen can be checked for it.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);

        // The first tap on the repeat indicator chooses repeat-one; the menu then switches to
        // repeat-all.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.get().getRepeatMode());

        screen.pause().stop().destroy();
        open();
        // Preparing the menu sets the check marks from the modes the new screen restored.
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(on, ((PorterDuffColorFilter) ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter()).getColor());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenRow() throws Exception {
        // While a track plays, share sends its title as plain text.
        row(0).performClick();
        driver.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Asset tone", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing from a row's menu sends that row, and a live stream's text also carries its URL.
        choose(2, "Share");
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Live stream " + TestHttpServer.BASE + "stream.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));

        // A second screen whose list has not come yet
        final ActivityController<Audio426935> unloaded = Robolectric.buildActivity(Audio426935.class).setup();
        // This screen has no rows to build a menu from, so the item is built by hand with group 4
        // and the title Share.
        unloaded.get().onContextItemSelected(new ContextMenuBuilder(app).add(4, 0, 0, "Share"));
        assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(unloaded.get()).getNextStartedActivity());
        unloaded.pause().stop().destroy();
    }

    @Test
    public void comingBackKeepsTheListPositionAndThePlayback() throws Exception {
        final RecyclerView list = activity.findViewById(R.id.recycler);
        final LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        row(2).performClick();
        driver.run();
        // Scrolls so the first fully visible row is past the top, to show the position is kept.
        list.scrollToPosition(4);
        shadowOf(getMainLooper()).idle();
        final int first = layout.findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);

        // The activity stops and restarts without being destroyed; driver.run handles what it
        // sends on coming back.
        screen.pause().stop();
        screen.restart().resume();
        driver.run();
        shadowOf(getMainLooper()).idle();
        assertEquals(first, layout.findFirstCompletelyVisibleItemPosition());
        assertEquals("Live stream", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(PlaybackState.Playing, driver.audio.get().getState());
    }

    // Track info

    @Test
    public void trackInfoShowsTheTagsOfAnAssetOrRemoteTrackAndFallsBackForAnAssetThatWillNotOpen() throws Exception {
        final DataSource asset;
        // The asset's descriptor gives the start offset that the descriptor transform in setUp
        // keys asset sources on.
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio426935/tone.mp3")) {
            asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        // The tags the files carry, as the device's retriever reads them
        for (DataSource source : new DataSource[] {DataSource.toDataSource(REMOTE), asset}) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Audio");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }
        choose(0, "Track info");
        assertEquals(Arrays.asList("Asset tone", "Test Tones", "Placeholder Audio", "2024", null,
                "A short tone shipped with the app"), trackInfo());
        choose(1, "Track info");
        assertEquals(Arrays.asList("Remote track", "Test Tones", "Placeholder Audio", "2024", null,
                "A tone downloaded from the local server"), trackInfo());

        // Pointing the asset row at a missing file makes the dialog show only the title and
        // description, with no tags.
        adapter().getItem(0).url = "missing.mp3";
        choose(0, "Track info");
        assertEquals(Arrays.asList("Asset tone", null, null, null, null, "A short tone shipped with the app"), trackInfo());
    }

    @Test
    public void rotationWhileTheInfoOfAnAssetIsFetchedStillShowsTheDialog() throws Exception {
        final List<Runnable> lookups = new ArrayList<>();
        // Lookups are collected and never run, so the one the menu starts is still pending when
        // the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add); // the lookup is still under way
        final ContextMenuBuilder menu = menu(0);
        activity.onContextItemSelected(menu.getItem(ROW_ENTRIES.indexOf("Track info")));
        // Recreating gives a new activity instance, so the field is updated to it.
        screen.recreate();
        activity = screen.get();
        // A device restores the managed progress dialog after onStart, before the list is back;
        // Robolectric keeps an activity's dialogs itself and restores none.
        activity.showDialog(3);
        // Brings the list back; the dialog then shows only the title and description, as no tags
        // were registered in this test.
        driver.run();
        assertEquals(Arrays.asList("Asset tone", null, null, null, null, "A short tone shipped with the app"), trackInfo());
    }

    @Test
    public void liveStreamInfoComesFromItsStatusPageAndABadPageIsNotAskedForAgain() throws Exception {
        // The dialog joins lines with the platform line separator, so the expected texts use it
        // too.
        final String nl = System.lineSeparator();
        choose(2, "Track info");
        // The stream's current song follows its title after a blank line, and the status field
        // holds the listener and bitrate lines read from the server.
        assertEquals(Arrays.asList("Live stream" + nl + nl + "Jassmanak Live - Evening Mix", null, null, null,
                "Stream is online" + nl + "Current listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", "The local test stream"), trackInfo());

        final AtomicInteger asked = new AtomicInteger();
        final HttpServer server = TestHttpServer.start();
        // Answers /7.html with a 404 and counts each request.
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        try {
            // The row is asked for twice, but the server sees one request: a page that failed is
            // not asked for again.
            for (int i = 0; i < 2; i++) {
                choose(2, "Track info");
                assertEquals(Arrays.asList("Live stream", null, null, null, null, "The local test stream"), trackInfo());
            }
            assertEquals(1, asked.get());
        } finally {
            // Removed in finally so the handler does not outlive this test when an assertion
            // fails.
            server.removeContext("/7.html");
        }
    }

    // Set as ringtone, notification or alarm

    @Test
    public void eachSoundEntrySetsTheTrackAsTheDefaultOfItsType() throws Exception {
        // Granting the storage permission lets each entry go straight to setting the sound.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        choose(0, "Set as ringtone");
        choose(0, "Set as notification sound");
        choose(0, "Set as alarm sound");
        // One run handles all three requests; each type's default must then hold the asset's
        // bytes.
        driver.run();
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertArrayEquals(tone(), sound(type));
        }
    }

    @Test
    public void withoutTheWriteSettingsGrantTheSettingsScreenIsAskedThenTheSoundIsSet() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        final AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // With the write-settings operation refused, the entry first shows a dialog whose positive
        // button opens the settings screen for a result.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, "Set as notification sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Nothing is sent to the services while the grant is missing.
        assertTrue(driver.run().isEmpty());

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once the operation is allowed, the settings result lets the pending sound be set.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        driver.run();
        assertArrayEquals(tone(), sound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void withoutTheStoragePermissionItIsAskedForAndOnlyAGrantSetsTheSound() throws Exception {
        final String[] storage = {WRITE_EXTERNAL_STORAGE};
        choose(0, "Set as alarm sound");
        // No storage grant at first, so the entry requests the permission; the same request code
        // is passed back with the result.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        driver.run();
        assertArrayEquals(tone(), sound(RingtoneManager.TYPE_ALARM));

        // With a rationale due, a dialog comes first and its positive button makes the request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(0, "Set as notification sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denial sends nothing, and no default notification sound is set.
        activity.onRequestPermissionsResult(2, storage, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(driver.run().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamNoStorageAndNoTelephonyAreRefused() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // A live stream is refused with a toast before storage is checked.
        choose(2, "Set as notification sound");
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
        // With storage removed, setting the asset as alarm is refused as well.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, "Set as alarm sound");
        assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.run().isEmpty());

        // With no phone type the ringtone entry is left out of the menu.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(entries(0).contains("Set as ringtone"));
    }

    // Downloads from the row's context menu

    @Test
    public void downloadPutsTheTrackInTheCacheAndDeleteTakesItOut() throws Exception {
        // A remote track that is not cached offers two download entries; the live stream offers
        // none.
        assertEquals(rowEntriesAnd("Download and play", "Download"), entries(1));
        assertEquals(ROW_ENTRIES, entries(2)); // a live stream
        choose(1, "Download");
        driver.run();
        final File file = new File(driver.cache.get().getFilePath(REMOTE));
        // The cached file must equal the served file under stubs/media, read relative to the
        // working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/track.mp3")), Files.readAllBytes(file.toPath()));
        assertEquals(rowEntriesAnd("Play", "Delete download"), entries(1));

        // Deleting removes the file at once, without a driver run.
        choose(1, "Delete download");
        assertFalse(file.exists());
        assertEquals(rowEntriesAnd("Download and play", "Download"), entries(1));
    }

    @Test
    public void connectingToTheCacheSyncsTheRowsWithThePlayback() throws Exception {
        choose(1, "Download");
        driver.run();
        driver.cache.get().setItemStatus(REMOTE, CacheState.PLAYING); // left from a playback that has ended
        // A PLAYING cache state gives pause, stop and restart entries.
        assertEquals(rowEntriesAnd("Pause", "Stop", "Restart", "Delete download"), entries(1));
        // Coming back reconnects to the cache, whose sync sets the item to STOPPED because nothing
        // plays it.
        screen.pause().stop();
        screen.restart().resume();
        driver.run();
        assertEquals(CacheState.STOPPED, driver.cache.get().getItem(REMOTE).state);
        assertEquals(rowEntriesAnd("Play", "Delete download"), entries(1));
    }

    @Test
    public void offWifiTheSyncUnmarksADownloadedTrack() throws Exception {
        choose(1, "Download");
        driver.run();
        // Switching to a mobile network makes the sync drop the download in two steps.
        network(ConnectivityManager.TYPE_MOBILE);
        screen.pause().stop();
        screen.restart().resume();
        driver.run();
        // the first sync takes the mark off; the next finds the DOWNLOADED state without it
        assertFalse(driver.cache.get().getItem(REMOTE).pinned);
        screen.pause().stop();
        screen.restart().resume();
        driver.run();
        assertEquals(CacheState.NONE, driver.cache.get().getItem(REMOTE).state);
        assertEquals(rowEntriesAnd("Download and play", "Download"), entries(1));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedTrackOnceDownloaded() throws Exception {
        final AudioService audio = driver.audio.get();
        // Download and play downloads the track, then plays the cached copy rather than streaming
        // it.
        choose(1, "Download and play");
        final List<String> actions = driver.run();
        assertTrue(actions.toString(), actions.contains("PLAY"));
        assertTrue(new File(driver.cache.get().getFilePath(REMOTE)).exists());
        assertEquals(PlaybackState.Playing, audio.getState());
        assertEquals(REMOTE, audio.getCurrentItem().url);
        assertFalse(audio.isStreaming());
        assertEquals("Remote track", text(R.id.track_title));
    }

    @Test
    public void cancelStopsADownloadUnderWay() throws Exception {
        // The gate is counted down only after the cancel is queued, and again in finally so a
        // failing assertion does not leave it held.
        final CountDownLatch gate = TestHttpServer.gated("/a935/");
        try {
            final String slow = TestHttpServer.BASE + "a935/slow.mp3";
            // Row 1 is pointed at a URL under the gated path.
            adapter().getItem(1).url = slow;
            choose(1, "Download");
            // The downloader's own queue, so that the cancel reaches the download it runs.
            final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                    shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            final File file = new File(driver.cache.get().getFilePath(slow));
            // Waits for at least 8192 bytes on disk and a DOWNLOADING state, so the cancel hits a
            // download in progress.
            await(() -> file.length() >= 8192 && driver.cache.get().getItem(slow).state == CacheState.DOWNLOADING);
            // During a download the only cache entry is cancel.
            assertEquals(rowEntriesAnd("Cancel download"), entries(1));

            choose(1, "Cancel download");
            downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            gate.countDown();
            // A cancelled download removes its partial file and is not counted as downloaded.
            await(() -> driver.cache.get().getItem(slow).state == CacheState.CANCELLED);
            assertFalse(file.exists());
            assertFalse(driver.cache.get().isDownloaded(slow));
            downloader.destroy();
        } finally {
            gate.countDown();
            // Removes the gated path from the shared server for the tests that follow.
            TestHttpServer.start().removeContext("/a935/");
        }
    }
}
