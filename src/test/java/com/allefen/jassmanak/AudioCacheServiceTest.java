/*
 * Drives AudioCacheService under Robolectric against a local HTTP context that serves fixed
 * 20000-byte files under /acs/, and checks downloading, cancelling, deleting, and saving and
 * loading the cache registry. Tests call onStartCommand or the service's methods directly.
 * runStarted then runs each service the app asked to start (FileDownloader, AudioCacheSaver or
 * AudioCacheLoader) on the test thread, idling the main looper so local broadcasts arrive. A
 * receiver records each broadcast action, without its package prefix, in events, and the
 * assertions read that list in order. The HTTP context is created once per JVM and shared by every
 * test.
 */
package com.allefen.jassmanak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.allefen.jassmanak.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** AudioCacheService with its helper services, against TestHttpServer's /acs/ files. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix shared by the extra keys used here, e.g. X + "FROM_URI".
	 */
	private static final String X = "com.allefen.jassmanak.extra.";
	/**
	 * A plain 200 file: for any name other than missing, page or slow, the handler below sends the
	 * full 20000 bytes in one write.
	 */
	private static final String TONE = TestHttpServer.BASE + "acs/tone.mp3";
	/**
	 * The body of every 200 response; the downloaded file must equal it byte for byte.
	 */
	private static final byte[] BYTES = new byte[20000];
	/**
	 * Set once the /acs/ context is registered, so later test instances in the same JVM reuse it
	 * instead of adding a second context.
	 */
	private static boolean served;
	/** /acs/slow.mp3 sends 8 KiB, then waits for this gate before the rest. */
	private static final CountDownLatch gate = new CountDownLatch(1);

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcast actions in arrival order with the package prefix cut off, e.g.
	 * "AudioCache.broadcast.DOWNLOADED".
	 */
	private final List<String> events = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			events.add(intent.getAction().substring("com.allefen.jassmanak.".length()));
		}
	};
	/**
	 * Replaced in savedCacheLoadsBackTheSameItems, which is why tearDown destroys whatever it
	 * holds at the end.
	 */
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService acs;

	@Before
	public void setUp() throws Exception
	{
		// Locks on the class so only one test instance at a time checks and sets served.
		synchronized (AudioCacheServiceTest.class)
		{
			if (!served)
			{
				TestHttpServer.start().createContext("/acs/", exchange -> {
					String name = exchange.getRequestURI().getPath();
					// Names ending in missing.mp3 get 404, page.mp3 gets a text/html type,
					// slow.mp3 stalls mid-body; everything else is a normal audio response.
					int code = name.endsWith("missing.mp3") ? 404 : 200;
					exchange.getResponseHeaders().set("Content-Type", name.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
					// A length of -1 tells HttpExchange there is no body; 200 responses declare
					// the fixed 20000 bytes.
					exchange.sendResponseHeaders(code, code == 200 ? BYTES.length : -1);
					try (OutputStream out = exchange.getResponseBody())
					{
						// slow.mp3 sends the first 8192 bytes and flushes them, so the client sees
						// progress and creates its file, then holds the rest until gate opens or
						// 10 seconds pass.
						if (code == 200 && name.endsWith("slow.mp3"))
						{
							out.write(BYTES, 0, 8192);
							out.flush();
							gate.await(10, TimeUnit.SECONDS);
							out.write(BYTES, 8192, BYTES.length - 8192);
						}
						else if (code == 200)
							out.write(BYTES);
					}
					catch (Exception e)
					{
						// the client went away (cancelled download)
					}
					// Reached even after a failed write, so the exchange is closed either way.
					exchange.close();
				});
				served = true;
			}
		}
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
			"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR",
			"AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED"})
			filter.addAction("com.allefen.jassmanak." + action);
		// Android matches a broadcast only if the filter lists every category the broadcast
		// carries, so the default category is added for broadcasts that include it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Only created, not started: tests feed it intents through onStartCommand themselves.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		acs = controller.get();
	}

	@After
	public void tearDown()
	{
		// LocalBroadcastManager and the cache registry outlive a test: leave them clean
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		AudioCacheService.putCache("acs_test.dat", null);
	}

	/**
	 * Builds an AudioCache action intent with no component, since it goes straight to
	 * acs.onStartCommand; uri may be null for actions that don't name a file.
	 */
	private static Intent request(String action, String uri)
	{
		return new Intent("com.allefen.jassmanak.AudioCache.action." + action).putExtra(X + "FROM_URI", uri);
	}

	/**
	 * Sends one request with start id 1, then runs everything it set off, so the request is
	 * finished when this returns.
	 */
	private void command(String action, String uri)
	{
		acs.onStartCommand(request(action, uri), 0, 1);
		runStarted();
	}

	/** Runs the services the app started, as the system would, on this thread. */
	private void runStarted()
	{
		// Delivers pending main-thread work first, so broadcasts and service starts posted so far
		// are in place before the loop reads the queue.
		shadowOf(Looper.getMainLooper()).idle();
		// Each started intent is taken off the queue once; services started while handling one
		// join the queue and run in the same loop. Intents for any other component are taken off
		// but not run.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
		{
			String name = intent.getComponent().getClassName();
			if (name.equals(FileDownloader.class.getName()))
				Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
			else if (name.equals(AudioCacheSaver.class.getName()))
				Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
			else if (name.equals(AudioCacheLoader.class.getName()))
				Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Polls up to 500 times with 20 ms sleeps, about 10 seconds, running started services between
	 * checks, and fails the test if done is still false.
	 */
	private void await(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			runStarted();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void downloadFetchesTheFileInTheForegroundAndAnswersForIt() throws Exception
	{
		// Not run yet: the notification is checked while the download is only requested.
		acs.onStartCommand(request("DOWNLOAD", TONE), 0, 1);
		Notification notification = shadowOf(acs).getLastForegroundNotification();
		assertEquals("audio_cache", notification.getChannelId());
		assertEquals(app.getString(R.string.status_downloading), notification.extras.getString(Notification.EXTRA_TITLE));
		assertFalse(shadowOf(acs).isForegroundStopped());
		runStarted();

		assertTrue(events.toString(), events.containsAll(List.of("FileDownloader.broadcast.DOWNLOADING",
			"FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.DOWNLOADED")));
		// Foreground ends once the download has been answered.
		assertTrue(shadowOf(acs).isForegroundStopped());
		assertTrue(acs.isDownloaded(TONE));
		assertTrue(acs.isCached(TONE));
		File file = new File(acs.getFilePath(TONE));
		// Downloads land in the app's private files directory.
		assertTrue(file.getPath().startsWith(app.getFilesDir().getPath()));
		assertArrayEquals(BYTES, Files.readAllBytes(file.toPath()));

		// a second request is answered from the cache: no download, no notification
		acs.onStartCommand(request("DOWNLOAD", TONE), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("AudioCache.broadcast.ALREADY_IN_CACHE", events.get(events.size() - 1));
		assertTrue(shadowOf(acs).isForegroundStopped());

		// a forced download asks the downloader to overwrite the file
		acs.onStartCommand(request("DOWNLOAD", TONE).putExtra(X + "OVERWRITE", true), 0, 3);
		// The OVERWRITE extra is passed on in the intent that starts the downloader.
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra(X + "OVERWRITE", false));
	}

	@Test
	public void autoplayIntentIsSentOnceTheFileIsThere()
	{
		// Target of the autoplay PendingIntent; sending it shows up as a started service whose
		// action is test.PLAY.
		Intent play = new Intent("test.PLAY", null, app, AudioCacheService.class);
		acs.onStartCommand(request("DOWNLOAD", TONE).putExtra(X + "AUTOPLAY", true)
			.putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)), 0, 1);
		Intent download = shadowOf(app).getNextStartedService();
		// Only the downloader is started before it runs, so the play intent waits for the file.
		assertNull(shadowOf(app).getNextStartedService());
		// Run by hand rather than through runStarted, so the play intent stays in the queue for
		// the check below.
		Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(acs.getFilePath(TONE)).exists());
		assertEquals("test.PLAY", shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void refusedTypeOrHttpErrorEndsInErrorAndKeepsNothing()
	{
		// page.mp3 is refused for its text/html type and missing.mp3 for its 404; both end right
		// after DOWNLOADING, with no PROGRESS.
		for (String uri : new String[] {TestHttpServer.BASE + "acs/page.mp3", TestHttpServer.BASE + "acs/missing.mp3"})
		{
			// Cleared per URI so each pass checks exactly its own two broadcasts.
			events.clear();
			command("DOWNLOAD", uri);
			assertEquals(List.of("FileDownloader.broadcast.DOWNLOADING", "AudioCache.broadcast.ERROR"), events);
			assertEquals(CacheState.ERROR, acs.getItem(uri).state);
			assertFalse(acs.isCached(uri));
			assertFalse(new File(acs.getFilePath(uri)).exists());
		}
	}

	@Test
	public void cancelDuringDownloadRemovesThePartialFile() throws Exception
	{
		String slow = TestHttpServer.BASE + "acs/slow.mp3";
		// Called directly, so the downloader intent is queued but not run.
		acs.download(slow);
		Intent download = shadowOf(app).getNextStartedService();
		// through the downloader's own queue, so that the CANCEL waits behind the download
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
		File file = new File(acs.getFilePath(slow));
		// PROGRESS means the first 8 KiB arrived while the server holds the rest on the gate, so
		// the partial file exists.
		await(() -> events.contains("FileDownloader.broadcast.PROGRESS"));
		assertTrue(file.exists());

		acs.cancelDownload(slow);
		// Delivers the CANCEL intent with start id 2 while the download is still blocked.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// Opening the gate lets the server send the rest; the test then waits for the item to read
		// CANCELLED, by which time the partial file must be gone.
		gate.countDown();
		await(() -> acs.getItem(slow).state == CacheState.CANCELLED);
		assertFalse(file.exists());
		assertTrue(shadowOf(acs).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheDownloadedFile() throws Exception
	{
		command("DOWNLOAD", TONE);
		File file = new File(acs.getFilePath(TONE));
		assertTrue(file.exists());
		command("DELETE", TONE);
		// DELETED is awaited rather than read at once, since the deletion may finish after command
		// returns.
		await(() -> events.contains("AudioCache.broadcast.DELETED"));
		assertFalse(file.exists());
		assertFalse(acs.isDownloaded(TONE));
	}

	@Test
	public void aChangeWhileTheCacheIsBeingSavedIsSavedNextTime() throws Exception
	{
		Intent save = request("SAVE_CACHE", null).putExtra(X + "FILENAME", "acs_test.dat");
		acs.onStartCommand(save, 0, 1);
		// The saver is run by hand once, outside runStarted, so the SAVED broadcast it posts stays
		// undelivered until the looper idles below.
		Intent saver = shadowOf(app).getNextStartedService();
		Robolectric.buildService(AudioCacheSaver.class, saver).create().get().onHandleIntent(saver);
		// the map is written; before its SAVED arrives, a download ends
		Thread.sleep(5);
		acs.setItemStatus(TONE, CacheState.DOWNLOADED);
		Thread.sleep(5);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("AudioCache.broadcast.SAVED", events.get(events.size() - 1));

		// Same intent, now with ONLY_IF_CHANGED: the saver starting again shows the change made
		// during the save still counts as unsaved.
		acs.onStartCommand(save.putExtra(X + "ONLY_IF_CHANGED", true), 0, 2);
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void savedCacheLoadsBackTheSameItems()
	{
		command("DOWNLOAD", TONE);
		// A progress of 42 gives one more field to compare after the round trip.
		acs.setItemProgress(TONE, 42);
		acs.onStartCommand(request("SAVE_CACHE", null).putExtra(X + "FILENAME", "acs_test.dat"), 0, 2);
		runStarted();
		// SAVED must be the last broadcast, so the file is complete before the registry entry is
		// cleared.
		assertEquals("AudioCache.broadcast.SAVED", events.get(events.size() - 1));
		CacheItem saved = acs.getItem(TONE);

		// a fresh service with nothing registered reads the file back when switched to it
		AudioCacheService.putCache("acs_test.dat", null);
		controller.destroy();
		controller = Robolectric.buildService(AudioCacheService.class).create();
		acs = controller.get();
		// Switching files starts AudioCacheLoader; runStarted runs it and delivers LOADED.
		acs.setCurrentFile("acs_test.dat");
		runStarted();
		assertEquals("AudioCache.broadcast.LOADED", events.get(events.size() - 1));
		CacheItem loaded = acs.getItem(TONE);
		// The item read back is not equal to the one saved, yet keeps its path, state and progress
		// and comes back pinned.
		assertNotEquals(saved, loaded);
		assertTrue(loaded.pinned);
		assertEquals(saved.filePath, loaded.filePath);
		assertEquals(CacheState.DOWNLOADED, loaded.state);
		assertEquals(42, loaded.progress);
	}
}
