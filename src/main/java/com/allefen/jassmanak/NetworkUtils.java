package com.allefen.jassmanak;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Gates of the download cache, asked by AudioCacheService and the screens' CacheSyncTask. The
 * callers pass no Context: AudioCacheService gives its application context when it is created,
 * and the callers run only while it exists. The app has no setting for the cache gates, so they
 * keep their default.
 */
public final class NetworkUtils
{
	/** The application context, set by AudioCacheService.onCreate. */
	static Context context;

	private NetworkUtils()
	{
	}

	/**
	 * Whether the device's active network is connected Wi-Fi; false without a context. Off Wi-Fi,
	 * the screens count downloaded files as not present (read by one screen as "keep cache").
	 */
	public static boolean isOnWifi()
	{
		// Before AudioCacheService has started, Wi-Fi is reported as off.
		if (context == null)
			return false;
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// A connected mobile or Ethernet network counts as not Wi-Fi.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Whether items left QUEUED are sent to download again; a failed fetch ends in ERROR. */
	public static boolean isCacheAllowed()
	{
		return true;
	}

	/** Whether downloads may start and cached files may be deleted. */
	public static boolean isCacheEnabled()
	{
		return true;
	}
}
