package com.allefen.jassmanak;

/**
 * Told by AudioCacheMap.setStatus of every status change of an item.
 */
public interface StatusListener
{
	/**
	 * status is the new state of the item stored under uri.
	 */
	void onStatusChanged(String uri, CacheItem.CacheState status);
}
