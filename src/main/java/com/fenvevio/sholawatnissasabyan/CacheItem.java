package com.fenvevio.sholawatnissasabyan;

/** What the audio cache knows of one uri: its file in the cache folder and its state. */
public class CacheItem
{
	public enum CacheState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	/** File name inside the cache folder; empty until a download is queued. */
	public String filename = "";
	/** Duration and resume position in ms. */
	public int duration;
	public int playbackPosition;
	public CacheState state = CacheState.NONE;
	/** True while the downloaded file belongs to this item. */
	public boolean downloaded;

	/** A new item that no map holds: no file, state NONE. */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
