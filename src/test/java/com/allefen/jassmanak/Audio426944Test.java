/*
 * Tests the Audio426944 screen launched from the home screen, with ServiceDriver running its real
 * manager and AudioService and TestHttpServer started once for the class. Each launched screen is
 * recorded and destroyed after the test, before the services are closed. list() measures and lays
 * out the RecyclerView at 480 by 2000 pixels so every row is a child. trackInfo builds a row's
 * context menu as a long press would and selects its first entry. shownInfo waits for the screen's
 * background lookup, idles the looper and reads the dialog's fields, with hidden ones given as
 * null. The tests check loading, playback, saved track tags, stream status and the error path when
 * no lookup is pending.
 */
package com.allefen.jassmanak;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio426944 screen, driven with its real manager and AudioService (ServiceDriver). */
@RunWith(RobolectricTestRunner.class)
public class Audio426944Test {
    /**
     * Remote track URL used both to register media info and metadata and in the assertions.
     */
    private static final String REMOTE = TestHttpServer.BASE + "track.mp3";
    /**
     * JUnit makes a new instance for each test, so each test gets its own driver and screen list.
     */
    private final ServiceDriver services = new ServiceDriver();
    private final List<ActivityController<Audio426944>> screens = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        TestHttpServer.start();
    }

    /** Closes the screens, whose receivers would otherwise hear the next test's managers. */
    @After
    public void close() {
        // Tests that destroy a screen themselves remove it from this list first, so no screen is
        // destroyed twice here.
        for (ActivityController<Audio426944> screen : screens) {
            screen.pause().stop().destroy();
        }
        services.close();
    }

    private ActivityController<Audio426944> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Audio426944.class);
        // setup() takes the activity to resumed and visible, and the controller is recorded for
        // close().
        ActivityController<Audio426944> screen = Robolectric.buildActivity(Audio426944.class, launcher).setup();
        screens.add(screen);
        return screen;
    }

    private static RecyclerView list(Audio426944 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list is laid out at a fixed 480 by 2000 pixels on each call, so all rows are
        // attached whatever the default screen size is.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static List<String> titles(Audio426944 screen) {
        RecyclerView list = list(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static AudioItem item(Audio426944 screen, int row) {
        // Reads the row's AudioItem from the adapter, giving fields the dialog does not show, such
        // as saved tags.
        return ((PlaylistAdapter) list(screen).getAdapter()).getItem(row);
    }

    /** Builds a row's context menu, as a long press does, and picks "Track info" from it. */
    private static void trackInfo(Audio426944 screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list(screen).getChildAt(row).createContextMenu(menu);
        // "Track info" must be the first entry, and the assertion fails if the menu's order
        // changes.
        MenuItem info = menu.getItem(0);
        assertEquals("Track info", info.getTitle().toString());
        // For FEATURE_CONTEXT_MENU, Activity.onMenuItemSelected passes the item on to
        // onContextItemSelected, as a real context-menu selection does.
        screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, info);
    }

    /** Lets the running lookup finish; returns the text of each section dialog 2 shows. */
    private static List<String> shownInfo(Audio426944 screen) throws Exception {
        // infoTask is null when no lookup is running. Otherwise get waits up to ten seconds and
        // throws TimeoutException if it has not finished.
        if (screen.infoTask != null) {
            screen.infoTask.get(10, TimeUnit.SECONDS);
        }
        // Idling delivers the lookup's result on the main thread, which shows the dialog that is
        // then read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView text = dialog.findViewById(id);
            texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
        }
        return texts;
    }

    @Test
    public void opensWithItsListExpandedFirstAndLoadedFromTheSavedFileAfter() throws Exception {
        List<String> rows = asList("Asset tone", "Remote track", "Live stream", "Asset section part", "Section part two");
        ActivityController<Audio426944> first = launch();
        // The first launch finds no saved list, so the section is expanded. The next launch loads
        // the saved file without expanding again.
        assertEquals(asList("LOAD", "EXPAND"), services.run());
        assertEquals(rows, titles(first.get()));
        // destroy returns the controller, so removing it keeps close() from destroying it again.
        screens.remove(first.pause().stop().destroy());

        Audio426944 again = launch().get();
        assertEquals(asList("LOAD"), services.run());
        assertEquals(rows, titles(again));
    }

    @Test
    public void tappingARowPlaysItThroughAudioService() throws Exception {
        // A 6000 ms duration lets the player prepare the remote track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(6000, 0));
        Audio426944 screen = launch().get();
        services.run();

        list(screen).getChildAt(1).performClick();

        assertEquals(asList("PLAY"), services.run());
        AudioService player = services.audio.get();
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals("Remote track", player.getTrackTitle());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoShowsTagsOrStreamStatusAndTheScreenKeepsThem() throws Exception {
        ActivityController<Audio426944> screen = launch();
        services.run();
        // Tags are registered after launch but before the info is opened. The lookup reads them
        // and the screen saves them into the list, which is the SAVE.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        trackInfo(screen.get(), 1);
        assertEquals(asList("Remote track", "Remote Artist", null, "1999", null,
                "A tone downloaded from the local server"), shownInfo(screen.get()));
        assertEquals(asList("SAVE"), services.run());

        // Opened again (each time, as Robolectric prepares a dialog only when it first creates
        // it): the saved list holds the tags; an asset is read from the list's asset folder.
        screens.remove(screen.pause().stop().destroy());
        screen = launch();
        assertEquals(asList("LOAD"), services.run());
        AudioItem remote = item(screen.get(), 1);
        // After a reopen, the item loaded from the saved list already holds the artist and year,
        // with no album.
        assertEquals(asList("Remote Artist", null, "1999"), asList(remote.artist, remote.album, remote.year));
        // Descriptors now map to "asset@" plus their offset, so the tone's data source matches
        // only the descriptor opened from the list's asset folder at that offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor tone = screen.get().getAssets().openFd("Audio426944/tone.mp3");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tone.getFileDescriptor(),
                tone.getStartOffset(), tone.getLength()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset Album");
        tone.close();
        trackInfo(screen.get(), 0);
        assertEquals(asList("Asset tone", null, "Asset Album", null, null,
                "A short tone shipped with the app"), shownInfo(screen.get()));
        services.run();

        // A live stream shows its server's status page (7.html).
        screens.remove(screen.pause().stop().destroy());
        screen = launch();
        services.run();
        assertEquals("Asset Album", item(screen.get(), 0).album);
        trackInfo(screen.get(), 2);
        // The stream status text is joined with the platform line separator, so the expected text
        // is built the same way.
        String nl = System.getProperty("line.separator");
        assertEquals(asList("Live stream" + nl + nl + "Jassmanak Live - Evening Mix", null, null, null,
                "Stream is online" + nl + "Current listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                        + "Max listeners: 100" + nl + "Bitrate: 128 kbps", "The local test stream"), shownInfo(screen.get()));
    }

    @Test
    public void progressDialogWithoutAPendingTrackEndsInTheErrorToast() throws Exception {
        Audio426944 screen = launch().get();
        services.run();

        // As when dialog 3 comes back after a restart: its lookup went with the old screen.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
        assertNull(screen.infoTask);
    }
}
