package com.fenvevio.sholawatnissasabyan;

/** The audio cache: one CacheItem per uri, kept in a cache folder of its own. Setters add an item for an unknown key. */
public interface CacheStore
{
	/** Absolute folder that holds the downloaded files. */
	String getCacheDirectory();

	/** The item of key, or CacheItem.empty() when there is none. */
	CacheItem getItem(String key);

	boolean contains(String key);

	boolean isDownloaded(String key);

	void setDownloaded(String key, boolean downloaded);

	void setDuration(String key, int duration);

	/** Resume position in ms. */
	void setPlaybackPosition(String key, int position);

	/** NONE for an unknown key. */
	CacheItem.CacheState getState(String key);

	void setState(String key, CacheItem.CacheState state);

	void setState(String key, int duration, CacheItem.CacheState state);

	void setFilename(String key, String filename);

	/** Full path of the item's file; empty while it has none. */
	String getPath(String key);

	String getFilename(String key);

	/** A new file name for key that no other file of the cache has. */
	String createFilename(String key);

	void setStatusListener(StatusListener listener);
}
