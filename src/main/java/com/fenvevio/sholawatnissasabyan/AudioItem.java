package com.fenvevio.sholawatnissasabyan;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. An asset's uri is a file name under the playlist's folder; every other
 * type's uri is a URL.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The track types of the AudioNNN_track_types arrays, there written in lower case.
	 */
	public enum TrackType
	{
		/** An audio file shipped under the playlist's asset folder */
		ASSET,
		/** A remote audio file; it may be downloaded into the cache */
		URL,
		/** A live stream with a Shoutcast style status page */
		STREAM,
		/** A podcast RSS feed; expanding the playlist turns it into its episodes */
		PODCAST;

		public boolean isLive()
		{
			return this == STREAM;
		}

		/** The type a resource array names, e.g. "stream" */
		static TrackType fromName(String name)
		{
			return valueOf(name.trim().toUpperCase(Locale.ROOT));
		}
	}

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public TrackType trackType;

	AudioItem(String uri, String title, String description, TrackType trackType)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** A stand-in item that matches no track */
	public static AudioItem empty()
	{
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	public boolean isDownloadable()
	{
		return trackType == TrackType.URL;
	}

	public boolean isAsset()
	{
		return trackType == TrackType.ASSET;
	}

	public boolean isUrl()
	{
		return trackType != TrackType.ASSET;
	}

	/** Same uri and type */
	public boolean isSameTrack(AudioItem other)
	{
		return other != null && trackType == other.trackType && (uri == null ? other.uri == null : uri.equals(other.uri));
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return a == b || (a != null && a.isSameTrack(b));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
