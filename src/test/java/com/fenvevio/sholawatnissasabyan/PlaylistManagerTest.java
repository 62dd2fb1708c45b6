/*
 * Drives the per-screen playlist manager services by calling onHandleIntent directly with LOAD,
 * EXPAND and SAVE requests. It then checks the broadcasts Robolectric recorded, the playlist held
 * by the manager class and the JSON written to the app's files directory. Each screen has its own
 * action and broadcast namespace built from PKG and the screen name, while extras share one
 * namespace. EXPAND needs a current playlist set first, built by template(), and resource ids for
 * four string arrays. The feed tests swap those arrays for in-memory ones and serve an RSS feed
 * from a local HTTP server.
 */
package com.fenvevio.sholawatnissasabyan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The managers' LOAD, EXPAND and SAVE intents, their broadcasts and the saved files. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Actions and broadcasts put the screen name between PKG and "PlaylistManager", but extra keys
	 * do not, so one EXTRA prefix serves every screen.
	 */
	private static final String PKG = "com.fenvevio.sholawatnissasabyan.";
	private static final String EXTRA = PKG + "PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@After
	public void stopServer()
	{
		if (server != null)
			server.stop(0);
	}

	private static Intent request(String screen, String action, String filename)
	{
		return new Intent(PKG + screen + ".PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", filename);
	}

	/**
	 * Throws if nothing has been broadcast yet; callers use it only after a request that sends a
	 * broadcast.
	 */
	private Intent lastBroadcast()
	{
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	/**
	 * Searches every broadcast so far, not just the last, because EXPAND with saving sends
	 * PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
	 */
	private boolean broadcast(String screen, String name)
	{
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if ((PKG + screen + ".PlaylistManager.broadcast." + name).equals(intent.getAction()))
				return true;
		return false;
	}

	/** The empty playlist a screen hands its manager before EXPAND */
	private Playlist template(String screen)
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		// For "Audio344470", substring(5) is "344470", giving
		// "Audio344470/playlist_820158_245788_344470", the folder the expand test asserts.
		expander.folderPath = screen + "/playlist_820158_245788_" + screen.substring(5);
		return expander.build();
	}

	private Playlist shipped(String screen)
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.folderPath = screen + "/playlist_820158_245788_" + screen.substring(5);
		Resources r = app.getResources();
		String pkg = app.getPackageName();
		// Arrays are found by name, e.g. "Audio344484_track_files", and passed in the order files,
		// titles, descriptions, types.
		return expander.withTracks(app, r.getIdentifier(screen + "_track_files", "array", pkg),
				r.getIdentifier(screen + "_track_titles", "array", pkg),
				r.getIdentifier(screen + "_track_descriptions", "array", pkg),
				r.getIdentifier(screen + "_track_types", "array", pkg)).build();
	}

	@Test
	public void expandFromTheScreensArraysBroadcastsAndSaves() throws Exception
	{
		// EXPAND fills the manager's current playlist, so a template with the right folder must be
		// set before the intent is handled.
		Audio344470_PlaylistManager.setCurrentPlaylist(template("Audio344470"));
		Intent expand = request("Audio344470", "EXPAND", "Audio344470_playlist.json")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio344470_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio344470_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio344470_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio344470_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		Robolectric.buildService(Audio344470_PlaylistManager.class).create().get().onHandleIntent(expand);

		assertTrue(broadcast("Audio344470", "PLAYLIST_EXPANDED"));
		// The greedy regex strips everything up to the last dot, leaving only the broadcast's
		// short name.
		assertEquals("PLAYLIST_SAVED", lastBroadcast().getAction().replaceAll(".*\\.", ""));
		Playlist expanded = Audio344470_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		// Shipped track uris stay relative to the playlist folder; the folder is joined to the uri
		// when the asset is opened below.
		assertEquals("track1.wav", expanded.getItem(0).uri);
		assertTrue(expanded.getItem(0).isAsset());
		assertEquals("Audio344470/playlist_820158_245788_344470", expanded.folder);
		// the shipped asset is there, stored so that it opens as a file descriptor (not closed here:
		// closing one under Java 17 needs java.io opened to Robolectric)
		assertTrue(app.getAssets().openFd(expanded.folder + "/" + expanded.getItem(0).uri).getLength() > 1000);
		assertTrue(new File(app.getFilesDir(), "Audio344470_playlist.json").exists());
		assertEquals(PlaylistStatus.SAVED, Audio344470_PlaylistManager.getStatus(app));
	}

	@Test
	public void loadOfAFreshFileGivesTheSavedTracks()
	{
		Playlist saved = shipped("Audio344484");
		// A non-zero index checks that the position survives the save and load.
		saved.setCurrentIndex(2);
		Audio344484_PlaylistManager.setPlaylist(saved);
		Audio344484_PlaylistManager manager = Robolectric.buildService(Audio344484_PlaylistManager.class).create().get();
		// Saving and then loading the same file on one manager means the loaded playlist comes
		// only from the JSON.
		manager.onHandleIntent(request("Audio344484", "SAVE", "list.json"));
		manager.onHandleIntent(request("Audio344484", "LOAD", "list.json"));

		assertTrue(lastBroadcast().getAction().endsWith(".Audio344484.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		Playlist loaded = Audio344484_PlaylistManager.getPlaylist();
		// The loaded playlist is a new object that still counts as the same playlist with the same
		// tracks.
		assertNotSame(saved, loaded);
		assertTrue(loaded.isSameAs(saved));
		assertTrue(loaded.hasSameTracks(saved));
		assertEquals(saved.getItem(1).title, loaded.getItem(1).title);
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(PlaylistStatus.FRESH, Audio344484_PlaylistManager.getStatus(app));
	}

	@Test
	public void loadOfAMissingOrStaleFileIsNotLoaded() throws Exception
	{
		Audio344493_PlaylistManager manager = Robolectric.buildService(Audio344493_PlaylistManager.class).create().get();
		manager.onHandleIntent(request("Audio344493", "LOAD", "none.json"));
		assertTrue(lastBroadcast().getAction().endsWith(".PLAYLIST_NOT_LOADED"));
		// A missing file is reported by PLAYLIST_NOT_LOADED with status NOT_FOUND rather than by
		// an ERROR broadcast.
		assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

		new Playlist.PlaylistFile(shipped("Audio344493")).save(app, "old.json");
		File file = new File(app.getFilesDir(), "old.json");
		String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// Rewrites every saved timestamp to 1 so that the next LOAD reports the file as STALE.
		Files.write(file.toPath(), json.replaceAll("\"timestamp\":\\d+", "\"timestamp\":1").getBytes(StandardCharsets.UTF_8));
		manager.onHandleIntent(request("Audio344493", "LOAD", "old.json"));
		assertTrue(lastBroadcast().getAction().endsWith(".PLAYLIST_NOT_LOADED"));
		assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
	}

	/** EXPAND of an asset and a feed, on a manager whose arrays 1..4 are files, titles, descriptions, types */
	private Audio344503_PlaylistManager expandFeed(String url)
	{
		final String[][] arrays = {{"track1.wav", url}, {"Tone", "Feed"}, {"", ""}, {"asset", "podcast"}};
		// Overrides getResources so getStringArray(id) returns arrays[id - 1]; the ids 1 to 4
		// passed below pick files, titles, descriptions and types, giving one asset row and one
		// podcast row whose file is the feed url.
		Audio344503_PlaylistManager manager = new Audio344503_PlaylistManager()
		{
			@Override
			public Resources getResources()
			{
				Resources base = super.getResources();
				return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration())
				{
					@Override
					public String[] getStringArray(int id)
					{
						return arrays[id - 1];
					}
				};
			}
		};
		// Attaches a context to this hand-built instance and creates it, as buildService does for
		// the instances it builds itself.
		ServiceController.of(manager, null).create();
		// Set after create, so the template is in place when EXPAND runs.
		Audio344503_PlaylistManager.setCurrentPlaylist(template("Audio344503"));
		manager.onHandleIntent(request("Audio344503", "EXPAND", "feed.json")
				.putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		return manager;
	}

	private String serve(String rss) throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed.xml", exchange -> {
			byte[] body = rss.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
	}

	@Test
	public void aPodcastFeedExpandsIntoItsEpisodes() throws Exception
	{
		String url = serve("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
				+ "<channel><title>Talks</title><itunes:author>Ann</itunes:author><copyright>(c) Ann</copyright>"
				+ "<image><url>http://127.0.0.1/cover.png</url><title>Cover</title></image>"
				+ "<item><title>One</title><description>First</description><enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
				+ "<item><title>Notes only</title></item>"
				+ "<item><title>Two</title><enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\"/></item>"
				+ "</channel></rss>");
		// the feed makes the arrays expandable
		assertTrue(Playlist.isExpandable(expandFeed(url), 4, 1));

		assertTrue(broadcast("Audio344503", "PLAYLIST_EXPANDED"));
		Playlist playlist = Audio344503_PlaylistManager.getCurrentPlaylist();
		// Three items: the asset, then one per feed item with an enclosure; "Notes only" has none
		// and is dropped.
		assertEquals(3, playlist.size());
		assertTrue(playlist.getItem(0).isAsset());
		AudioItem first = playlist.getItem(1);
		// Each episode takes its album from the channel title and its artist from itunes:author.
		assertArrayEquals(new String[] {"http://127.0.0.1/1.mp3", "One", "First", "Talks", "Ann"},
				new String[] {first.uri, first.title, first.description, first.album, first.artist});
		assertTrue(first.isDownloadable() && first.isUrl() && !first.trackType.isLive());
		assertEquals("http://127.0.0.1/2.mp3", playlist.uriAt(2));
		assertArrayEquals(new String[] {"Talks", "Ann", "(c) Ann", "http://127.0.0.1/cover.png"},
				new String[] {playlist.title, playlist.author, playlist.rights, playlist.imageName});
		assertTrue(new File(app.getFilesDir(), "feed.json").exists());
	}

	@Test
	public void anUnreachableFeedFailsAndLeavesTheSavedFile() throws Exception
	{
		String url = serve("");
		// Stopping the server at once leaves a url on a closed port, so fetching the feed fails.
		server.stop(0);
		// Clearing the field keeps the @After hook from stopping the server a second time.
		server = null;
		// Saves a playlist under the same name first, to show that a failed expand leaves the
		// earlier file byte for byte.
		new Playlist.PlaylistFile(shipped("Audio344503")).save(app, "feed.json");
		byte[] before = Files.readAllBytes(new File(app.getFilesDir(), "feed.json").toPath());
		expandFeed(url);

		assertTrue(lastBroadcast().getAction().endsWith(".Audio344503.PlaylistManager.broadcast.ERROR"));
		assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		assertFalse(broadcast("Audio344503", "PLAYLIST_EXPANDED"));
		// The template set before EXPAND stays empty, so no part of the feed reached the current
		// playlist.
		assertEquals(0, Audio344503_PlaylistManager.getCurrentPlaylist().size());
		assertArrayEquals(before, Files.readAllBytes(new File(app.getFilesDir(), "feed.json").toPath()));
	}
}
