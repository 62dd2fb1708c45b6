package com.fenvevio.sholawatnissasabyan;

/** Told when the cache state of a uri changes. */
public interface StatusListener
{
	void onStatusChanged(String key, CacheItem.CacheState state);
}
