/*
 * Tests the Audio426942 screen as launched from the home screen, with the services it starts run
 * through ServiceDriver and TestHttpServer serving the playlist, media and stream status page.
 * setUp starts the server and clears its request log. It makes background tasks run inline, gives
 * each playable source a 4-second duration, mounts storage and reports a Wi-Fi network. The
 * helpers open the screen, run the services it has started and return their action names, then
 * read rows and texts, click views and pick context-menu entries. Each test drives the screen this
 * way and checks service state, visible views, toasts, server requests and files on disk.
 */
package com.allefen.jassmanak;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allefen.jassmanak.AudioService.PlaybackState;
import com.allefen.jassmanak.CacheItem.CacheState;
import com.sun.net.httpserver.HttpContext;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** The Audio426942 screen as the launcher opens it, with the real services and TestHttpServer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class Audio426942Test {
    /**
     * Base URL of TestHttpServer; each remote source below is this plus a file name.
     */
    private static final String BASE = TestHttpServer.BASE;
    private static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Row titles after the section playlist is expanded into its two parts. Opening fresh,
     * reopening within a day and refreshing all show these titles.
     */
    private static final List<String> EXPANDED = List.of("Asset tone", "Remote track", "Live stream",
            "Section part one", "Section part two");
    /**
     * What cacheEntries returns for a remote row that has not been downloaded.
     */
    private static final List<String> NOT_DOWNLOADED = List.of("Download and play", "Download");
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceDriver driver;
    private ActivityController<Audio426942> controller;
    private Audio426942 screen;

    @Before
    public void setUp() throws Exception {
        // The request log is shared across tests, so clearing it lets each test count only its own
        // requests.
        TestHttpServer.start();
        TestHttpServer.requests.clear();
        // background work runs where it is started; its results wait for the looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every asset file descriptor, whatever its offset, becomes the data source "asset", so
        // the one entry registered for "asset" below covers the shipped tone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // MediaInfo takes a duration and a preparation delay. A 4000 ms duration makes the screen
        // show a total of 0:04, and 0 makes preparation immediate. part2.mp3 is left out because
        // it is only downloaded, never played.
        for (String source : new String[] {"asset", BASE + "track.mp3", BASE + "stream.mp3", BASE + "part1.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(4000, 0));
        }
        // Ringtone tests need mounted external storage. liveStreamOrNoStorageIsToldAndSetsNothing
        // switches this to removed to reach the no-storage path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a device on Wi-Fi keeps its downloads
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A fresh driver per test, so services and their recorded actions never carry over.
        // tearDown closes it.
        driver = new ServiceDriver();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test: the screen and the cache service let go of it
        if (screen != null && !screen.isDestroyed()) {
            // Some tests destroy the screen themselves before they end. The isDestroyed check
            // keeps those from being destroyed twice.
            controller.pause().stop().destroy();
        }
        driver.close();
    }

    /** Opens the screen from the launcher and runs what it starts. */
    private List<String> open() throws Exception {
        // The intent carries the launcher's action and category, as a tap on the app icon would.
        // setup() takes the activity through create, start, resume and visible before run()
        // executes whatever services it started.
        controller = Robolectric.buildActivity(Audio426942.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio426942.class)).setup();
        screen = controller.get();
        return run();
    }

    /** Runs the started services; returns their actions, leaving out the cache's own loads and saves (no action). */
    private List<String> run() throws Exception {
        List<String> actions = driver.run();
        actions.removeIf(Objects::isNull);
        return actions;
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        // Only rows attached to the RecyclerView are counted. The class's 2000dp-tall screen lets
        // all five rows attach, but the 400dp test sees fewer.
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(text(list().getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    /** A TextView's text, null when it is hidden. */
    private static String text(View parent, int id) {
        View view = parent.findViewById(id);
        // Any visibility other than VISIBLE gives null. Assertions can then list hidden fields as
        // null, which is why they use Arrays.asList rather than List.of, since List.of rejects
        // null.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private int shown(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private void click(int id) throws Exception {
        // Running the services after the click lets a service started by it act before the next
        // assertion.
        screen.findViewById(id).performClick();
        run();
    }

    /** Long-presses a row and picks an entry of its context menu (a list dialog); returns the entries. */
    private List<String> pick(int row, String entry) {
        // The long press shows the row's context menu as a list AlertDialog, so the latest alert
        // dialog is that menu.
        list().getChildAt(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            entries.add(menu.getListView().getItemAtPosition(i).toString());
        }
        // With a null entry the menu is only read and then dismissed, as cacheEntries needs.
        if (entry == null) {
            menu.dismiss();
        } else {
            // Clicking the item runs the screen's handler. Any service it starts is left for the
            // caller to run, as choose does.
            shadowOf(menu).clickOnItem(entries.indexOf(entry));
        }
        return entries;
    }

    private List<String> choose(int row, String entry) throws Exception {
        pick(row, entry);
        return run();
    }

    private static void idle() {
        // Drains tasks already queued on the main looper, such as posted view updates and
        // background task results, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String sent() {
        // getNextStartedActivity consumes the intent it returns. Each call therefore reads the
        // share sent since the previous call.
        Intent send = shadowOf(screen).getNextStartedActivity();
        return send.getAction() + " " + send.getType() + " " + send.getStringExtra(Intent.EXTRA_TEXT);
    }

    // ---- The screen opens, plays and comes back

    @Test
    public void opensWithTheExpandedListThenTheSavedOneAndRefreshExpandsAgain() throws Exception {
        // With no saved list, LOAD finds nothing and EXPAND fetches the section playlist. That
        // fetch is the only server request, and the expanded list is written to the app's files.
        assertEquals(List.of("LOAD", "EXPAND"), open());
        assertEquals("Audio 426942", screen.getTitle().toString());
        assertEquals(EXPANDED, rows());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(app.getFileStreamPath("Audio426942_playlist.json").exists());
        assertEquals(List.of("/Audio426942_section.m3u"), TestHttpServer.requests);

        controller.pause().stop().destroy();
        run();
        assertEquals(List.of("LOAD", "SAVE"), open()); // within a day: the saved list, not expanded again
        assertEquals(EXPANDED, rows());
        // Still the single request from the first open, so the reopened screen did not fetch the
        // section again.
        assertEquals(1, TestHttpServer.requests.size());

        // Refresh expands again even though a saved list is recent, which makes a second request.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals(List.of("EXPAND"), run());
        assertEquals(EXPANDED, rows());
        assertEquals(2, TestHttpServer.requests.size());
    }

    @Test
    public void tappedRowPlaysAndTheControlsActOnTheService() throws Exception {
        open();
        AudioService service = driver.audio.get();
        // Tapping row 0 sends PLAY for the asset tone. The 0:04 total comes from the 4000 ms media
        // info in setUp.
        list().getChildAt(0).performClick();
        assertEquals(List.of("PLAY"), run());
        assertEquals(List.of("Asset tone", "0:04"), List.of(text(R.id.track_title), text(R.id.time_total)));
        assertEquals(List.of(View.GONE, View.VISIBLE), List.of(shown(R.id.play), shown(R.id.pause)));
        // Advancing the main looper clock by one second lets the screen's progress updates run, so
        // the time reads 0:01 and the seek bar is at 1000 ms or past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 1000);

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, service.getState());
        assertEquals(List.of(View.VISIBLE, View.GONE), List.of(shown(R.id.play), shown(R.id.pause)));
        click(R.id.play);
        assertEquals(PlaybackState.Playing, service.getState());
        // fromUser true makes this a user drag, which the screen passes to the service as a seek.
        // 2500 ms then shows as 0:02, whole seconds only.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true); // dragged
        idle();
        assertEquals(2500, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        // Next and previous move through the list in row order, from row 0 to row 1 and back.
        click(R.id.next);
        assertEquals("Remote track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Asset tone", text(R.id.track_title));
        // Stopping resets the controls to the no-track state, with play visible again.
        shadowOf(screen).clickMenuItem(R.id.stop);
        assertEquals(List.of("STOP"), run());
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(List.of("No track", "0:00"), List.of(text(R.id.track_title), text(R.id.time_current)));
        assertEquals(View.VISIBLE, shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatChangeTheModeAndAreKept() throws Exception {
        open();
        AudioService service = driver.audio.get();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        ImageView play = screen.findViewById(R.id.play); // tinted with the colour of a mode that is on
        // Shuffle starts off, so its indicator is not tinted like the play button.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        // The first press of repeat goes to repeating one track, shown with the repeat-one icon.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // The options menu sets each mode directly, without cycling through the indicator presses.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());

        // After a full destroy and reopen, repeat is still tinted on and shuffle off, so the modes
        // set above were kept.
        controller.pause().stop().destroy();
        open();
        play = screen.findViewById(R.id.play);
        assertEquals(play.getColorFilter(), ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
        assertNotEquals(play.getColorFilter(), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void shareSendsTheListeningToTextOfThePlayingOrChosenTrack() throws Exception {
        // Built without the launcher intent and without running the services, so no playlist has
        // been loaded yet.
        controller = Robolectric.buildActivity(Audio426942.class).setup();
        screen = controller.get();
        // before its list is there, a row's share only tells so
        screen.onContextItemSelected(new PopupMenu(screen, null).getMenu().add(4, 0, 0, "Share"));
        assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();

        open();
        list().getChildAt(1).performClick();
        run();
        shadowOf(screen).clickMenuItem(R.id.share);
        // Sharing from the options menu uses the playing track, and for this remote track the text
        // is its title only.
        assertEquals(Intent.ACTION_SEND + " text/plain Listening to Remote track", sent());
        choose(2, "Share");
        // For the live stream row the shared text also carries the stream's URL.
        assertEquals(Intent.ACTION_SEND + " text/plain Listening to Live stream " + BASE + "stream.mp3", sent());
    }

    /**
     * A 400dp-tall screen cannot show every row, so the list has to scroll.
     */
    @Config(qualifiers = "h400dp")
    @Test
    public void comingBackKeepsTheListPositionAndThePlayingTrack() throws Exception {
        open();
        list().getChildAt(1).performClick();
        run();
        // Scrolling to the last row moves the first fully visible row past 0, so a restored
        // position can be told from a reset one.
        list().scrollToPosition(4);
        idle();
        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        int first = layout.findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);

        // Pausing and stopping, without destroying, makes the screen save its state, which is the
        // SAVE action.
        controller.pause().stop();
        assertEquals(List.of("SAVE"), run());
        // Coming back loads the saved state and saves again. The scroll position, the playing
        // track and the service's current index 1 all survive.
        controller.restart().start().resume();
        assertEquals(List.of("LOAD", "SAVE"), run());
        idle();
        assertEquals(first, layout.findFirstCompletelyVisibleItemPosition());
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        assertEquals(PlaybackState.Playing, driver.audio.get().getState());
        assertEquals(1, driver.audio.get().getPlaylist().getCurrentIndex());
    }

    // ---- Track info

    /** Title, artist, album, year, stream status and description shown by "Track info" (null: hidden). */
    private List<String> trackInfo(int row) throws Exception {
        // Opening Track info starts a lookup, and idle lets its result fill the dialog before the
        // fields are read.
        choose(row, "Track info");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            texts.add(text(dialog.getWindow().getDecorView(), id));
        }
        dialog.dismiss();
        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it makes it, a device each time
        return texts;
    }

    /**
     * Registering the same tags under both sources lets one set of assertions cover an asset and a
     * remote track.
     */
    @Test
    public void trackInfoShowsTheTagsOfAnAssetOrARemoteTrack() throws Exception {
        for (String source : new String[] {"asset", BASE + "track.mp3"}) { // the files' ID3 tags, as the device reads them
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Tones");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Audio");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }
        open();
        // The stream-status field is hidden for a file that is not a live stream.
        assertEquals(Arrays.asList("Asset tone", "Test Tones", "Placeholder Audio", "2024", null,
                "A short tone shipped with the app"), trackInfo(0));
        assertEquals(Arrays.asList("Remote track", "Test Tones", "Placeholder Audio", "2024", null,
                "A tone downloaded from the local server"), trackInfo(1));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        open();
        // For a live stream, the title gains the stream title from the status page and the status
        // field lists the page's figures.
        assertEquals(Arrays.asList("Live stream\n\nJassmanak Live - Evening Mix", null, null, null,
                "Stream is online\nCurrent listeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                "The local test stream"), trackInfo(2));
        // The second request is the live stream's status page, fetched when its track info opens.
        assertEquals(List.of("/Audio426942_section.m3u", "/7.html"), TestHttpServer.requests);
    }

    @Test
    public void liveStreamWithoutAStatusPageStillShowsItsInfoAndIsNotAskedAgain() throws Exception {
        int[] asked = {0};
        // The status page temporarily answers 404 and counts how many times it is asked for.
        HttpContext missing = TestHttpServer.start().createContext("/7.html", exchange -> {
            asked[0]++;
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        try {
            open();
            List<String> info = Arrays.asList("Live stream", null, null, null, null, "The local test stream");
            assertEquals(info, trackInfo(2));
            assertEquals(info, trackInfo(2));
            // Opening the info twice asks the server once, so a failed status lookup is not
            // retried for the same item.
            assertEquals(1, asked[0]);
        } finally {
            // Removing the 404 handler restores the normal status page for later tests.
            TestHttpServer.start().removeContext(missing);
        }
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescriptionOnly() throws Exception {
        // a saved list naming an asset the app does not ship
        try (OutputStream out = app.openFileOutput("Audio426942_playlist.json", 0)) {
            // savedAt is the current time, which is within a day, so the screen loads this list
            // instead of expanding the section. That gives LOAD then SAVE.
            out.write(("{savedAt:" + System.currentTimeMillis() + ",id:'com.allefen.jassmanak.Audio426942',"
                    + "name:'Audio426942/playlist_856147_686881_426942',folder:Audio426942,repeatMode:OFF,shuffleMode:SEQUENTIAL,"
                    + "items:[{source:ASSET,url:'gone.mp3',title:Gone,description:'Not shipped'}]}").getBytes());
        }
        assertEquals(List.of("LOAD", "SAVE"), open());
        // With the asset unreadable, no tags can be read and only the list's own title and
        // description show.
        assertEquals(Arrays.asList("Gone", null, null, null, null, "Not shipped"), trackInfo(0));
    }

    // ---- Set as ringtone, notification or alarm

    private byte[] tone() throws Exception {
        // Bytes of the shipped tone, to compare with what a default system sound resolves to.
        try (InputStream in = app.getAssets().open("Audio426942/tone.mp3")) {
            return in.readAllBytes();
        }
    }

    /** The system's default sound of a type, or null. */
    private byte[] sound(int type) throws Exception {
        // Reads whatever the default URI of the type points at, so the comparison checks the
        // content that was set, not just that a URI was set.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        if (uri == null) {
            return null;
        }
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package, which decides whether the
        // screen must first send the user to the system settings page.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /** The message of the confirm dialog now shown; says yes to it. */
    private CharSequence confirm() {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is pressed and the looper idled before the message is read, so the
        // caller gets both the text and the effect of saying yes.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return shadowOf(ask).getMessage();
    }

    @Test
    public void eachEntrySetsTheDefaultSoundOfItsType() throws Exception {
        // Storage is granted up front so the sounds can be set without a permission prompt.
        shadowOf(app).grantPermissions(STORAGE);
        open();
        // All three entries on the asset row; afterwards each of the three default sounds holds
        // the tone's bytes.
        choose(0, "Set as ringtone");
        choose(0, "Set as notification sound");
        choose(0, "Set as alarm sound");
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertArrayEquals(tone(), sound(type));
        }
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenIsAskedFirst() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        choose(0, "Set as alarm sound");
        // Without the settings permission, the screen confirms first and then opens the
        // manage-write-settings page for this package, for a result.
        assertEquals(app.getString(R.string.write_settings_permission_request), confirm());
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:com.allefen.jassmanak",
                settings.getAction() + " " + settings.getDataString());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed, an OK result from that page goes on to set the alarm sound.
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        run();
        assertArrayEquals(tone(), sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutStorageThePermissionIsAskedAndOnlyAGrantSetsTheSound() throws Exception {
        // With rationale to show, a confirm dialog explains the request before the permission is
        // asked for, with request code 3.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        open();
        choose(0, "Set as alarm sound");
        assertEquals(app.getString(R.string.file_save_permission_request), confirm());
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED, and the grant result continues with setting the
        // alarm sound.
        screen.onRequestPermissionsResult(3, new String[] {STORAGE}, new int[] {0}); // granted
        run();
        assertArrayEquals(tone(), sound(RingtoneManager.TYPE_ALARM));

        shadowOf(app).denyPermissions(STORAGE);
        // Storage is taken back and no rationale is due, so this time the request is made without
        // the confirm dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        choose(0, "Set as notification sound");
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED. A refusal starts no service and leaves the
        // notification sound unset.
        screen.onRequestPermissionsResult(2, new String[] {STORAGE}, new int[] {-1}); // refused
        assertEquals(List.of(), run());
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamOrNoStorageIsToldAndSetsNothing() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        open();
        // A live stream is refused with a toast before any service is started.
        assertEquals(List.of(), choose(2, "Set as ringtone"));
        assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
        // With storage removed, setting the asset tone is refused too. Neither refusal leaves a
        // default sound behind.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(List.of(), choose(0, "Set as alarm sound"));
        assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
        assertNull(sound(RingtoneManager.TYPE_ALARM));
    }

    // ---- Downloads from a row's context menu

    /** The download entries of a row's context menu (those after Share). */
    private List<String> cacheEntries(int row) {
        // If no Share entry is present, indexOf gives -1 and the whole entry list is returned.
        List<String> entries = pick(row, null);
        return entries.subList(entries.indexOf("Share") + 1, entries.size());
    }

    @Test
    public void downloadKeepsTheTrackAndDeleteRemovesIt() throws Exception {
        open();
        assertEquals(NOT_DOWNLOADED, cacheEntries(1));
        // Rows 0 and 2 have no entries after Share.
        assertEquals(List.of(), cacheEntries(0)); // an asset is not downloadable
        assertEquals(List.of(), cacheEntries(2)); // nor is a live stream
        choose(1, "Download");
        // The cache service names the file for a URL, and the downloaded file matches
        // stubs/media/track.mp3 byte for byte.
        File file = new File(driver.cache.get().getFilePath(BASE + "track.mp3"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/track.mp3")), Files.readAllBytes(file.toPath()));
        // Once downloaded, the entries become Play and Delete download.
        assertEquals(List.of("Play", "Delete download"), cacheEntries(1));

        // Deleting removes the file and brings back the not-downloaded entries.
        choose(1, "Delete download");
        assertFalse(file.exists());
        assertEquals(NOT_DOWNLOADED, cacheEntries(1));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromTheCacheOnceDownloaded() throws Exception {
        open();
        AudioService service = driver.audio.get();
        // The download has not run yet. Its cached path is registered as playable so the player
        // can prepare the file once it exists.
        pick(3, "Download and play");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(driver.cache.get().getFilePath(BASE + "part1.mp3")),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Nothing is current before the services run, so the PLAY comes from the finished
        // download.
        assertNull(service.getCurrentItem());
        assertEquals(List.of("PLAY"), run());
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals("Section part one", text(R.id.track_title));
        // isStreaming is false because the track plays from the downloaded file, not from the
        // server URL.
        assertFalse(service.isStreaming());

        // back on the screen, its sync with the cache marks the row playing
        controller.pause().stop();
        run();
        controller.restart().start().resume();
        run();
        // For a downloaded track that is playing, the row offers playback controls and deletion
        // instead of download entries.
        assertEquals(List.of("Pause", "Stop", "Restart", "Delete download"), cacheEntries(3));
        choose(3, "Pause");
        assertEquals(PlaybackState.Paused, service.getState());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about ten seconds, idling the main looper each round so
        // results posted from other threads are handled.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Fails if the condition is still false when the polling ends.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void cancelDuringADownloadStopsIt() throws Exception {
        String url = BASE + "part2.mp3";
        // The gate is counted down only after the cancel has been sent. The finally block counts
        // it down again so a failing test does not leave it held.
        CountDownLatch gate = TestHttpServer.gated("/part2.mp3");
        try {
            open();
            pick(4, "Download");
            // the downloader works through its own queue, so that the cancel waits behind the download
            ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                    shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            // Waiting for DOWNLOADING makes sure the cancel is sent while the download is under
            // way.
            await(() -> driver.cache.get().getItem(url).state == CacheState.DOWNLOADING);
            pick(4, "Cancel download");
            downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            gate.countDown();
            // After the gate opens, the item ends up CANCELLED, the partial file is gone and the
            // row offers downloads again.
            await(() -> driver.cache.get().getItem(url).state == CacheState.CANCELLED);
            assertFalse(new File(driver.cache.get().getFilePath(url)).exists());
            assertEquals(NOT_DOWNLOADED, cacheEntries(4));
        } finally {
            gate.countDown();
            // Removes the /part2.mp3 handler that gated() set up, so later tests get the normal
            // server.
            TestHttpServer.start().removeContext("/part2.mp3");
        }
    }
}
