/*
 * Checks the metadata tasks end to end. Each test runs a task on its background thread, lets the
 * main looper deliver the result, and then reads what the listeners recorded in one shared list.
 * Tags come from Robolectric's shadow retriever, keyed either by path or by descriptor with offset
 * and length. Stream status comes from a local HTTP server. The assertions index into that list,
 * so each listener's shape matters: uri then result, a single metadata object, or uri then error
 * code.
 */
package com.fenvevio.sholawatnissasabyan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	/**
	 * Records every callback in arrival order, and tests index it directly, so a change in how
	 * many entries a listener adds shifts every later index.
	 */
	private final List<Object> told = new ArrayList<>();
	/**
	 * Adds two entries per call, uri first, so the first run's result is always at index 1.
	 */
	private final MetadataTask.Listener listener = (uri, result) -> { told.add(uri); told.add(result); };
	private final OnFileMetadataReadyListener fileListener = told::add;
	/**
	 * Adds one entry on success and two (uri, then code) on error, so failures take one more slot
	 * than successes.
	 */
	private final StreamMetadataTask.DownloadListener downloadListener = new StreamMetadataTask.DownloadListener()
	{
		@Override
		public void onResult(DownloadResult r)
		{
			told.add(r);
		}

		@Override
		public void onError(String uri, int code)
		{
			told.add(uri);
			told.add(code);
		}
	};

	@After
	public void stopServer()
	{
		if (server != null)
			server.stop(0);
	}

	@SafeVarargs
	private final <P> void run(MetadataTask<P> task, P... params) throws Exception
	{
		// get waits up to ten seconds for the background work, but onPostExecute is only posted to
		// the main looper; the idle below runs it, and without it no listener would be called.
		task.execute(params).get(10, TimeUnit.SECONDS);
		shadowOf(getMainLooper()).idle();
	}

	private File file(String name) throws Exception
	{
		File file = folder.newFile(name);
		try (OutputStream out = new FileOutputStream(file))
		{
			// Eight bytes give the file real content for a descriptor to open; the local test
			// reads bytes 2 to 7 of it as an asset slice.
			out.write(new byte[] {'R', 'I', 'F', 'F', 0, 0, 0, 0});
		}
		return file;
	}

	/** Serves page with HTTP code at /7.html only; returns the address of a stream on that host. */
	private String serve(int code, String page) throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The returned /stream path is never served; only the task's request for /7.html on the
		// same host gets an answer.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@Test
	public void localTaskReadsAnAssetsTagsAndClosesIt() throws Exception
	{
		File file = file("a.wav");
		AssetFileDescriptor asset = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 2, 6);
		// The shadow retriever matches tags by descriptor, offset and length, so this key must use
		// the same 2 and 6 as the asset for the task's lookup to find them.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 2, 6);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2017");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_BITRATE, "128000");

		run(new LocalMetadataTask(listener), asset);

		DownloadResult result = (DownloadResult) told.get(1);
		assertEquals("Artist - Song", result.getSongTitle());
		// The tag "128000" becomes 128, so the result holds the bitrate divided by 1000.
		assertEquals(128, result.bitrate);
		// The task must close the asset's descriptor once it has read it.
		assertFalse(asset.getFileDescriptor().valid());
	}

	@Test
	public void fileTaskHandsOverAFilesAlbumArtistAndYear() throws Exception
	{
		String path = file("b.mp3").getPath();
		ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_YEAR, "2017");

		run(new FileMetadataTask(fileListener), path);

		FileMetaData metadata = (FileMetaData) told.get(0);
		assertEquals("Album", metadata.album);
		assertEquals("Artist", metadata.artist);
		assertEquals("2017", metadata.year);
	}

	@Test
	public void untaggedOrUnreadableFilesGiveNoStreamData() throws Exception
	{
		String untagged = file("c.mp3").getPath();
		String broken = file("d.mp3").getPath();
		// Reading the broken path throws, as a corrupt file would.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());

		run(new FileMetadataTask(listener), untagged);
		run(new FileMetadataTask(listener), broken);
		run(new FileMetadataTask(fileListener), broken);

		// Trace: untagged with the two-argument listener gives uri and the shared empty result (0,
		// 1); broken gives uri and null (2, 3); broken with the file listener gives one metadata
		// object with no artist (4).
		assertEquals(untagged, told.get(0));
		assertSame(DownloadResult.empty(), told.get(1));
		assertEquals(broken, told.get(2));
		assertNull(told.get(3));
		assertNull(((FileMetaData) told.get(4)).artist);
	}

	@Test
	public void streamTaskParsesTheHostsStatusPage() throws Exception
	{
		// Body fields in order: current listeners, server status, peak, max, unique, bitrate, then
		// the title; the title's own comma survives, so the title is everything after the sixth
		// comma.
		String stream = serve(200, "<html><head></head><BODY>12,1,40,100,9,128,Artist - Song, Live</BODY></html>");

		run(new StreamMetadataTask(listener), stream);

		assertEquals(stream, told.get(0));
		DownloadResult result = (DownloadResult) told.get(1);
		assertEquals(12, result.currentListeners);
		assertEquals(1, result.serverStatus);
		assertEquals(40, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(9, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Artist - Song, Live", result.getSongTitle());
	}

	@Test
	public void unreadablePagesGiveNoResultAndTheirErrorCode() throws Exception
	{
		String stream = serve(200, "<html><body>Server is down</body></html>");
		run(new StreamMetadataTask(listener), stream);
		run(new StreamMetadataTask(downloadListener), stream);
		// Each serve replaces the field, so the previous server is stopped first; the @After hook
		// only stops the latest one.
		stopServer();
		run(new StreamMetadataTask(downloadListener), serve(200, "<body>1,1,x,100,9,128,Song</body>"));
		stopServer();
		String missing = serve(404, "Not found");
		run(new StreamMetadataTask(downloadListener), missing);

		// Indexes: a page without numbers gives null (0, 1) and ERROR_PAGE (2, 3); the non-numeric
		// peak "x" also gives ERROR_PAGE (4, 5); the 404 gives ERROR_STATUS (6, 7).
		assertNull(told.get(1));
		assertEquals(stream, told.get(2));
		assertEquals(StreamMetadataTask.ERROR_PAGE, told.get(3));
		assertEquals(StreamMetadataTask.ERROR_PAGE, told.get(5));
		assertEquals(missing, told.get(6));
		assertEquals(StreamMetadataTask.ERROR_STATUS, told.get(7));
	}

	@Test
	public void cancelledTaskTellsNobody() throws Exception
	{
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		String stream = serve(200, "<body>1,1,1,1,1,128,Song</body>");
		// Replaces the status page with one that signals arrival and then blocks, so the cancel
		// lands while the task is mid-request.
		server.removeContext("/7.html");
		server.createContext("/7.html", exchange -> {
			asked.countDown();
			try
			{
				answer.await();
			}
			catch (InterruptedException e)
			{
			}
			exchange.sendResponseHeaders(200, 0);
			exchange.close();
		});

		StreamMetadataTask task = new StreamMetadataTask(listener);
		task.execute(stream);
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		task.cancel(true);
		// Releasing the handler lets it answer with an empty body, so the server thread does not
		// stay blocked.
		answer.countDown();
		// Polls for up to 500 × 10 ms, five seconds, idling the looper each time so the task's
		// finishing step can run.
		for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++)
		{
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}

		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
		// A cancelled task must reach FINISHED without calling its listener.
		assertTrue(told.isEmpty());
	}
}
