package com.allefen.jassmanak;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.allefen.jassmanak.CacheItem.CacheState;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under it, else the file's own content) and saves that file, then broadcasts SAVED,
 * or ERROR, with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them). Started
 * as a foreground service, so it shows a notification on the audio_cache channel while it runs.
 */
public class AudioCacheUpdater extends IntentService
{
	/** Not R.id.audio_download_notification, which AudioCacheService's own notification has. */
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The id differs from AudioCacheSaver's, so both services can run in the foreground
		// without replacing each other's notification.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		String filename = request.getStringExtra("com.allefen.jassmanak.extra.AUDIO_CACHE_FILENAME");
		String key = request.getStringExtra("com.allefen.jassmanak.extra.KEY");
		String result = "SAVED";
		try
		{
			// The registered map comes first, so the in-memory state is changed and saved rather
			// than overwritten from the file. With neither a map nor a file, a new map starts the
			// file.
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null)
				map = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename) : new AudioCacheMap(null);
			// The path is set first because setPath may delete the file of an earlier, different
			// path for this key.
			map.setPath(key, request.getStringExtra("com.allefen.jassmanak.extra.PATH"));
			map.setDownloaded(key, true);
			// On a registered map this also reaches that map's status listener.
			map.setStatus(key, CacheState.DOWNLOADED);
			map.save(this, filename);
		}
		catch (IOException | JSONException e)
		{
			result = "ERROR";
		}
		Intent intent = new Intent("com.allefen.jassmanak.AudioCacheUpdater.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied, so receivers get KEY, PATH and the autoplay extras back
		// unchanged.
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
