/*
 * Loads a saved cache map from a file on the IntentService's worker thread, one request at a time,
 * and reports the outcome by local broadcast.
 */
package com.allefen.jassmanak;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Reads the cache file FILENAME (app-private), registers the map with AudioCacheService.putCache
 * and broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. FILENAME and MERGE_AND_DELETE are
 * echoed.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		String filename = request.getStringExtra("com.allefen.jassmanak.extra.FILENAME");
		String result = "LOADED";
		// A missing file is reported without any attempt to parse it, so receivers can tell a
		// missing file from a broken one.
		if (!getFileStreamPath(filename).exists())
			result = "FILE_NOT_FOUND";
		else
		{
			try
			{
				AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
			}
			catch (IOException | JSONException e)
			{
				// On a read or parse failure putCache is never reached, so nothing new is
				// registered for this filename.
				result = "ERROR";
			}
		}
		// The action is the prefix plus the result, e.g. a failed parse sends
		// "...AudioCacheLoader.broadcast.ERROR".
		Intent intent = new Intent("com.allefen.jassmanak.AudioCacheLoader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.allefen.jassmanak.extra.FILENAME", filename);
		// Defaults to false when the request does not carry the flag.
		intent.putExtra("com.allefen.jassmanak.extra.MERGE_AND_DELETE", request.getBooleanExtra("com.allefen.jassmanak.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
