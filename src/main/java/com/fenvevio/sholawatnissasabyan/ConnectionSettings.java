package com.fenvevio.sholawatnissasabyan;

import android.os.Environment;

/**
 * When the audio cache may be used. Its files live on external storage (AudioCacheMap), so
 * everything rests on that storage being mounted and writable.
 */
public class ConnectionSettings
{
	/** True while external storage is mounted and writable. */
	public static boolean isStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The cache can be used now: downloads and deletions need its storage. */
	public static boolean isReady()
	{
		return isStorageAvailable();
	}

	/** Queued downloads start by themselves whenever the cache is ready. */
	public static boolean isAutoDownloadEnabled()
	{
		return isReady();
	}
}
