/*
 * Keeps one CacheItem per key. Readers get CacheItem.empty() for an unknown key, while every
 * setter creates the entry, so only writes grow the map. The same six fields travel in two
 * encodings with the same field order: write and read for the file that AudioCacheSaver and
 * AudioCacheLoader handle, and writeToParcel and CREATOR for the intents that carry the map. A
 * single listener hears state changes from setState.
 */
package com.fenvevio.sholawatnissasabyan;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The CacheStore that AudioCacheService keeps, saves and loads. Its files live in the app's cache
 * folder on external storage. Methods are synchronized because the screens' cache tasks change
 * items on a worker thread.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
	/** A shared empty map; AudioCacheService never gives it a listener. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Insertion order is kept, so both encodings emit entries in the order they were added, and
	 * reading rebuilds that order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	private StatusListener listener;

	public AudioCacheMap()
	{
	}

	/**
	 * Not synchronized itself: it is called from synchronized methods or on a map that read or
	 * CREATOR has just built and not yet handed out.
	 */
	private CacheItem itemFor(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	@Override
	public String getCacheDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.fenvevio.sholawatnissasabyan/cache/audio").getAbsolutePath();
	}

	@Override
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// An unknown key adds no entry, so contains still returns false afterwards.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	@Override
	public synchronized boolean isDownloaded(String key)
	{
		return getItem(key).downloaded;
	}

	@Override
	public synchronized void setDownloaded(String key, boolean downloaded)
	{
		itemFor(key).downloaded = downloaded;
	}

	@Override
	public synchronized void setDuration(String key, int duration)
	{
		itemFor(key).duration = duration;
	}

	@Override
	public synchronized void setPlaybackPosition(String key, int position)
	{
		itemFor(key).playbackPosition = position;
	}

	@Override
	public synchronized CacheItem.CacheState getState(String key)
	{
		return getItem(key).state;
	}

	/** The listener hears of a new state only, not of the same state set again. */
	@Override
	public synchronized void setState(String key, CacheItem.CacheState state)
	{
		CacheItem item = itemFor(key);
		if (item.state != state)
		{
			item.state = state;
			// The listener is called while this map's lock is held.
			if (listener != null)
				listener.onStatusChanged(key, state);
		}
	}

	@Override
	public synchronized void setState(String key, int duration, CacheItem.CacheState state)
	{
		// The duration is stored even when the state is unchanged, and the listener is not told
		// about it.
		setDuration(key, duration);
		setState(key, state);
	}

	@Override
	public synchronized void setFilename(String key, String filename)
	{
		itemFor(key).filename = filename;
	}

	@Override
	public synchronized String getPath(String key)
	{
		String filename = getFilename(key);
		// An empty filename gives "" rather than the bare cache directory; "a.mp3" gives the cache
		// directory joined with "a.mp3".
		return filename.length() > 0 ? new File(getCacheDirectory(), filename).getPath() : "";
	}

	@Override
	public synchronized String getFilename(String key)
	{
		return getItem(key).filename;
	}

	/** A random name that keeps the extension of the uri's file, so players know its type. */
	@Override
	public String createFilename(String key)
	{
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		// For a key ending in "/song.mp3" the extension is "mp3", giving a random UUID plus
		// ".mp3". A key with no extension gives the bare UUID.
		return UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "");
	}

	@Override
	public synchronized void setStatusListener(StatusListener listener)
	{
		this.listener = listener;
	}

	/** Writes the items, without the listener, as AudioCacheSaver stores them. */
	synchronized void write(DataOutputStream out) throws IOException
	{
		// The count comes first so that read knows how many entries follow.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.filename);
			out.writeInt(item.duration);
			out.writeInt(item.playbackPosition);
			out.writeUTF(item.state.name());
			out.writeBoolean(item.downloaded);
		}
	}

	/** Reads a map that write stored. */
	static AudioCacheMap read(DataInputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap();
		// A stored count of zero or less yields an empty map.
		for (int i = in.readInt(); i > 0; i--)
		{
			CacheItem item = map.itemFor(in.readUTF());
			item.filename = in.readUTF();
			item.duration = in.readInt();
			item.playbackPosition = in.readInt();
			// An unknown state name throws IllegalArgumentException, which AudioCacheLoader
			// answers with ERROR.
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.downloaded = in.readBoolean();
		}
		return map;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.filename);
			dest.writeInt(item.duration);
			dest.writeInt(item.playbackPosition);
			dest.writeString(item.state.name());
			// Parcel has no boolean write here, so the flag is stored as 1 or 0 and read back as
			// != 0.
			dest.writeInt(item.downloaded ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			AudioCacheMap map = new AudioCacheMap();
			for (int i = in.readInt(); i > 0; i--)
			{
				CacheItem item = map.itemFor(in.readString());
				item.filename = in.readString();
				item.duration = in.readInt();
				item.playbackPosition = in.readInt();
				item.state = CacheItem.CacheState.valueOf(in.readString());
				item.downloaded = in.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
