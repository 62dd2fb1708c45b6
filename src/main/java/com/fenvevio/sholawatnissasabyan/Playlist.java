package com.fenvevio.sholawatnissasabyan;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * A list of tracks with a current index, a repeat mode and a shuffle order.
 * <p>
 * Playlists are made by a {@link PlaylistExpander} and kept on disk by a {@link PlaylistFile}.
 * The id is the folder path, so two instances of one playlist are {@link #isSameAs the same}.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	public enum LoadMode { AUTOMATIC }

	/** Why the playlist moves on: the user asked for the next track, or the current one ended */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** Source of every shuffle order */
	private static Random random = new Random();

	public String id, title, folder, ownerClassName, author, description, version, category, subtitle,
			rights, date, imageName;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex;

	/** Item indices in shuffled playing order; made when first needed */
	private int[] order;


	Playlist(List<AudioItem> items)
	{
		this.items = items;
		this.currentIndex = items.isEmpty() ? -1 : 0;
	}


	/**
	 * True when the resource arrays name a podcast feed, which only {@link PlaylistExpander#expand}
	 * turns into tracks.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes)
	{
		String[] types = context.getResources().getStringArray(typesRes);
		String[] files = context.getResources().getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++)
			if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST)
				return true;
		return false;
	}

	/** Starts shuffle orders afresh: the shared random source is reseeded. */
	public static void clearTrackState()
	{
		random = new Random();
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/** @return the item, or null out of range */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/** @return the current index, -1 for none */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/** An index out of range leaves no current track */
	public void setCurrentIndex(int index)
	{
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrent(int index)
	{
		return index != -1 && index == currentIndex;
	}

	public String uriAt(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** @return the index of the first item that is the same track, or -1 */
	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameTrack(item))
				return i;
		return -1;
	}

	/** @return the index of the first item with this uri, or -1 */
	public int indexOf(String uri)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri != null && items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	/** True for two instances of one playlist (same id) */
	public boolean isSameAs(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}

	/** True for this very instance */
	public boolean isIdenticalTo(Object other)
	{
		return this == other;
	}

	/** True when both hold the same uris at the same indices */
	public boolean hasSameTracks(Playlist other)
	{
		if (other == null || other.size() != size())
			return false;
		for (int i = 0; i < items.size(); i++)
			if (!AudioItem.areSame(items.get(i), other.items.get(i)))
				return false;
		return true;
	}

	/** Makes a new shuffle order that starts with the current track */
	public void shuffle()
	{
		List<Integer> rest = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
			if (i != currentIndex)
				rest.add(i);
		Collections.shuffle(rest, random);
		if (currentIndex != -1)
			rest.add(0, currentIndex);
		order = new int[rest.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = rest.get(i);
	}

	/** The item index at a position of the playing order */
	private int at(int position)
	{
		if (playlistMode != PlaylistMode.SHUFFLE)
			return position;
		if (order == null)
			shuffle();
		return order[position];
	}

	/** The current track's position in the playing order */
	private int position()
	{
		for (int p = 0; p < items.size(); p++)
			if (at(p) == currentIndex)
				return p;
		return -1;
	}

	/**
	 * Moves to the next track of the playing order. A finished track is played again with
	 * ONE_TRACK; past the last track the list starts over with ALL_TRACKS or on a MANUAL request,
	 * else no track is current.
	 */
	public void advance(AdvanceReason reason)
	{
		if (items.isEmpty())
			currentIndex = -1;
		else if (currentIndex == -1)
			currentIndex = at(0);
		else if (repeatMode != RepeatMode.ONE_TRACK || reason == AdvanceReason.MANUAL)
		{
			int next = position() + 1;
			if (next < items.size())
				currentIndex = at(next);
			else if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL)
				currentIndex = at(0);
			else
				currentIndex = -1;
		}
	}

	/** Moves to the previous track of the playing order; before the first, to the last with ALL_TRACKS */
	public void previous()
	{
		if (items.isEmpty())
			currentIndex = -1;
		else if (currentIndex == -1)
			currentIndex = at(0);
		else
		{
			int position = position() - 1;
			if (position >= 0)
				currentIndex = at(position);
			else if (repeatMode == RepeatMode.ALL_TRACKS)
				currentIndex = at(items.size() - 1);
		}
	}


	/**
	 * Builds a playlist: from a screen's four resource arrays ({@link #withTracks}), or on a
	 * worker thread from arrays whose podcast feeds are fetched ({@link #expand}).
	 */
	public static class PlaylistExpander
	{
		private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** The asset folder of the tracks, and the playlist's id */
		public String folderPath;
		public String ownerClassName, title, author, description, version, category, subtitle, rights, date, imageName;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile State state = State.PENDING;


		/** A new playlist; set folderPath before building */
		public PlaylistExpander(Context context)
		{
		}

		/** A new version of the playlist with this id, which is its folder path */
		public PlaylistExpander(String id, String title)
		{
			this.folderPath = id;
			this.title = title;
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		public void cancel()
		{
			state = State.CANCELLED;
		}

		/** Adds the tracks the four arrays name, as they are (feeds are not fetched) */
		public PlaylistExpander withTracks(Context context, int files, int titles, int descriptions, int types)
		{
			Resources resources = context.getResources();
			String[] f = resources.getStringArray(files);
			String[] t = resources.getStringArray(titles);
			String[] d = resources.getStringArray(descriptions);
			String[] y = resources.getStringArray(types);
			for (int i = 0; i < f.length; i++)
				tracks.add(new AudioItem(f[i], t[i], d[i], AudioItem.TrackType.fromName(y[i])));
			return this;
		}

		/**
		 * Adds the tracks the arrays name, a podcast feed as one track per item enclosure (fetched
		 * over HTTP; the channel fills the metadata fields left empty). Blocks; cancel() stops it.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			if (state == State.CANCELLED)
				return this;
			state = State.RUNNING;
			try
			{
				for (int i = 0; i < files.length && state != State.CANCELLED; i++)
				{
					AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
					if (type == AudioItem.TrackType.PODCAST)
						addFeed(files[i]);
					else
						tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
				if (state == State.RUNNING)
					state = State.DONE;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if (state == State.RUNNING)
					state = State.FAILED;
			}
			return this;
		}

		private void addFeed(String url) throws IOException
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			Element channel;
			try (InputStream in = connection.getInputStream())
			{
				channel = child(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement(), "channel");
			}
			catch (ParserConfigurationException | SAXException e)
			{
				throw new IOException(e);
			}
			finally
			{
				connection.disconnect();
			}
			if (channel == null)
				throw new IOException("No RSS channel in " + url);

			title = fill(title, text(channel, "title"));
			author = fill(author, text(channel, "itunes:author"));
			description = fill(description, text(channel, "description"));
			subtitle = fill(subtitle, text(channel, "itunes:subtitle"));
			rights = fill(rights, text(channel, "copyright"));
			date = fill(date, text(channel, "pubDate"));
			category = fill(category, text(channel, "category"));
			Element image = child(channel, "image");
			imageName = fill(imageName, image != null ? text(image, "url") : null);

			for (Node n = channel.getFirstChild(); n != null && state != State.CANCELLED; n = n.getNextSibling())
			{
				Element enclosure = "item".equals(n.getNodeName()) ? child((Element) n, "enclosure") : null;
				if (enclosure == null)
					continue;
				AudioItem item = new AudioItem(enclosure.getAttribute("url"), text((Element) n, "title"),
						text((Element) n, "description"), AudioItem.TrackType.URL);
				item.album = text(channel, "title");
				item.artist = fill(text((Element) n, "itunes:author"), author);
				tracks.add(item);
			}
		}

		private static String fill(String value, String fallback)
		{
			return value == null || value.length() == 0 ? fallback : value;
		}

		/** The first child element with this name, or null */
		private static Element child(Element parent, String name)
		{
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
				if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName()))
					return (Element) n;
			return null;
		}

		private static String text(Element parent, String name)
		{
			Element e = child(parent, name);
			return e != null ? e.getTextContent().trim() : null;
		}

		/** @return the playlist, or null when expanding failed or was cancelled */
		public Playlist build()
		{
			if (state == State.FAILED || state == State.CANCELLED)
				return null;
			Playlist playlist = new Playlist(new ArrayList<>(tracks));
			playlist.id = folderPath;
			playlist.folder = folderPath;
			playlist.ownerClassName = ownerClassName;
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.version = version;
			playlist.category = category;
			playlist.subtitle = subtitle;
			playlist.rights = rights;
			playlist.date = date;
			playlist.imageName = imageName;
			playlist.loadMode = loadMode;
			playlist.playlistMode = playlistMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}


	/**
	 * Saves a playlist (fields, tracks, current index and the time of saving) as JSON in the app's
	 * private files, and loads it back. Setting state to CANCELLED stops a load or save.
	 */
	public static class PlaylistFile
	{
		public enum LoaderState { READY, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.READY;

		/** When the file was saved, in ms since the epoch */
		public long timestamp;

		private Playlist playlist;


		public PlaylistFile()
		{
		}

		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isLoading()
		{
			return state == LoaderState.LOADING;
		}

		public boolean isSaving()
		{
			return state == LoaderState.SAVING;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		/** Sets the state unless the work was cancelled meanwhile */
		private void setState(LoaderState newState)
		{
			if (state != LoaderState.CANCELLED)
				state = newState;
		}

		/** @throws java.io.FileNotFoundException when there is no such file */
		public void load(Context context, String filename) throws IOException
		{
			setState(LoaderState.LOADING);
			if (isCancelled())
				return;
			try (InputStream in = context.openFileInput(filename))
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
					bytes.write(buffer, 0, n);
				if (isCancelled())
					return;

				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++)
				{
					JSONObject t = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
							t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("trackType")));
					item.album = t.optString("album", null);
					item.artist = t.optString("artist", null);
					item.year = t.optString("year", null);
					items.add(item);
				}
				Playlist p = new Playlist(items);
				p.id = json.optString("id", null);
				p.title = json.optString("title", null);
				p.folder = json.optString("folder", null);
				p.ownerClassName = json.optString("ownerClassName", null);
				p.author = json.optString("author", null);
				p.description = json.optString("description", null);
				p.version = json.optString("version", null);
				p.category = json.optString("category", null);
				p.subtitle = json.optString("subtitle", null);
				p.rights = json.optString("rights", null);
				p.date = json.optString("date", null);
				p.imageName = json.optString("imageName", null);
				p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
				p.setCurrentIndex(json.getInt("currentIndex"));
				timestamp = json.getLong("timestamp");
				playlist = p;
				setState(LoaderState.LOADED);
			}
			catch (IOException e)
			{
				setState(LoaderState.FAILED);
				throw e;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				setState(LoaderState.FAILED);
				throw new IOException("Bad playlist file " + filename, e);
			}
		}

		/** @return the playlist loaded, or the one given to save */
		public Playlist getPlaylist(Context context)
		{
			return playlist;
		}

		public void save(Context context, String filename) throws IOException
		{
			setState(LoaderState.SAVING);
			if (isCancelled())
				return;
			byte[] bytes;
			try
			{
				Playlist p = playlist;
				JSONArray tracks = new JSONArray();
				for (AudioItem item : p.items)
				{
					tracks.put(new JSONObject()
							.put("uri", item.uri)
							.put("title", item.title)
							.put("description", item.description)
							.put("album", item.album)
							.put("artist", item.artist)
							.put("year", item.year)
							.put("trackType", item.trackType.name()));
				}
				timestamp = System.currentTimeMillis();
				bytes = new JSONObject()
						.put("id", p.id)
						.put("title", p.title)
						.put("folder", p.folder)
						.put("ownerClassName", p.ownerClassName)
						.put("author", p.author)
						.put("description", p.description)
						.put("version", p.version)
						.put("category", p.category)
						.put("subtitle", p.subtitle)
						.put("rights", p.rights)
						.put("date", p.date)
						.put("imageName", p.imageName)
						.put("loadMode", p.loadMode.name())
						.put("repeatMode", p.repeatMode.name())
						.put("playlistMode", p.playlistMode.name())
						.put("currentIndex", p.currentIndex)
						.put("tracks", tracks)
						.put("timestamp", timestamp)
						.toString().getBytes(StandardCharsets.UTF_8);
			}
			catch (JSONException e)
			{
				setState(LoaderState.FAILED);
				throw new IOException(e);
			}
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				out.write(bytes);
				setState(LoaderState.SAVED);
			}
			catch (IOException e)
			{
				setState(LoaderState.FAILED);
				throw e;
			}
		}
	}
}
