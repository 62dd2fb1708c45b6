/*
 * Robolectric tests of AudioCacheService, which downloads, deletes and cancels audio files and
 * keeps a per-URI map of their state. Each test drives the service by start-command intents and
 * direct calls, then checks its broadcasts, the map it keeps and the files on disk. A local HTTP
 * server plays the remote side: answer() picks the reply by path, records the Accept header and
 * can hold a reply open on the release latch. await() polls a condition, replaying any service
 * starts the app asked for and draining the main looper on each round, so all broadcasts are read
 * through sent().
 */
package com.fenvevio.sholawatnissasabyan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix shared by every action, extra and broadcast name used below.
	 */
	private static final String P = "com.fenvevio.sholawatnissasabyan.";
	/**
	 * Body of every audio reply; a finished download is compared byte for byte against these 40000
	 * bytes.
	 */
	private static final byte[] AUDIO = new byte[40000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, so a second start request for the same service reaches the instance
	 * built for the first.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Holds the slow.mp3 reply open; counted down by the cancel test and by tearDown.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Volatile because the server thread writes it and the test thread reads it.
	 */
	private volatile String accept;
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;
	/**
	 * Shared by send() and runStartedServices(), so each startCommand gets a new id.
	 */
	private int startId;

	@Before
	public void setUp() throws IOException
	{
		// Downloads need mounted storage; one test later switches it to MEDIA_REMOVED.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, and base is built from the port it chose.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		start();
	}

	@After
	public void tearDown()
	{
		// Lets a handler still stalled in slow.mp3 return at once instead of waiting out its 20
		// seconds.
		release.countDown();
		server.stop(0);
	}

	/** a.mp3 is audio, page.mp3 a web page, gone.mp3 missing; slow.mp3 stalls until released. */
	private void answer(HttpExchange exchange) throws IOException
	{
		accept = exchange.getRequestHeaders().getFirst("Accept");
		String path = exchange.getRequestURI().getPath();
		// Set before the status line; page paths get HTML so the service can refuse them for their
		// type.
		exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
		if (path.startsWith("/gone"))
		{
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		// A length of 0 sends the body chunked, with no Content-Length.
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		if (path.startsWith("/slow"))
		{
			// The first 1000 bytes are flushed at once, so the cache file grows while the download
			// is still DOWNLOADING.
			out.write(AUDIO, 0, 1000);
			out.flush();
			try
			{
				// Released or timed out, the handler then sends all of AUDIO, giving a 41000 byte
				// body.
				release.await(20, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
		out.write(AUDIO);
		out.close();
	}

	private void start()
	{
		controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = controller.get();
	}

	private void send(String action, String uri)
	{
		// Every command carries the URI and AUTOPLAY=true; the DOWNLOADED broadcast must echo that
		// flag.
		controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true)).startCommand(0, ++startId);
	}

	/** Starts the services the app asked for (one instance per class, as on a device). */
	private void runStartedServices()
	{
		Intent intent;
		// Robolectric only records startService calls, so queued intents are taken and started
		// here until none are left.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if (service == null)
			{
				try
				{
					// A service seen for the first time is built with the intent that first asked
					// for it.
					service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				}
				catch (ClassNotFoundException e)
				{
					throw new AssertionError(e);
				}
				services.put(name, service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	private void await(BooleanSupplier done) throws InterruptedException
	{
		// Up to 1000 rounds of 10 ms, about 10 seconds; the final assert fails the test if the
		// condition never held.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
		{
			runStartedServices();
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private List<Intent> sent(String action)
	{
		List<Intent> found = new ArrayList<>();
		// Reads every broadcast sent since the app started, so counts grow over a test and never
		// reset.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				found.add(intent);
		return found;
	}

	private Intent awaitSent(String action, int count) throws InterruptedException
	{
		await(() -> sent(action).size() >= count);
		// The count is 1-based: count 2 returns the second matching broadcast.
		return sent(action).get(count - 1);
	}

	private Intent download(String uri) throws InterruptedException
	{
		send("DOWNLOAD", uri);
		return awaitSent(P + "AudioCache.broadcast.DOWNLOADED", 1);
	}

	@Test
	public void downloadStoresTheFileAndReportsEachState() throws Exception
	{
		String uri = base + "/a.mp3";
		Intent done = download(uri);

		String path = done.getStringExtra(P + "extra.TO_PATH");
		assertEquals(uri, done.getStringExtra(P + "extra.FROM_URI"));
		assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
		// The stored path must be the cache directory joined with the item's filename.
		assertEquals(new File(cache.getCacheDirectory(), cache.getItem(uri).filename).getPath(), path);
		assertTrue(path.endsWith(".mp3"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertEquals("audio/*", accept);
		assertTrue(cache.contains(uri));
		assertTrue(cache.isDownloaded(uri));

		List<String> states = new ArrayList<>();
		for (Intent change : sent(P + "AudioCache.broadcast.STATUS_CHANGE"))
			states.add(change.getStringExtra(P + "extra.STATUS"));
		// The status broadcasts must come in exactly this order, with nothing in between.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
	}

	@Test
	public void refusedOrFailedAnswersEndInErrorWithoutAFile() throws Exception
	{
		String[] uris = {base + "/page.mp3", base + "/gone.mp3"};
		String[] reasons = {"text/html", "404"};
		for (int i = 0; i < uris.length; i++)
		{
			send("DOWNLOAD", uris[i]);
			// Broadcasts pile up, so the second URI waits for the second ERROR.
			Intent error = awaitSent(P + "AudioCache.broadcast.ERROR", i + 1);
			String message = error.getStringExtra(P + "extra.ERROR_MESSAGE");
			assertTrue(message, message.contains(reasons[i]));
			assertEquals(uris[i], error.getStringExtra(P + "extra.FILE"));
			assertEquals(CacheItem.CacheState.ERROR, cache.getState(uris[i]));
			assertFalse(cache.isDownloaded(uris[i]));
			// getPath still gives a path for a failed item, but nothing may be left at it.
			assertFalse(new File(cache.getPath(uris[i])).exists());
		}

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, download must return false and ask for no service start.
		assertFalse(cache.download(base + "/a.mp3", false, false));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void deleteRemovesTheFileAndReportsDeleted() throws Exception
	{
		String uri = base + "/a.mp3";
		File file = new File(download(uri).getStringExtra(P + "extra.TO_PATH"));

		send("DELETE", uri);
		Intent deleted = awaitSent(P + "AudioCache.broadcast.DELETED", 1);
		assertEquals(file.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
		assertFalse(file.exists());
		// Delete drops the file but keeps the item, back in READY state.
		assertTrue(cache.contains(uri));
		assertFalse(cache.isDownloaded(uri));
		assertEquals(CacheItem.CacheState.READY, cache.getState(uri));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		String uri = base + "/slow.mp3";
		send("DOWNLOAD", uri);
		// Waits until the first 1000 bytes reach disk, so the cancel lands mid-download.
		await(() -> cache.getState(uri) == CacheItem.CacheState.DOWNLOADING && new File(cache.getPath(uri)).length() > 0);

		cache.cancelDownload(uri);
		// Runs any service start that cancelDownload asked for while the reply is still held open.
		runStartedServices();
		// Releasing the server lets the download read on; it must still end CANCELLED with no file
		// and no DOWNLOADED.
		release.countDown();
		await(() -> cache.getState(uri) == CacheItem.CacheState.CANCELLED);
		assertFalse(new File(cache.getPath(uri)).exists());
		assertFalse(cache.isDownloaded(uri));
		assertTrue(sent(P + "AudioCache.broadcast.DOWNLOADED").isEmpty());
	}

	@Test
	public void selectFileSwitchesMapsAndTheMapSurvivesARestart() throws Exception
	{
		String uri = base + "/a.mp3";
		String loaded = P + "AudioCache.broadcast.LOADED";
		cache.selectFile("a.dat");
		assertEquals("a.dat", awaitSent(loaded, 1).getStringExtra(P + "extra.FILENAME"));
		cache.setFilename(uri, "x.mp3");
		cache.setDownloaded(uri, true);
		cache.setPlaybackPosition(uri, 1234);

		// Switching files saves a.dat (the SAVED broadcast names it) and loads b.dat, which does
		// not hold uri.
		cache.selectFile("b.dat");
		assertEquals("b.dat", awaitSent(loaded, 2).getStringExtra(P + "extra.FILENAME"));
		assertEquals("a.dat", sent(P + "AudioCache.broadcast.SAVED").get(0).getStringExtra(P + "extra.FILENAME"));
		assertFalse(cache.contains(uri));

		cache.selectFile("a.dat");
		awaitSent(loaded, 3);
		assertTrue(cache.isDownloaded(uri));

		// Destroying the service must save the selected a.dat before a new instance is started.
		controller.destroy();
		assertEquals("a.dat", awaitSent(P + "AudioCacheSaver.broadcast.SAVED", 3).getStringExtra(P + "extra.FILENAME"));
		// A new instance reloads a.dat from storage: downloaded flag, position 1234 and filename
		// x.mp3 must all survive.
		start();
		cache.selectFile("a.dat");
		awaitSent(loaded, 4);
		assertTrue(cache.isDownloaded(uri));
		assertEquals(1234, cache.getItem(uri).playbackPosition);
		assertEquals(new File(cache.getCacheDirectory(), "x.mp3").getPath(), cache.getPath(uri));
	}

	@Test
	public void aDamagedMapFileIsAnErrorAndKeepsTheCurrentMap() throws Exception
	{
		// Writes bytes that selectFile is expected to reject with ERROR.
		try (FileOutputStream out = app.openFileOutput("bad.dat", 0))
		{
			out.write(new byte[] {0, 0, 0, 9, 1});
		}
		cache.setState("kept", CacheItem.CacheState.READY);
		cache.selectFile("bad.dat");
		awaitSent(P + "AudioCache.broadcast.ERROR", 1);
		// The failed load must leave the map that was in use, with "kept", and send no LOADED.
		assertTrue(cache.contains("kept"));
		assertTrue(sent(P + "AudioCache.broadcast.LOADED").isEmpty());
	}

	@Test
	public void mapTravelsAsAParcelWithEveryField()
	{
		AudioCacheMap map = new AudioCacheMap();
		map.setFilename("u", "f.mp3");
		map.setState("u", 5000, CacheItem.CacheState.PAUSED);
		map.setPlaybackPosition("u", 42);
		map.setDownloaded("u", true);
		map.setState("v", CacheItem.CacheState.QUEUED);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Rewinds to the start so the read begins where the write began.
		parcel.setDataPosition(0);

		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		CacheItem item = copy.getItem("u");
		assertEquals("f.mp3", item.filename);
		assertEquals(5000, item.duration);
		assertEquals(42, item.playbackPosition);
		assertEquals(CacheItem.CacheState.PAUSED, item.state);
		assertTrue(item.downloaded);
		// v was only given a state, so its downloaded flag stays false.
		assertEquals(CacheItem.CacheState.QUEUED, copy.getState("v"));
		assertFalse(copy.isDownloaded("v"));
	}
}
