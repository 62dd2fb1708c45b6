/*
 * Robolectric tests of AudioService playing a Playlist through a shadowed MediaPlayer. setUp
 * registers media info for each asset track, with the duration read from its wav header and a 20
 * ms prepare delay. It also records the service's broadcasts, binds a live AudioCacheService for
 * cache lookups and takes the AudioService instance from its binder. Tests send play, pause, next,
 * previous and stop actions through onStartCommand, advance the main looper clock to move prepare,
 * playback and track ends along, and compare the text built by broadcasts().
 */
package com.fenvevio.sholawatnissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Prefix shared by every action, extra and broadcast name used below.
	 */
	private static final String P = "com.fenvevio.sholawatnissasabyan.";
	private static final String FOLDER = "Audio344470/playlist_820158_245788_344470";
	/**
	 * Time the shadow player takes to prepare; advancing the clock by it moves Preparing to
	 * Playing.
	 */
	private static final int PREPARE_MS = 20;
	/** Each shipped tone: 4800 bytes of 16 bit mono at 8 kHz */
	private static final int TRACK_MS = 300;

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts in arrival order; broadcasts() drains the list.
	 */
	private final List<Intent> sent = new ArrayList<>();
	private AudioService service;
	private final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
	/**
	 * The third title is empty, so the pause test expects the file name track3.wav as its
	 * now-playing text.
	 */
	private final Playlist playlist = playlist(new String[] {"track1.wav", "track2.wav", "track3.wav"},
			new String[] {"Track 1", "Track 2", ""}, "asset");

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws IOException
	{
		// Installed before the data sources below are built, as toDataSource applies it to file
		// descriptors; tearDown resets it.
		DataSource.setFileDescriptorTransform(ScreenTestSupport::content);
		for (int i = 1; i <= 3; i++)
		{
			String path = FOLDER + "/track" + i + ".wav";
			try (AssetFileDescriptor fd = context.getAssets().openFd(path))
			{
				// The shadow player knows only the sources registered here; an unregistered track
				// such as missing.wav cannot be opened.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
						new ShadowMediaPlayer.MediaInfo(wavDuration(path), PREPARE_MS));
			}
		}
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction(P + "broadcast." + name);
		context.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				sent.add(intent);
			}
		}, filter);

		// When AudioService binds with this START intent, Robolectric hands back the cache's
		// binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(P + "AudioCache.action.START", null, context, AudioCacheService.class),
				new ComponentName(context, AudioCacheService.class), cache.onBind(null));
		// The binder is cast to ServiceBinder so the test can call the AudioService instance
		// directly.
		IBinder binder = Robolectric.buildService(AudioService.class).create().get()
				.onBind(new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 0));
		service = ((ServiceBinder<AudioService>) binder).serviceRef.get();
		service.setPlaylist(playlist);
	}

	@After
	public void tearDown()
	{
		DataSource.reset();
	}

	/** The duration in the header of a plain PCM wav file, as a decoder reads it */
	private int wavDuration(String path) throws IOException
	{
		byte[] header = new byte[44];
		try (InputStream in = context.getAssets().open(path))
		{
			// A plain PCM header is 44 bytes, and the read must fill all of it.
			assertEquals(44, in.read(header));
		}
		ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		// Data size at offset 40 times 1000 over byte rate at offset 28: 4800 * 1000 / 16000 = 300
		// ms, which is TRACK_MS. The long product cannot overflow.
		return (int) (b.getInt(40) * 1000L / b.getInt(28));
	}

	private static Playlist playlist(String[] files, String[] titles, String type)
	{
		String[] types = new String[files.length];
		Arrays.fill(types, type);
		// All tracks get the same type; the third array is left all null.
		return new Playlist.PlaylistExpander(FOLDER, "Sholawat").expand(files, titles, new String[files.length], types).build();
	}

	private void send(String action, int index)
	{
		// Start id is always 1; idle() runs posted work without moving the clock, so the track is
		// still preparing afterwards.
		service.onStartCommand(new Intent(action, null, context, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 0), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void idleFor(int ms)
	{
		// Moves the looper clock forward, firing the shadow player's timed events such as prepare
		// and completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The broadcasts sent since the last call, each as NAME or NAME:extra */
	private String broadcasts()
	{
		StringBuilder s = new StringBuilder();
		for (Intent intent : sent)
		{
			// Keeps only the name after the broadcast prefix.
			s.append(' ').append(intent.getAction().substring((P + "broadcast.").length()));
			for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"})
				if (intent.hasExtra(P + "extra." + extra))
					s.append(':').append(intent.getExtras().get(P + "extra." + extra));
		}
		// Cleared, so the next call sees only newer broadcasts.
		sent.clear();
		return s.toString().trim();
	}

	@Test
	public void playsAnAssetTrackOfThePlaylistHandedOver()
	{
		send(service.getPlayAction(), 1);
		assertEquals("TRACK_CHANGED NOW_PLAYING_TEXT_CHANGED:Track 2 STATE_CHANGED:Preparing", broadcasts());
		assertTrue(service.isPreparing());
		// Duration stays -1 until prepare ends.
		assertEquals(-1, service.getDuration());

		idleFor(PREPARE_MS);
		assertEquals("STATE_CHANGED:Playing", broadcasts());
		assertTrue(service.isPlaying());
		assertEquals("Track 2", service.getNowPlayingText());
		assertEquals(TRACK_MS, service.getDuration());
		assertEquals("track2.wav", service.getCurrentItem().uri);
		assertFalse(service.isStreaming());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
	}

	@Test
	public void pausesSeeksAndResumesTheSameTrack()
	{
		send(service.getPlayAction(), 0);
		// Plays 100 ms past prepare; after the pause, 100 more ms must leave the position at 100.
		idleFor(PREPARE_MS + 100);
		broadcasts();
		send(service.getPauseAction(), 0);
		idleFor(100);
		assertTrue(service.isPaused());
		assertEquals(100, service.getPosition());

		service.seekTo(50);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50, service.getPosition());

		send(service.getPlayAction(), 0);
		// Resuming the same track gives no TRACK_CHANGED, only the seek position and Playing.
		assertEquals("STATE_CHANGED:Paused POSITION_CHANGED:50 STATE_CHANGED:Playing", broadcasts());
		idleFor(100);
		// Playback resumes from the 50 ms seek: 50 + 100 = 150.
		assertEquals(150, service.getPosition());

		// Another track asked for while paused is loaded, not resumed.
		send(service.getPauseAction(), 0);
		send(service.getPlayAction(), 2);
		assertEquals("STATE_CHANGED:Paused TRACK_CHANGED NOW_PLAYING_TEXT_CHANGED:track3.wav STATE_CHANGED:Preparing", broadcasts());
	}

	@Test
	public void movesOnAtATracksEndAsTheRepeatModeSays()
	{
		// Each row gives the repeat mode, the start index and the index expected after the track
		// ends, where -1 means playback stopped; with three tracks, OFF from 2 stops and
		// ALL_TRACKS wraps 2 to 0.
		Object[][] cases = {
				{Playlist.RepeatMode.OFF, 0, 1},
				{Playlist.RepeatMode.OFF, 2, -1},
				{Playlist.RepeatMode.ONE_TRACK, 1, 1},
				{Playlist.RepeatMode.ALL_TRACKS, 2, 0}};
		for (Object[] c : cases)
		{
			service.setRepeatMode((Playlist.RepeatMode) c[0]);
			send(service.getPlayAction(), (Integer) c[1]);
			idleFor(PREPARE_MS);
			broadcasts();

			// Idling a full track length lets the track reach its end.
			idleFor(TRACK_MS);
			String was = "" + c[0] + " from " + c[1];
			assertEquals(was, c[2], playlist.getCurrentIndex());
			if ((Integer) c[2] == -1)
			{
				assertEquals(was, "STATE_CHANGED:Stopped", broadcasts());
				assertTrue(service.isStopped());
			}
			else
			{
				assertTrue(was, broadcasts().startsWith("TRACK_CHANGED"));
				idleFor(PREPARE_MS);
				assertTrue(was, service.isPlaying());
				assertEquals(was, playlist.getItem((Integer) c[2]), service.getCurrentItem());
			}
		}
	}

	@Test
	public void nextAndPreviousPlayTheirTracks()
	{
		send(service.getPlayAction(), 0);
		// Next is sent before the first track finished preparing.
		send(service.getNextAction(), 0);
		assertEquals(1, playlist.getCurrentIndex());
		send(service.getPrevAction(), 0);
		idleFor(PREPARE_MS);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertEquals("Track 1", service.getNowPlayingText());
	}

	@Test
	public void streamsAUrlTrackUntilStopped() throws IOException
	{
		// Bound but never started: it only supplies a free port for the URL, and the shadow player
		// plays the media info registered for that URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, PREPARE_MS));
		Playlist stream = playlist(new String[] {url}, new String[] {"Live"}, "stream");
		service.setPlaylist(stream);

		send(service.getPlayAction(), 0);
		idleFor(PREPARE_MS);
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());

		send(service.getStopAction(), 0);
		// Stop clears the current item and position and marks the stream playlist Stopped.
		assertTrue(broadcasts().endsWith("STATE_CHANGED:Stopped"));
		assertFalse(service.isActive());
		assertFalse(service.isStreaming());
		assertNull(service.getCurrentItem());
		assertEquals(-1, service.getPosition());
		assertEquals(AudioService.PlaybackState.Stopped, stream.playbackState);
		server.stop(0);
	}

	@Test
	public void playsADownloadedTrackFromItsCacheFile() throws IOException
	{
		String url = "http://localhost/song.mp3";
		cache.setFilename(url, cache.createFilename(url));
		cache.setDownloaded(url, true);
		File file = new File(cache.getPath(url));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		// The decoder knows only the cached file, so nothing plays from the URL
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, PREPARE_MS));
		service.setPlaylist(playlist(new String[] {url}, new String[] {"Song"}, "url"));
		// Runs any main-looper work pending after setPlaylist before play is sent.
		shadowOf(Looper.getMainLooper()).idle();

		send(service.getPlayAction(), 0);
		idleFor(PREPARE_MS);
		assertTrue(service.isPlaying());
		// Played from the cache file, so the service does not count it as streaming.
		assertFalse(service.isStreaming());
	}

	@Test
	public void aTrackThatCannotBeOpenedSendsAnError()
	{
		service.setPlaylist(playlist(new String[] {"missing.wav"}, new String[] {"Lost"}, "asset"));
		send(service.getPlayAction(), 0);
		// With no media info the track fails to open; the error broadcast quotes its title, and
		// playback ends Stopped.
		assertEquals("TRACK_CHANGED NOW_PLAYING_TEXT_CHANGED:Lost STATE_CHANGED:Stopped ERROR:Could not play Lost", broadcasts());
		assertTrue(service.isStopped());
	}
}
