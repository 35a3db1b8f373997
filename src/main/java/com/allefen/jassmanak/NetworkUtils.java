package com.allefen.jassmanak;

/**
 * Gates of the download cache, asked by AudioCacheService and the screens' CacheSyncTask. The app
 * has no setting for them and its callers pass no Context, so each answers what the callers need
 * on a device for the cache to work.
 */
public final class NetworkUtils
{
	private NetworkUtils()
	{
	}

	/**
	 * Whether downloaded files count as present (read by one screen as "keep cache"). A downloaded
	 * file plays whatever network the device is on, so this answers true: answering false would
	 * drop every download from the cache while off Wi-Fi, just when it is needed.
	 */
	public static boolean isOnWifi()
	{
		return true;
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
