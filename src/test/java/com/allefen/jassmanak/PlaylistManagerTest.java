/*
 * Drives the playlist manager services of four screens directly through onHandleIntent and
 * onStartCommand, then checks the local broadcasts and the static playlist state they leave
 * behind. Each test registers the one shared receiver for a manager's broadcast actions with
 * listen, sends intents built by intent, and reads what arrived with broadcasts, which idles the
 * main looper first so queued deliveries are in. expandAndSave is shared by the expansion tests:
 * it seeds an empty playlist, sends EXPAND with the screen's four resource arrays, and expects
 * EXPANDED followed by SAVED. The HTTP server starts once per class, and the cancel test puts its
 * own handler on the section path and removes it afterwards.
 */
package com.allefen.jassmanak;

import static com.allefen.jassmanak.Audio426932_PlaylistManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The playlist managers' jobs (EXPAND, LOAD, SAVE, CANCEL) through onHandleIntent/onStartCommand
 * and their local broadcasts; sections come from TestHttpServer or from the assets.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Path of the section the test server is asked for; the Audio426932 expansion must request it,
     * and the cancel test puts a blocking handler on it.
     */
    private static final String SECTION = "/Audio426932_section.m3u";
    /**
     * The Robolectric application, used for files, resources and the broadcast manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by receiver on each delivery and emptied by broadcasts(); expandAndSave reads the
     * first intent here directly, before it is cleared.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * A single instance, so one unregisterReceiver call removes whatever listen registered,
     * whichever prefix was used.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    /**
     * TestHttpServer.start binds the port only on its first call and returns the same server
     * afterwards, so tests that call it again get this instance.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        TestHttpServer.start();
    }

    /**
     * LocalBroadcastManager is a process-wide singleton; a receiver left registered would collect
     * the next test's broadcasts into a fresh received list of another test instance.
     */
    @After
    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * For a prefix "p." the filter accepts "p.broadcast.PLAYLIST_SAVED" and so on through
     * "p.broadcast.ERROR", which is five actions in all.
     */
    private void listen(String prefix) {
        final IntentFilter filter = new IntentFilter();
        for (String name : asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR")) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // A filter lacking a category that an intent carries rejects that intent, so adding the
        // default category keeps broadcasts sent with CATEGORY_DEFAULT matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /** The broadcasts received so far, as "NAME" or "ERROR:STATUS"; clears them. */
    private List<String> broadcasts() {
        // LocalBroadcastManager delivers through a handler on the main looper, which Robolectric
        // keeps paused, so idling it delivers any queued broadcasts before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            final String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            // For example, action "p.broadcast.PLAYLIST_NOT_LOADED" with status "STALE" becomes
            // "PLAYLIST_NOT_LOADED:STALE", while a broadcast with no status extra gives just its
            // name.
            names.add(intent.hasExtra(EXTRA_STATUS) ? name + ":" + intent.getStringExtra(EXTRA_STATUS) : name);
        }
        // Clearing makes each call report only what arrived since the previous call, so
        // consecutive assertions in one test don't overlap.
        received.clear();
        return names;
    }

    /**
     * Only the source id and playlist id are set; for "Audio426935" the id is
     * "com.allefen.jassmanak.Audio426935", which expandAndSave expects back on the EXPANDED
     * broadcast.
     */
    private static Playlist emptyList(String screen) {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.appSourceId = screen + "/playlist";
        builder.playlistId = "com.allefen.jassmanak." + screen;
        return builder.build();
    }

    private Intent intent(String prefix, String action, String filename) {
        return new Intent(prefix + action).putExtra(EXTRA_FILENAME, filename);
    }

    /**
     * Resolves an array by name at run time, e.g. ("Audio426942", "titles") finds
     * Audio426942_track_titles; getIdentifier returns 0 when there is no such resource.
     */
    private int array(String screen, String kind) {
        return context.getResources().getIdentifier(screen + "_track_" + kind, "array", context.getPackageName());
    }

    private static List<String> urls(Playlist playlist) {
        final List<String> urls = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            urls.add(playlist.getItem(i).url);
        }
        return urls;
    }

    /** EXPAND with the screen's arrays and SAVE_AFTER_EXPANDING; returns the expanded list. */
    private Playlist expandAndSave(String screen, String prefix, Consumer<Intent> handler,
            Consumer<Playlist> setter, Supplier<Playlist> getter) {
        listen(prefix);
        // Seeds the manager's static playlist with an empty list for EXPAND to fill; the getter
        // later reads the result back from the same static.
        setter.accept(emptyList(screen));
        handler.accept(intent(prefix, "action.EXPAND", screen + "_playlist.json")
                .putExtra(EXTRA_FILES_RES_ID, array(screen, "files"))
                .putExtra(EXTRA_TITLES_RES_ID, array(screen, "titles"))
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, array(screen, "descriptions"))
                .putExtra(EXTRA_TRACKTYPES_RES_ID, array(screen, "types"))
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        // Idles without clearing, so the first broadcast is still in received and its playlist id
        // can be read before broadcasts() empties the list.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when nothing arrived, so the id check fails on its own message rather than with an
        // index error.
        final String id = received.isEmpty() ? null : received.get(0).getStringExtra(EXTRA_PLAYLIST_ID);
        assertEquals(screen, asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals("com.allefen.jassmanak." + screen, id);
        assertTrue(screen, new File(context.getFilesDir(), screen + "_playlist.json").isFile());
        // Done here rather than only in @After, because otherManagersExpandAndSave calls this
        // helper three times with different prefixes.
        unregister();
        return getter.get();
    }

    @Test
    public void expandReplacesHttpSectionWithItsEntriesAndSaves() {
        final Audio426932_PlaylistManager pm = Robolectric.buildService(Audio426932_PlaylistManager.class).create().get();
        final Playlist expanded = expandAndSave("Audio426932", getActionPrefix(), pm::onHandleIntent,
                Audio426932_PlaylistManager::setLoadedPlaylist, Audio426932_PlaylistManager::getLoadedPlaylist);

        assertTrue(TestHttpServer.requests.contains(SECTION));
        // The three leading entries keep their order, and the section's two parts take its place
        // as the fourth and fifth items.
        assertEquals(asList("tone.mp3", "http://127.0.0.1:8934/track.mp3", "http://127.0.0.1:8934/stream.mp3",
                "http://127.0.0.1:8934/part1.mp3", "http://127.0.0.1:8934/part2.mp3"), urls(expanded));
        assertEquals("Audio426932", expanded.folder);
        // Item 0 stays an asset and item 2 a live source, and part one takes its title from the
        // section's entry.
        assertTrue(expanded.getItem(0).isAsset() && expanded.getItem(2).source.isLive());
        assertEquals("Section part one", expanded.getItem(3).title);
    }

    @Test
    public void otherManagersExpandAndSave() {
        // Index 3 is where each of these screens' sections lands after expansion; 944 keeps its
        // list through setCurrentPlaylist and getCurrentPlaylist rather than the loaded-playlist
        // pair.
        final Audio426935_PlaylistManager pm35 = Robolectric.buildService(Audio426935_PlaylistManager.class).create().get();
        final Audio426942_PlaylistManager pm42 = Robolectric.buildService(Audio426942_PlaylistManager.class).create().get();
        final Audio426944_PlaylistManager pm44 = Robolectric.buildService(Audio426944_PlaylistManager.class).create().get();
        // 935 and 944 have an asset section, 942 an http one.
        assertEquals("part.mp3", urls(expandAndSave("Audio426935", Audio426935_PlaylistManager.getActionPrefix(),
                pm35::onHandleIntent, Audio426935_PlaylistManager::setLoadedPlaylist,
                Audio426935_PlaylistManager::getLoadedPlaylist)).get(3));
        assertEquals("http://127.0.0.1:8934/part1.mp3", urls(expandAndSave("Audio426942",
                Audio426942_PlaylistManager.getActionPrefix(), pm42::onHandleIntent,
                Audio426942_PlaylistManager::setLoadedPlaylist, Audio426942_PlaylistManager::getLoadedPlaylist)).get(3));
        assertEquals("part.mp3", urls(expandAndSave("Audio426944", Audio426944_PlaylistManager.getActionPrefix(),
                pm44::onHandleIntent, Audio426944_PlaylistManager::setCurrentPlaylist,
                Audio426944_PlaylistManager::getCurrentPlaylist)).get(3));
    }

    @Test
    public void saveThenLoadFreshMissingAndStale() throws Exception {
        final Audio426932_PlaylistManager pm = Robolectric.buildService(Audio426932_PlaylistManager.class).create().get();
        listen(getActionPrefix());
        final Playlist saved = new Playlist.PlaylistBuilder(context).fromResources(context, R.array.Audio426932_track_files,
                R.array.Audio426932_track_titles, R.array.Audio426932_track_descriptions, R.array.Audio426932_track_types).build();
        // A non-zero index checks that the position survives save and load, not only the items.
        saved.setCurrentIndex(1);
        setLoadedPlaylist(saved);
        pm.onHandleIntent(intent(getActionPrefix(), "action.SAVE", "list.json"));
        assertEquals(asList("PLAYLIST_SAVED"), broadcasts());

        // Clearing the static list means the comparison below can pass only if LOAD rebuilt the
        // list from list.json.
        setLoadedPlaylist(null);
        pm.onHandleIntent(intent(getActionPrefix(), "action.LOAD", "list.json"));
        assertEquals(asList("PLAYLIST_LOADED"), broadcasts());
        assertEquals(urls(saved), urls(getLoadedPlaylist()));
        assertEquals(1, getLoadedPlaylist().getCurrentIndex());

        // missing.json was never written, which the following assertion expects to be reported as
        // NOT_FOUND.
        pm.onHandleIntent(intent(getActionPrefix(), "action.LOAD", "missing.json"));
        // The 20 ms pause makes list.json older than the 10 ms maximum age passed next, so that
        // load is expected to report STALE.
        Thread.sleep(20);
        pm.onHandleIntent(intent(getActionPrefix(), "action.LOAD", "list.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_NOT_LOADED:STALE"), broadcasts());
    }

    /** LOAD of a file that is there but holds no saved list: NOT_LOADED with ERROR_LOADING, and no longer loading. */
    private void loadFails(String prefix, Consumer<Intent> handler, BooleanSupplier loading) {
        listen(prefix);
        handler.accept(intent(prefix, "action.LOAD", "bad.json"));
        assertEquals(prefix, asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), broadcasts());
        assertFalse(prefix, loading.getAsBoolean());
        unregister();
    }

    @Test
    public void loadOfAFileThatIsNotASavedListEndsInErrorLoading() throws Exception {
        // The file exists in the app's files directory but does not hold a saved list, so every
        // manager finds it and cannot read it.
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a saved list".getBytes(StandardCharsets.UTF_8));
        }
        final ContextWrapper app = RuntimeEnvironment.getApplication();
        // Each manager gets a fresh service instance, and its static isLoadingOrExpanding must be
        // false once the failure has been broadcast.
        loadFails(getActionPrefix(), Robolectric.buildService(Audio426932_PlaylistManager.class).create().get()::onHandleIntent,
                () -> Audio426932_PlaylistManager.isLoadingOrExpanding(app));
        loadFails(Audio426935_PlaylistManager.getActionPrefix(), Robolectric.buildService(Audio426935_PlaylistManager.class).create().get()::onHandleIntent,
                () -> Audio426935_PlaylistManager.isLoadingOrExpanding(app));
        loadFails(Audio426942_PlaylistManager.getActionPrefix(), Robolectric.buildService(Audio426942_PlaylistManager.class).create().get()::onHandleIntent,
                () -> Audio426942_PlaylistManager.isLoadingOrExpanding(app));
        loadFails(Audio426944_PlaylistManager.getActionPrefix(), Robolectric.buildService(Audio426944_PlaylistManager.class).create().get()::onHandleIntent,
                () -> Audio426944_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void cancelBeforeAnExpansionStartsEndsItCancelledOnce() {
        final String prefix = Audio426935_PlaylistManager.getActionPrefix();
        final Audio426935_PlaylistManager pm = Robolectric.buildService(Audio426935_PlaylistManager.class).create().get();
        listen(prefix);
        Audio426935_PlaylistManager.setLoadedPlaylist(emptyList("Audio426935"));
        // CANCEL is sent through onStartCommand before the EXPAND is handled, so it is already
        // recorded when expansion begins.
        pm.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        pm.onHandleIntent(intent(prefix, "action.EXPAND", "Audio426935_playlist.json"));
        // Exactly one ERROR broadcast is expected, with no EXPANDED or SAVED after it.
        assertEquals(asList("ERROR:CANCELLED_EXPANDING"), broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio426935_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void cancelStopsExpansionAndUnreachableSectionFails() throws Exception {
        // Returns the shared server so that a context can be added to it.
        final HttpServer server = TestHttpServer.start();
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // HttpServer sends a request to the context with the longest matching path, so section
        // requests reach this handler instead of the "/" one; it signals when asked, waits to be
        // released, then answers 404.
        server.createContext(SECTION, exchange -> {
            asked.countDown();
            try {
                // The wait is bounded so a failed test cannot leave the server thread blocked for
                // good.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        try {
            final Audio426932_PlaylistManager pm = Robolectric.buildService(Audio426932_PlaylistManager.class).create().get();
            listen(getActionPrefix());
            final Playlist unexpanded = emptyList("Audio426932");
            setLoadedPlaylist(unexpanded);
            final Intent expand = intent(getActionPrefix(), "action.EXPAND", "Audio426932_playlist.json")
                    .putExtra(EXTRA_FILES_RES_ID, R.array.Audio426932_track_files)
                    .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio426932_track_titles)
                    .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio426932_track_descriptions)
                    .putExtra(EXTRA_TRACKTYPES_RES_ID, R.array.Audio426932_track_types);
            // Expansion runs on another thread so the test thread can send CANCEL while the
            // section request is held.
            final Thread worker = new Thread(() -> pm.onHandleIntent(expand));
            worker.start();
            // Goes on only once the expansion has reached the section request.
            assertTrue(asked.await(5, TimeUnit.SECONDS));
            pm.onStartCommand(new Intent(ActionPlaylistCancel), 0, 1);
            // The 404 is let through only after CANCEL, so the outcome expected is
            // CANCELLED_EXPANDING and not ERROR_EXPANDING.
            release.countDown();
            worker.join(5000);
            assertEquals(asList("ERROR:CANCELLED_EXPANDING"), broadcasts());
            // The static playlist is still the very object set before, so the cancelled expansion
            // replaced nothing.
            assertSame(unexpanded, getLoadedPlaylist());

            // A new manager (CANCEL ends the old one) meets the section answering 404.
            Robolectric.buildService(Audio426932_PlaylistManager.class).create().get().onHandleIntent(expand);
            // The release latch is already at zero, so the handler answers 404 at once and this
            // expansion ends in ERROR_EXPANDING.
            assertEquals(asList("ERROR:ERROR_EXPANDING"), broadcasts());
        } finally {
            // Counting down again does nothing if the latch is already open, and frees a held
            // handler if an assertion failed before the release above.
            release.countDown();
            // Removing the context sends later requests for the section back to the default
            // handler, which serves the file.
            server.removeContext(SECTION);
        }
    }
}
