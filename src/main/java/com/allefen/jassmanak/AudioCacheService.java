/*
 * Keeps one active URL-keyed audio cache map for the current cache file. It starts helper services
 * to download files, to save and load cache files, and to record downloads in other cache files,
 * then republishes their local broadcasts as AudioCache broadcasts. setCurrentFile and switchCache
 * choose the active map, and the static cacheMaps registry holds maps by path: a map is registered
 * before a save starts and looked up again after LOADED. savingFilename and loadingFilename block
 * a duplicate save or load of the same path. lastChangeTime against lastSaveTime tracks unsaved
 * changes, and pendingUrls with activeDownloads keep the service in the foreground until the last
 * download ends, when unsaved changes are saved.
 */
package com.allefen.jassmanak;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.allefen.jassmanak.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service that owns the active AudioCacheMap, runs downloads, saves and loads
 * through helper services, and republishes their results as AudioCache broadcasts. Receivers and
 * service callbacks run on the main thread (LocalBroadcastManager delivers there); the static
 * cacheMaps is also reached from the helper services' worker threads.
 */
public class AudioCacheService extends Service implements AudioCacheManager
{
	/**
	 * Registry of maps by cache file path, created on the first putCache; being static it is
	 * shared by every instance in the process. ConcurrentHashMap takes no null keys or values,
	 * which is why putCache filters empty paths and turns a null map into a removal.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Path of the cache file the active map belongs to; empty until a file is chosen. It is sent
	 * with each download so result broadcasts can be matched back to this map.
	 */
	private String currentFilename = "";
	/**
	 * A path waiting to be loaded: loadFile clears it when it loads that path, and every save
	 * outcome in the saver receiver loads it and then clears it.
	 */
	private String queuedFilename = "";
	/**
	 * Path of the save in flight, or empty when none. startSaving refuses the same path again, and
	 * saver broadcasts naming any other path are ignored.
	 */
	private String savingFilename;
	/**
	 * Path of the load in flight, or empty; loadFile refuses the same path again, and CANCELLED,
	 * ERROR and FILE_NOT_FOUND broadcasts for other paths are dropped.
	 */
	private String loadingFilename;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Set on every status change and after every merge or load; the map counts as dirty while it
	 * is later than lastSaveTime. Both start at 0, so a fresh service with no change is clean.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/** When the running save started: changes after it are not in the file it writes. */
	private long savingTime;
	/**
	 * URLs with a download in progress. It is set back to null when it empties, and isPending
	 * treats null as an empty set.
	 */
	private Set<String> pendingUrls;
	/**
	 * Downloads counted by startDownload and not yet ended. It is clamped at 0 when decremented,
	 * and the foreground notification is dropped when it reaches 0.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	public static void putCache(String path, AudioCacheMap cache)
	{
		// An empty path is ignored, so the registry never gets a "" key.
		if (path == null || path.length() <= 0)
			return;
		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps == null)
			return;
		// A null map unregisters the path instead of storing null.
		if (cache != null)
			cacheMaps.put(path, cache);
		else
			cacheMaps.remove(path);
	}
	public static AudioCacheMap getCache(String path)
	{
		// Returns null for an empty path, or when nothing has been registered yet.
		if (path == null || path.length() <= 0 || cacheMaps == null)
			return null;
		return cacheMaps.get(path);
	}

	/**
	 * Saves only when a status change came after the last confirmed save. lastSaveTime moves only
	 * on a matching SAVED broadcast, to the time that save started, so a save that fails or is
	 * cancelled, or a change made while it ran, leaves the cache counted as dirty.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			System.currentTimeMillis();
			startSaving(currentFilename, cache);
		}
	}
	/**
	 * Flags a cache file in private preferences under "notfound_" plus the path, for example
	 * "notfound_b.cache" for "b.cache", so mergeAndDelete skips it later. apply() writes in the
	 * background and does not report failure.
	 */
	private static void markNotFound(Context context, String path)
	{
		if (path == null || path.length() <= 0)
			return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putBoolean("notfound_" + path, true);
		editor.apply();
	}
	/**
	 * The saver intent carries only the file name, so the map is registered under that path first.
	 * savingTime is taken just before the start, and a save requested for a different path
	 * replaces savingFilename, after which the earlier save's broadcasts are ignored.
	 */
	private void startSaving(String path, AudioCacheMap cache)
	{
		if (path == null || path.length() <= 0 || cache == null || path.equals(savingFilename))
			return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		putCache(path, cache);
		intent.putExtra("com.allefen.jassmanak.extra.FILENAME", path);
		savingFilename = path;
		savingTime = System.currentTimeMillis();
		// ContextCompat uses startForegroundService from API 26 and plain startService before it.
		ContextCompat.startForegroundService(this, intent);
	}
	/**
	 * With no map registered for the path, an empty map becomes active at once and its file is
	 * loaded in the background; on LOADED this runs again with merge, so the map then registered
	 * under the path takes over. With merge set, the outgoing active map is merged into the
	 * incoming one, keeping items gathered before the switch.
	 */
	private void switchCache(String path, boolean merge)
	{
		AudioCacheMap newCache = getCache(path);
		if (newCache == null)
		{
			cache = new AudioCacheMap(mapListener);
			cache.statusListener = statusCallback;
			putCache(path, cache);
			loadFile(path);
		}
		else
		{
			// A map taken from the registry gets this service's listeners, so its changes are
			// broadcast and counted as unsaved.
			newCache.deleteListener = mapListener;
			newCache.statusListener = statusCallback;
			if (merge && cache != null && newCache != cache)
				newCache.merge(cache);
			cache = newCache;
		}
		currentFilename = path;
	}
	/**
	 * Turns the map's delete results into DELETED broadcasts, or into an ERROR broadcast carrying
	 * a formatted message naming the file.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleteResult(String uri, String pathDeleted, boolean success)
		{
			if (success)
				broadcastDeleted(uri, pathDeleted);
			else
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, pathDeleted));
		}
	};
	/**
	 * Package-visible active map. It gets its status listener in onCreate and is set to null in
	 * onDestroy, which is why the public accessors check it for null.
	 */
	AudioCacheMap cache = new AudioCacheMap(mapListener);
	/**
	 * Every status change marks the map dirty, broadcasts STATUS_CHANGE with the enum constant's
	 * name and the URL, and is passed on to statusListener when one is set.
	 */
	private StatusListener statusCallback = new StatusListener()
	{
		@Override
		public final void onStatusChanged(String uri, CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.allefen.jassmanak.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.allefen.jassmanak.extra.STATUS", status.name());
			intent.putExtra("com.allefen.jassmanak.extra.FILE", uri);
			localBroadcastManager.sendBroadcast(intent);
			if (statusListener != null)
				statusListener.onStatusChanged(uri, status);
		}
	};
	private boolean hasUnsavedChanges()
	{
		return (lastChangeTime > lastSaveTime);
	}
	/**
	 * Built once and reused so that download starts and progress updates change the same
	 * notification. setOnlyAlertOnce keeps the updates from alerting again, and "audio_cache" is
	 * the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder wrapping this service.
		return new LocalBinder<>(this);
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		// NetworkUtils gets the application context before anything here calls into it.
		NetworkUtils.context = getApplicationContext();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. This one is low importance, hidden on the
		// lock screen, with no badge, lights or vibration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel chan = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			chan.setShowBadge(false);
			chan.enableLights(false);
			chan.enableVibration(false);
			notificationManager.createNotificationChannel(chan);
		}
		// The NULL_CACHEMAP sentinel is replaced by a real map, so the listener below is never
		// attached to the shared sentinel.
		if (cache == null || cache == AudioCacheMap.NULL_CACHEMAP)
			cache = new AudioCacheMap(mapListener);
		cache.statusListener = statusCallback;
		// Each receiver is registered once, guarded by its null field; onDestroy unregisters it
		// and nulls the field, so a recreated service registers again. An intent carrying
		// CATEGORY_DEFAULT matches only a filter that lists that category too.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.allefen.jassmanak.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.allefen.jassmanak.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.allefen.jassmanak.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.allefen.jassmanak.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.allefen.jassmanak.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.allefen.jassmanak.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.allefen.jassmanak.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.allefen.jassmanak.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// No save is in flight when the receiver starts listening.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.allefen.jassmanak.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.allefen.jassmanak.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.allefen.jassmanak.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.allefen.jassmanak.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.allefen.jassmanak.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.allefen.jassmanak.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.allefen.jassmanak.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	@Override
	public void onDestroy()
	{
		// Receivers go first, so results of downloads, saves or loads that finish after this point
		// are no longer handled here.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Still saves the active map when it is dirty. savingFilename was reset just above, so a
		// save of the current file cannot be blocked here.
		saveIfChanged();
		if (cache != null)
		{
			// The map may stay in cacheMaps after this service is gone; detaching the listeners
			// keeps it from calling back into a destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
        super.onDestroy();
	}
	@Override
	public void onLowMemory()
	{
        super.onLowMemory();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		// START and SET_ITEM take no action here. START still makes this a started service, which
		// outlives unbinding.
		if (action.equals("com.allefen.jassmanak.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.allefen.jassmanak.AudioCache.action.SAVE_CACHE"))
		{
			String path = intent.getStringExtra("com.allefen.jassmanak.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current file. If both are empty,
			// startSaving ignores the request.
			if ((path == null || path.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				path = currentFilename;
			// ONLY_IF_CHANGED defaults to false, so by default the save always runs.
			if (!intent.getBooleanExtra("com.allefen.jassmanak.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
				saveFile(path);
		}
		else if (action.equals("com.allefen.jassmanak.AudioCache.action.LOAD_CACHE"))
		{
			String path = intent.getStringExtra("com.allefen.jassmanak.extra.FILENAME");
			if ((path == null || path.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				path = currentFilename;
			loadFile(path);
		}
		else if (action.equals("com.allefen.jassmanak.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.allefen.jassmanak.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("com.allefen.jassmanak.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.allefen.jassmanak.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.allefen.jassmanak.extra.AUTOPLAY", false);
			// This PendingIntent travels with the download and is sent after it finishes when
			// AUTOPLAY is set.
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.allefen.jassmanak.extra.AUTOPLAY_INTENT");
			startDownload(uri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.allefen.jassmanak.AudioCache.action.DELETE"))
		{
			String uri = intent.getStringExtra("com.allefen.jassmanak.extra.FROM_URI");
			deleteCachedFile(uri);
		}
		// With START_NOT_STICKY the system does not restart the service after killing it.
		return START_NOT_STICKY;
	}
	public final void setItemProgress(String uri, int progress)
	{
		if (cache != null)
			cache.setProgress(uri, progress);
	}
	public final void setItemStatus(String uri, CacheState status)
	{
		if (cache != null)
			cache.setStatus(uri, status);
	}
	public final void setDownloaded(String uri, boolean downloaded)
	{
		if (cache != null)
			cache.setDownloaded(uri, downloaded);
	}
	/**
	 * path must be non-null, and an empty path is ignored. When no file was current, the switch
	 * merges, so items in the unnamed map move into the file's map. When switching from another
	 * file, the old map is registered and saved, then the switch runs without merging. With no
	 * active map, as after onDestroy, the switch just takes the path.
	 */
	public final void setCurrentFile(String path)
	{
		if (path.length() <= 0)
			return;
		if (cache != null)
		{
			if (path.equals(currentFilename))
				return;
			if (currentFilename == null || currentFilename.length() <= 0)
				switchCache(path, true);
			else
			{
				putCache(currentFilename, cache);
				saveFile(currentFilename);
				switchCache(path, false);
			}
		}
		else
			switchCache(path, false);
	}
	/**
	 * Asks the loader to read another cache file in merge-and-delete mode. On LOADED the active
	 * map is merged into it, it becomes the active map under the current name, and its file is
	 * deleted. Paths flagged as not found are skipped, and so is the current file.
	 */
	public final void mergeAndDelete(String path)
	{
		if (path.length() <= 0)
			return;
		// Files marked as not found are skipped
		boolean notFound = false;
		SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs != null)
			notFound = prefs.getBoolean("notfound_" + path, false);
		if (notFound || path.equals(currentFilename))
			return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.allefen.jassmanak.extra.FILENAME", path);
		intent.putExtra("com.allefen.jassmanak.extra.MERGE_AND_DELETE", true);
		startService(intent);
	}
	private void saveFile(String path)
	{
		startSaving(path, cache);
	}
	/**
	 * Loads through the loader as a background service, not a foreground one. A second request for
	 * a path already loading is dropped until a load outcome clears loadingFilename.
	 */
	final void loadFile(String path)
	{
		if (path == null || path.length() <= 0 || path.equals(loadingFilename))
			return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.allefen.jassmanak.extra.FILENAME", path);
		loadingFilename = path;
		startService(intent);
		if (path.equals(queuedFilename))
			queuedFilename = "";
	}
	public final boolean download(String urlString)
	{
		return startDownload(urlString, false, false, null);
	}
	/**
	 * Returns true without a second download when the URL is already pending. It returns false
	 * with no active map, an empty URL, or the cache disabled in NetworkUtils.
	 */
	public final boolean startDownload(String urlString, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (urlString != null && isPending(urlString))
			return true;
		if (cache == null || urlString == null || urlString.length() <= 0)
			return false;
		// A cached entry whose file still exists is reported as READY through ALREADY_IN_CACHE and
		// not downloaded again. If its file is gone, or overwrite is set, the download goes ahead.
		if (!overwrite && cache.isCached(urlString))
		{
			String existingPath = cache.getFilePath(urlString);
			if (new File(existingPath).exists())
			{
				cache.setStatus(urlString, CacheState.READY);
				Intent intent = new Intent();
				intent.setAction("com.allefen.jassmanak.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.allefen.jassmanak.extra.FROM_URI", urlString);
				intent.putExtra("com.allefen.jassmanak.extra.TO_PATH", existingPath);
				localBroadcastManager.sendBroadcast(intent);
				return true;
			}
		}
		if (!NetworkUtils.isCacheEnabled())
			return false;
		// The counter goes up and startForeground runs for every download. All downloads share one
		// notification id, so one notification covers them all.
		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
		cache.setStatus(urlString, CacheState.QUEUED);
		// The map's directory is created before the local path is assigned. TO_PATH is then read
		// back through getFilePath, so it is whatever the map recorded.
		new File(cache.getDirectory()).mkdirs();
		String localPathWithFilename = cache.getLocalPath(urlString);
		cache.setPath(urlString, localPathWithFilename);
		Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
		intent.putExtra("com.allefen.jassmanak.extra.FROM_URI", urlString);
		intent.putExtra("com.allefen.jassmanak.extra.TO_PATH", cache.getFilePath(urlString));
		intent.putExtra("com.allefen.jassmanak.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.allefen.jassmanak.extra.AUTOPLAY", autoplay);
		// The cache file name lets FileDownloaderReceiver tell whether a result belongs to the
		// active map or to another cache file.
		intent.putExtra("com.allefen.jassmanak.extra.AUDIO_CACHE_FILENAME", currentFilename);
		intent.putExtra("com.allefen.jassmanak.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
			intent.putExtra("com.allefen.jassmanak.extra.AUTOPLAY_INTENT", autoplayIntent);
		intent.putExtra("com.allefen.jassmanak.extra.OVERWRITE", overwrite);
		// text/html is listed as a type the downloader should not accept.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.allefen.jassmanak.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(intent);
		// The URL is marked pending after the downloader is started; DOWNLOADING broadcasts also
		// add it, and adding it twice is harmless in a set.
		addPending(urlString);
		return true;
	}
	final void broadcastDownloaded(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.allefen.jassmanak.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.allefen.jassmanak.extra.FROM_URI", uri);
		intent.putExtra("com.allefen.jassmanak.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * A generic error with an empty FILE extra and no message.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.allefen.jassmanak.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.allefen.jassmanak.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastErrorMessage(String file, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.allefen.jassmanak.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.allefen.jassmanak.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.allefen.jassmanak.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.allefen.jassmanak.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.allefen.jassmanak.extra.FROM_URI", uri);
		intent.putExtra("com.allefen.jassmanak.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.allefen.jassmanak.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.allefen.jassmanak.extra.FILENAME", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.allefen.jassmanak.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.allefen.jassmanak.extra.FILENAME", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	LocalBroadcastManager localBroadcastManager;
	private StatusListener statusListener;
	/**
	 * Falls back to CacheItem.empty() when there is no active map.
	 */
	public final CacheItem getItem(String urlString)
	{
		if (cache != null)
			return cache.getItem(urlString);
		return CacheItem.empty();
	}
	public final boolean isDownloaded(String urlString)
	{
		if (cache != null)
			return cache.isDownloaded(urlString);
		return false;
	}
	public final boolean isCached(String urlString)
	{
		if (cache != null)
			return cache.isCached(urlString);
		return false;
	}
	public final String getFilePath(String urlString)
	{
		if (cache != null)
			return cache.getFilePath(urlString);
		return "";
	}
	final boolean isPending(String urlString)
	{
		return (pendingUrls != null && urlString != null && pendingUrls.contains(urlString));
	}
	private void addPending(String urlString)
	{
		if (pendingUrls == null)
			pendingUrls = new ArraySet<>();
		pendingUrls.add(urlString);
	}
	/**
	 * Only QUEUED or DOWNLOADING items are cancelled, by sending the downloader a CANCEL action.
	 * Pending state and the counter change later, when the CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String uri)
	{
		if (cache == null || uri == null || uri.length() <= 0)
			return;
		CacheState status = cache.getStatus(uri);
		if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING)
		{
			Intent intent = new Intent("com.allefen.jassmanak.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.allefen.jassmanak.extra.FROM_URI", uri);
			intent.putExtra("com.allefen.jassmanak.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.allefen.jassmanak.extra.AUDIO_CACHE_FILENAME", currentFilename);
			startService(intent);
		}
	}
	/**
	 * Returns false when nothing can be deleted: no map, empty URL, cache disabled, or URL not
	 * cached. If the recorded file is missing on disk, the item is only reset to not downloaded
	 * and READY and true is returned without a DELETED broadcast; an empty recorded path returns
	 * true with no change.
	 */
	public final boolean deleteCachedFile(final String urlString)
	{
		if (cache == null || urlString == null || urlString.length() <= 0
			|| !NetworkUtils.isCacheEnabled()
			|| !cache.isCached(urlString))
			return false;
		final String path = cache.getFilePath(urlString);
		if (path == null || path.length() <= 0 || !new File(path).exists())
		{
			if (path != null && path.length() > 0)
			{
				cache.setDownloaded(urlString, false);
				cache.setStatus(urlString, CacheState.READY);
			}
			return true;
		}
		// The item is reset and DELETED is broadcast only after the delete task reports success.
		FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.OnDeleteListener()
		{
			@Override
			public final void onDeleteResult(boolean success)
			{
				if (success)
				{
					cache.setDownloaded(urlString, false);
					cache.setStatus(urlString, CacheState.READY);
					broadcastDeleted(urlString, path);
				}
				else
					broadcastErrorMessage(urlString, getString(R.string.unable_to_delete_file, path));
			}
		});
		deleteTask.execute(path);
		return true;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes Android call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Handles the outcome of the save named in savingFilename; broadcasts for any other path are
	 * ignored. Each outcome clears savingFilename and loads a queued file, but only SAVED moves
	 * lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.allefen.jassmanak.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String path = intent.getStringExtra("com.allefen.jassmanak.extra.FILENAME");
				if (path == null || !path.equals(savingFilename))
					return;
				// The start time is used, not now. For example, a save started at 1000, a change
				// at 1200 and SAVED at 1500 leave lastSaveTime 1000 below lastChangeTime 1200, so
				// the map stays dirty.
				lastSaveTime = savingTime;
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.allefen.jassmanak.AudioCache.broadcast.SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.allefen.jassmanak.extra.FILENAME", path);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				savingFilename = "";
				if (queuedFilename != null && queuedFilename.length() > 0)
				{
					loadFile(queuedFilename);
					queuedFilename = "";
				}
			}
			else if ("com.allefen.jassmanak.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String path = intent.getStringExtra("com.allefen.jassmanak.extra.FILENAME");
				if (path == null || !path.equals(savingFilename))
					return;
				broadcastCancelled(path);
				savingFilename = "";
				if (queuedFilename != null && queuedFilename.length() > 0)
				{
					loadFile(queuedFilename);
					queuedFilename = "";
				}
			}
			else if ("com.allefen.jassmanak.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String path = intent.getStringExtra("com.allefen.jassmanak.extra.FILENAME");
				if (path == null || !path.equals(savingFilename))
					return;
				broadcastError();
				savingFilename = "";
				if (queuedFilename != null && queuedFilename.length() > 0)
				{
					loadFile(queuedFilename);
					queuedFilename = "";
				}
			}
		}
	}
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.allefen.jassmanak.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String path = intent.getStringExtra("com.allefen.jassmanak.extra.FILENAME");
				if (path == null || path.length() <= 0)
					return;
				// Merge-and-delete: the loaded map of another file absorbs the active map and
				// becomes active, then the other file is deleted and flagged.
				if (intent.getBooleanExtra("com.allefen.jassmanak.extra.MERGE_AND_DELETE", false))
				{
					boolean success = false;
					if (path != null && path.length() > 0 && !path.equals(currentFilename))
					{
						AudioCacheMap newCache = getCache(path);
						if (newCache != null)
						{
							if (newCache != null)
							{
								newCache.deleteListener = mapListener;
								newCache.statusListener = statusCallback;
								if (newCache != cache && cache != null)
									newCache.merge(cache);
								cache = newCache;
								// The merged map is registered under the current file name, not
								// under the loaded path, so later saves write it to the current
								// file.
								putCache(currentFilename, cache);
							}
							// The file is resolved in the app's private files directory. The
							// delete result is ignored, and the path is flagged and unregistered
							// whether or not a file existed.
							String pathDeleted = getFileStreamPath(path).getAbsolutePath();
							if (new File(pathDeleted).exists())
							{
								FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.OnDeleteListener() {
									@Override
									public final void onDeleteResult(boolean success)
									{

									}
								});
								deleteTask.execute(pathDeleted);
							}
							markNotFound(AudioCacheService.this, path);
							if (path != null && path.length() > 0)
							{
								if (cacheMaps != null)
									cacheMaps.remove(path);
							}
							success = true;
						}
					}
					if (success)
					{
						// The merged content counts as unsaved, so the next saveIfChanged writes
						// it.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(path);
					}
					return;
				}
				// A normal load is applied only while its path is still the current file;
				// switchCache with merge then keeps changes made in the placeholder map during the
				// load.
				if (path.equals(currentFilename))
				{
					switchCache(path, true);
					if (path.equals(queuedFilename))
						queuedFilename = "";
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(path);
					loadingFilename = "";
				}
			}
			else if ("com.allefen.jassmanak.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String path = intent.getStringExtra("com.allefen.jassmanak.extra.FILENAME");
				if (path == null || !path.equals(loadingFilename))
					return;
				broadcastCancelled(path);
				loadingFilename = "";
			}
			else if ("com.allefen.jassmanak.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String path = intent.getStringExtra("com.allefen.jassmanak.extra.FILENAME");
				// During merge-and-delete a missing file is flagged so mergeAndDelete will not ask
				// for it again, and no error is broadcast.
				if (intent.getBooleanExtra("com.allefen.jassmanak.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, path);
					return;
				}
				if (path == null || !path.equals(loadingFilename))
					return;
				broadcastError();
				loadingFilename = "";
			}
			else if ("com.allefen.jassmanak.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String path = intent.getStringExtra("com.allefen.jassmanak.extra.FILENAME");
				// A failure during merge-and-delete is dropped without a broadcast and without
				// clearing loadingFilename.
				if (intent.getBooleanExtra("com.allefen.jassmanak.extra.MERGE_AND_DELETE", false))
					return;
				if (path == null || !path.equals(loadingFilename))
					return;
				broadcastError();
				loadingFilename = "";
			}
		}
	}
	/**
	 * Handles results from AudioCacheUpdater, which records downloads in cache files other than
	 * the current one; the URL comes back as KEY. SAVED sends autoplay when asked and always
	 * broadcasts DOWNLOADED; the pending set and counter change only for URLs still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.allefen.jassmanak.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String uri = intent.getStringExtra("com.allefen.jassmanak.extra.KEY");
				if (uri == null || uri.length() <= 0)
					return;
				String path = intent.getStringExtra("com.allefen.jassmanak.extra.PATH");
				if (intent.getBooleanExtra("com.allefen.jassmanak.extra.AUTOPLAY", false))
				{
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.allefen.jassmanak.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null)
					{
						try
						{
							autoplayIntent.send();
						}
						catch (PendingIntent.CanceledException ce)
						{
						}
					}
				}
				if (isPending(uri))
				{
					if (pendingUrls != null)
					{
						pendingUrls.remove(uri);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					broadcastDownloaded(uri, path);
					--activeDownloads;
					// The last counted download is over: save if dirty, then drop the foreground
					// notification.
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				else
					broadcastDownloaded(uri, path);
			}
			else if ("com.allefen.jassmanak.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.allefen.jassmanak.extra.KEY");
				// CANCELLED and ERROR are handled only for pending URLs and only update the
				// pending set and the counter; no AudioCache broadcast is sent for them.
				if (uri == null || uri.length() <= 0 || !isPending(uri))
					return;
				if (pendingUrls != null)
				{
					pendingUrls.remove(uri);
					if (pendingUrls.isEmpty())
						pendingUrls = null;
				}
				--activeDownloads;
				if (activeDownloads <= 0)
				{
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
			else if ("com.allefen.jassmanak.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.allefen.jassmanak.extra.KEY");
				if (uri == null || uri.length() <= 0 || !isPending(uri))
					return;
				if (pendingUrls != null)
				{
					pendingUrls.remove(uri);
					if (pendingUrls.isEmpty())
						pendingUrls = null;
				}
				--activeDownloads;
				if (activeDownloads <= 0)
				{
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
	}
	/**
	 * Downloader events are matched to the active map through AUDIO_CACHE_FILENAME. An event for
	 * another cache file is still applied to the active map when that map already marks the URL as
	 * downloaded, and is otherwise dropped. DOWNLOADED for another file is also forwarded to
	 * AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String targetFilename = intent.getStringExtra("com.allefen.jassmanak.extra.AUDIO_CACHE_FILENAME");
			boolean forCurrentFilename = targetFilename != null && targetFilename.equals(currentFilename);
			if ("com.allefen.jassmanak.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.allefen.jassmanak.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
					return;
				// DOWNLOADING also marks the URL pending, so a download started elsewhere is
				// tracked here too.
				if (!forCurrentFilename && !cache.isDownloaded(uri))
					return;
				String path = intent.getStringExtra("com.allefen.jassmanak.extra.TO_PATH");
				cache.setStatus(uri, CacheState.DOWNLOADING);
				addPending(uri);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.allefen.jassmanak.AudioCache.broadcast.DOWNLOADING");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.allefen.jassmanak.extra.FROM_URI", uri);
				broadcastIntent.putExtra("com.allefen.jassmanak.extra.TO_PATH", path);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			}
			if ("com.allefen.jassmanak.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.allefen.jassmanak.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
					return;
				// When both conditions below hold, both branches run: the active map is updated
				// and the other cache file is updated through the updater.
				if (forCurrentFilename || cache.isDownloaded(uri))
				{
					String path = intent.getStringExtra("com.allefen.jassmanak.extra.TO_PATH");
					cache.setDownloaded(uri, true);
					cache.setStatus(uri, CacheState.DOWNLOADED);
					if (intent.getBooleanExtra("com.allefen.jassmanak.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.allefen.jassmanak.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ce)
							{
							}
						}
					}
					// A download for the current file counts as started here even if its URL has
					// left the pending set, so the counter goes down for it; for other files it
					// goes down only if the URL was pending.
					boolean wasPending = forCurrentFilename || isPending(uri);
					if (pendingUrls != null)
					{
						pendingUrls.remove(uri);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					broadcastDownloaded(uri, path);
					if (wasPending)
					{
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				if (!forCurrentFilename)
				{
					// The download belongs to another cache file; let the updater record it there
					String localPathWithFilename = intent.getStringExtra("com.allefen.jassmanak.extra.TO_PATH");
					if (targetFilename != null && !targetFilename.isEmpty() && uri != null && !uri.isEmpty()
						&& localPathWithFilename != null && !localPathWithFilename.isEmpty())
					{
						// All of the downloader's extras are copied first, then the cache file
						// name, key and path are set on top of them.
						Intent updateIntent = new Intent("com.allefen.jassmanak.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
							updateIntent.putExtras(intent.getExtras());
						updateIntent.putExtra("com.allefen.jassmanak.extra.AUDIO_CACHE_FILENAME", targetFilename);
						updateIntent.putExtra("com.allefen.jassmanak.extra.KEY", uri);
						updateIntent.putExtra("com.allefen.jassmanak.extra.PATH", localPathWithFilename);
						ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					}
				}
			}
			else if ("com.allefen.jassmanak.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.allefen.jassmanak.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
					return;
				if (!forCurrentFilename && !cache.isDownloaded(uri))
					return;
				// Sizes arrive as longs and are cast to int for setProgress.
				long progress = intent.getLongExtra("com.allefen.jassmanak.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.allefen.jassmanak.extra.TOTAL_BYTES", 0);
				String path = intent.getStringExtra("com.allefen.jassmanak.extra.TO_PATH");
				String filename = "";
				// Shows only the last path segment, split at '/' or else '\\'. For example
				// "/x/y/song.mp3" gives "song.mp3", and a path with no separator is shown whole.
				if (path != null)
				{
					filename = path;
					int pos = path.lastIndexOf('/');
					if (pos < 0)
						pos = path.lastIndexOf('\\');
					if (pos >= 0)
						filename = path.substring(pos + 1);
				}
				Notification notification = getNotificationBuilder()
					.setContentText(filename)
					.setProgress((int) total, (int) progress, false)
					.build();
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			else if ("com.allefen.jassmanak.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.allefen.jassmanak.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
					return;
				if (!forCurrentFilename && !cache.isDownloaded(uri))
					return;
				// The status becomes CANCELLED even for a download not counted here. The pending
				// set and the counter change only for the current file's downloads or for pending
				// URLs.
				cache.setStatus(uri, CacheState.CANCELLED);
				if (!forCurrentFilename && !isPending(uri))
					return;
				if (pendingUrls != null)
				{
					pendingUrls.remove(uri);
					if (pendingUrls.isEmpty())
						pendingUrls = null;
				}
				--activeDownloads;
				if (activeDownloads <= 0)
				{
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
			else if ("com.allefen.jassmanak.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.allefen.jassmanak.extra.FROM_URI");
				if (uri == null || uri.length() <= 0)
					return;
				if (!forCurrentFilename && !cache.isDownloaded(uri))
					return;
				// A downloader message is sent as ERROR without a FILE extra; with no message the
				// generic error with an empty FILE is sent. Pending state and the counter then
				// follow the same rule as for CANCELLED.
				cache.setStatus(uri, CacheState.ERROR);
				String errorMessage = intent.getStringExtra("com.allefen.jassmanak.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.allefen.jassmanak.AudioCache.broadcast.ERROR");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.allefen.jassmanak.extra.ERROR_MESSAGE", errorMessage);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				else
					broadcastError();
				if (!forCurrentFilename && !isPending(uri))
					return;
				if (pendingUrls != null)
				{
					pendingUrls.remove(uri);
					if (pendingUrls.isEmpty())
						pendingUrls = null;
				}
				--activeDownloads;
				if (activeDownloads <= 0)
				{
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
	}
}
