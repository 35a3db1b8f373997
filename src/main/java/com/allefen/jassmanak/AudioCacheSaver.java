package com.allefen.jassmanak;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that app-private file
 * and broadcasts SAVED, or ERROR. Started as a foreground service, so it shows a notification on
 * the audio_cache channel while it runs.
 */
public class AudioCacheSaver extends IntentService
{
	/** Not R.id.audio_download_notification, which AudioCacheService's own notification has. */
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The notification goes up in onStartCommand, before IntentService queues the request, so
		// it shows for the whole save. It goes away when the service stops after its last request.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		String filename = request.getStringExtra("com.allefen.jassmanak.extra.FILENAME");
		String result = "SAVED";
		try
		{
			AudioCacheMap map = AudioCacheService.getCache(filename);
			// With no map registered, nothing is written, so the file is not replaced by an empty
			// map. The request reports ERROR.
			if (map == null)
				throw new IOException("No cache registered as " + filename);
			map.save(this, filename);
		}
		catch (IOException | JSONException e)
		{
			result = "ERROR";
		}
		Intent intent = new Intent("com.allefen.jassmanak.AudioCacheSaver.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Only FILENAME is echoed, so a receiver can match the result to its cache file.
		intent.putExtra("com.allefen.jassmanak.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
