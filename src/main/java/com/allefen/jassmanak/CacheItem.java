package com.allefen.jassmanak;

/**
 * One entry of an AudioCacheMap, keyed there by the track's URL.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	/** Marked downloaded (kept offline): the flag AudioCacheService.setDownloaded writes. */
	public boolean pinned;
	/** Absolute path of the downloaded file, in the map's directory. */
	public String filePath;
	/**
	 * A new entry starts in NONE, with no file, not pinned and at position 0.
	 */
	public CacheState state = CacheState.NONE;
	/** Saved play position; 0 restarts from the beginning. */
	public int progress;

	/** Stands in when there is no cache, or no entry for a URL. */
	static CacheItem empty()
	{
		// A fresh object on every call, so writing to it changes no shared entry.
		return new CacheItem();
	}
}
