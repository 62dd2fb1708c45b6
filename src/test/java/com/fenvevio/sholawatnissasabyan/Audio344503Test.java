/*
 * Robolectric tests that drive the Audio344503 screen through its views, options menu and row
 * context menus, then check the audio and cache services, the system sound settings, toasts and
 * dialogs. JUnit makes a new instance for each test, so the field initializers open a fresh screen
 * per test and no @Before is needed. Remote content comes from one loopback HttpServer that is
 * started on first use and answers only the paths a test registers. handOver() installs a one-type
 * playlist and broadcasts it as the playlist manager would. tearDown() clears the static playlist
 * and the DataSource transform so neither leaks into the next test.
 */
package com.fenvevio.sholawatnissasabyan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio344503Test
{
	/**
	 * Asset folder passed to PlaylistExpander when building handed-over playlists.
	 */
	private static final String FOLDER = "Audio344503/playlist_820158_245788_344503";
	/**
	 * Group ids of the row context menu, plus GETTING_TRACK_INFO, the id of the progress dialog,
	 * which shares the value 3 with ALARM.
	 */
	private static final int GETTING_TRACK_INFO = 3, TRACK_INFO = 6, RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, DOWNLOAD_PLAY = 11, DOWNLOAD = 12, DELETE_CACHE = 19;
	/**
	 * Platform line separator, used to build the expected multi-line dialog texts.
	 */
	private static final String NL = System.getProperty("line.separator");

	/**
	 * Not final, because the persistence test replaces it with a new support object to open the
	 * screen afresh.
	 */
	private ScreenTestSupport device = new ScreenTestSupport();
	/**
	 * Opens the screen when JUnit constructs the test instance, before any test method runs.
	 */
	private ActivityController<Audio344503> controller = device.open(Audio344503.class);
	private Audio344503 screen = controller.get();
	private HttpServer server;

	@After
	public void tearDown()
	{
		// The manager's current playlist is static, so a playlist from handOver or a refresh would
		// otherwise carry into the next test.
		Audio344503_PlaylistManager.setCurrentPlaylist(null);
		// Undoes the file-descriptor transform that the tags test installs.
		DataSource.reset();
		if (server != null)
			server.stop(0);
	}

	/**
	 * Layout at an exact 480 by 800 makes the RecyclerView create the view holders that the lookup
	 * needs.
	 */
	private View row(int position)
	{
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String title()
	{
		// The lookup is confined to the controls bar so that it reads the bar's track title.
		return text(screen.findViewById(R.id.music_controls), R.id.track_title);
	}

	private AudioService.PlaybackState state()
	{
		return device.audioService.getPlaybackState();
	}

	private void tap(int id) throws Exception
	{
		screen.findViewById(id).performClick();
		device.runStartedServices();
	}

	private void tapRow(int position) throws Exception
	{
		row(position).performClick();
		device.runStartedServices();
	}

	/**
	 * Clicks through the activity's shadow, so the options menu is built and dispatched the way a
	 * user's tap would be.
	 */
	private void menu(int id) throws Exception
	{
		shadowOf(screen).clickMenuItem(id);
		device.runStartedServices();
	}

	/** Picks an action of a row's context menu, as a long press offers it */
	private void rowAction(int position, int group) throws Exception
	{
		// Finds the first item of the group in the menu a long press builds and fails the test,
		// naming group and row, when none exists.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
			{
				screen.onContextItemSelected(menu.getItem(i));
				device.runStartedServices();
				return;
			}
		fail("No action " + group + " for row " + position);
	}

	/**
	 * Takes the next started activity off the queue, so each call checks a new share.
	 */
	private String sharedText()
	{
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Idles the main looper until done holds, for work on background threads (bounded) */
	private static void await(BooleanSupplier done) throws InterruptedException
	{
		// Up to 1000 rounds of a 10 ms sleep then a looper idle, about 10 s; it runs no started
		// services, so callers run them when a service start is involved.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			ScreenTestSupport.idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The track info dialog, once its fetch has ended */
	private Dialog trackInfo() throws InterruptedException
	{
		// Requiring title_text as well waits past any earlier dialog state until the filled-in
		// info is shown.
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	private String serve(String path, byte[] body) throws Exception
	{
		// One server serves every path of a test; it starts before any context exists, and
		// createContext still works afterwards.
		if (server == null)
		{
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		// Each path is registered once, and the server answers unregistered paths with 404 on its
		// own.
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Hands the screen a playlist of one type (titles double as descriptions) as its PlaylistManager does after loading one */
	private void handOver(String type, String[] uris, String... titles) throws Exception
	{
		// Every track gets the same type, and the titles array also fills the descriptions.
		String[] types = new String[uris.length];
		Arrays.fill(types, type);
		Audio344503_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(FOLDER, "Sholawat")
				.expand(uris, titles, titles, types).build());
		// The broadcast goes through the application, and running started services lets the screen
		// pass the new playlist to the player.
		device.app.sendBroadcast(new Intent("com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		device.runStartedServices();
	}

	@Test
	public void opensWithItsTracksHandedToThePlayer()
	{
		// The default playlist has three rows; its last item is Tone D.
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Tone G sharp", text(row(0), R.id.row_title));
		assertEquals("Tone D", device.audioService.getPlaylist().getItem(2).title);
	}

	@Test
	public void tappingARowPlaysItAndPlayStartsTheCurrentTrackAgain() throws Exception
	{
		// Tapping row 1 plays it; after a stop, play starts that same current track again,
		// track2.wav.
		tapRow(1);
		assertEquals(AudioService.PlaybackState.Playing, state());
		assertEquals("Tone B", title());
		assertEquals("Playing", text(row(1), R.id.row_state));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		menu(R.id.stop);
		tap(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, state());
		assertEquals("track2.wav", device.audioService.getCurrentItem().uri);
	}

	@Test
	public void pauseBlinksTheTimeUntilPlayResumes() throws Exception
	{
		// Paused time toggles every 500 ms: hidden after one tick, shown after the next.
		tapRow(0);
		tap(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, state());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		ShadowLooper.idleMainLooper(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		ShadowLooper.idleMainLooper(500);
		assertEquals(View.VISIBLE, time.getVisibility());

		// This tick leaves the time hidden, so the shown time afterwards proves that leaving the
		// screen restored it.
		ShadowLooper.idleMainLooper(500);
		// Leaving the screen stops the blinking with the time shown; coming back starts it again
		controller.pause().stop();
		for (int tick = 0; tick < 2; tick++)
		{
			ShadowLooper.idleMainLooper(500);
			assertEquals(View.VISIBLE, time.getVisibility());
		}
		controller.restart().start().resume();
		// The phase after coming back is not fixed, so only a change between two ticks is checked.
		ShadowLooper.idleMainLooper(500);
		int shown = time.getVisibility();
		ShadowLooper.idleMainLooper(500);
		assertNotEquals(shown, time.getVisibility());

		// Play resumes the paused track1 and stops the blinking with the time shown.
		tap(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, state());
		assertEquals("track1.wav", device.audioService.getCurrentItem().uri);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void stopFromTheMenuStopsAndClearsTheTitle() throws Exception
	{
		// Stopping also clears the bar's title and swaps pause back to play.
		tapRow(2);
		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, state());
		assertEquals("", title());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() throws Exception
	{
		// From row 0, next plays row 1 and marks that row Playing, and prev returns to track1.
		tapRow(0);
		tap(R.id.next);
		assertEquals("Tone B", title());
		assertEquals("Playing", text(row(1), R.id.row_state));
		tap(R.id.prev);
		assertEquals("track1.wav", device.audioService.getCurrentItem().uri);
		assertEquals(AudioService.PlaybackState.Playing, state());
	}

	@Test
	public void draggingTheSeekBarSeeksTheTrack() throws Exception
	{
		tapRow(0);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The bar is enabled once a track plays, and its maximum is the track length in
		// milliseconds.
		assertTrue(bar.isEnabled());
		assertEquals(ScreenTestSupport.TRACK_MS, bar.getMax());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 200, true);
		ScreenTestSupport.idle();
		assertEquals(200, device.audioService.getPosition());
		assertEquals(200, bar.getProgress());
	}

	@Test
	public void shuffleAndRepeatByButtonsAndMenuAreKeptAcrossRestarts() throws Exception
	{
		// The repeat indicator's first tap picks repeat-one; the menu then sets repeat-all, and
		// shuffle goes off then on through the menu, ending in SHUFFLE.
		tap(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, device.audioService.getRepeatMode());
		menu(R.id.repeat_mode_all);
		tap(R.id.indicator_shuffle);
		menu(R.id.shuffle_mode_off);
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.PlaylistMode.SHUFFLE, device.audioService.getPlaylistMode());

		// A new support object and screen must still report repeat-all and shuffle, both in the
		// service and as checked menu items.
		controller.pause().stop().destroy();
		device = new ScreenTestSupport();
		screen = device.open(Audio344503.class).get();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.audioService.getRepeatMode());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, device.audioService.getPlaylistMode());
		Menu options = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(options);
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void sharesThePlayingTrackFromTheMenuAndAnyTrackFromItsRow() throws Exception
	{
		// The menu shares the playing row 1, while the row action shares row 2 even though it is
		// not playing.
		tapRow(1);
		menu(R.id.share);
		assertEquals("Listening to Tone B", sharedText());
		rowAction(2, SHARE);
		assertEquals("Listening to Tone D", sharedText());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception
	{
		// An asset's info shows the title and description from resources, with the status and
		// artist views hidden.
		rowAction(0, TRACK_INFO);
		Dialog info = trackInfo();
		assertEquals("Tone G sharp", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("A short placeholder tone in G sharp", text(info.getWindow().getDecorView(), R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception
	{
		// Fields 1, 3, 4, 5 and 6 map to listeners, peak, max, unique and bitrate, and the last
		// field is appended to the title after a blank line.
		serve("/7.html", "<html><body>12,1,30,100,9,128,Artist - Song</body></html>".getBytes("UTF-8"));
		// Only /7.html is registered; the info fetch reads the status page from the same host and
		// port as the stream's URI.
		handOver("stream", new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/stream"}, "Radio");
		rowAction(0, TRACK_INFO);
		View info = trackInfo().getWindow().getDecorView();
		assertEquals("Radio" + NL + NL + "Artist - Song", text(info, R.id.title_text));
		assertEquals("Online" + NL + "Listeners: 12 (unique: 9)" + NL + "Peak listeners: 30" + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps",
				text(info, R.id.shoutcast_text));
	}

	@Test
	public void setsRingtoneAfterBothPermissionsAndNotificationAndAlarmSoundsAtOnce() throws Exception
	{
		// With write-settings denied, the positive button of the explaining dialog opens the
		// write-settings screen for a result.
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		rowAction(0, RINGTONE);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		ScreenTestSupport.idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// Once the setting is allowed and the result arrives, the screen requests storage
		// permission; its grant is then set and delivered by hand.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(RINGTONE, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		device.runStartedServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

		// Both permissions are held, so the notification and alarm sounds are set at once.
		rowAction(1, NOTIFICATION);
		rowAction(2, ALARM);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() throws Exception
	{
		// Even with row 1 playing, this screen reports no current track.
		tapRow(1);
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsThePlaylistAgainWithTheSpinnerMeanwhile() throws Exception
	{
		Playlist before = device.audioService.getPlaylist();
		// The refresh is still pending here, so the saved state asks for the spinner to come back.
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		Bundle saved = new Bundle();
		screen.onSaveInstanceState(saved);
		assertTrue(saved.getBoolean("StartProgressWhenActionReady"));

		// Running the services finishes the refresh: the player holds a new Playlist that is the
		// manager's current one, still with 3 tracks.
		device.runStartedServices();
		Playlist after = device.audioService.getPlaylist();
		assertNotSame(before, after);
		assertSame(Audio344503_PlaylistManager.getCurrentPlaylist(), after);
		assertEquals(3, after.size());
		screen.onSaveInstanceState(saved);
		assertFalse(saved.getBoolean("StartProgressWhenActionReady"));
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFile() throws Exception
	{
		String uri = serve("/song.mp3", new byte[] {1, 2, 3});
		handOver("url", new String[] {uri}, "Song");
		List<DataSource> played = new ArrayList<>();
		// Records each data source the player opens and gives it a 1000 ms duration so playback
		// can prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> played.add(source) ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);
		rowAction(0, DOWNLOAD_PLAY);
		await(() -> device.cacheService.isDownloaded(uri));
		// await() runs no services, so they are run here to start playing the downloaded file; the
		// last source opened must be the cache path.
		device.runStartedServices();
		assertEquals(AudioService.PlaybackState.Playing, state());
		assertEquals(DataSource.toDataSource(device.cacheService.getPath(uri)), played.get(played.size() - 1));
	}

	@Test
	public void downloadsATrackIntoTheCacheAndDeletesIt() throws Exception
	{
		byte[] audio = {1, 2, 3, 4, 5};
		String uri = serve("/song.mp3", audio);
		handOver("url", new String[] {uri}, "Song");
		rowAction(0, DOWNLOAD);
		await(() -> device.cacheService.isDownloaded(uri));
		File file = new File(device.cacheService.getPath(uri));
		// The cached file must match the served bytes exactly.
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));

		rowAction(0, DELETE_CACHE);
		// The file and the downloaded flag are awaited separately, so a failure shows which of
		// them never changed.
		await(() -> !file.exists());
		await(() -> !device.cacheService.isDownloaded(uri));
	}

	@Test
	public void playingTrackAndTrackInfoAreKeptAcrossARotation() throws Exception
	{
		// Row 1 is paused with its info dialog open; after recreate the title, row state, dialog
		// and the blinking of the paused time must all return.
		tapRow(1);
		tap(R.id.pause);
		rowAction(1, TRACK_INFO);
		trackInfo();

		controller.recreate();
		screen = controller.get();
		ScreenTestSupport.idle();
		assertEquals("Tone B", title());
		assertEquals("Paused", text(row(1), R.id.row_state));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("Tone B", text(trackInfo().getWindow().getDecorView(), R.id.title_text));
		ShadowLooper.idleMainLooper(500);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void rotationDuringAnAssetsFetchWhileThePlaylistLoadsDropsTheFetch() throws Exception
	{
		// A no-op executor keeps the info fetch pending, and the stored LOADING status makes the
		// recreated screen see the playlist as still loading.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		rowAction(0, TRACK_INFO);
		device.app.getSharedPreferences("com.fenvevio.sholawatnissasabyan.Audio344503.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		screen = controller.recreate().get();
		// The framework prepares the restored progress dialog again, which Robolectric's shadow leaves undone
		screen.onPrepareDialog(GETTING_TRACK_INFO, screen.onCreateDialog(GETTING_TRACK_INFO));
		assertNull(screen.pendingItem);
	}

	// Rules of this screen

	@Test
	public void aStreamWithoutStatusPageStillShowsItsTitleAndDescription() throws Exception
	{
		// /other creates the server, but /7.html stays unregistered and answers 404, so only the
		// title and description appear.
		serve("/other", new byte[0]);
		handOver("stream", new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/stream"}, "Radio");
		rowAction(0, TRACK_INFO);
		View info = trackInfo().getWindow().getDecorView();
		assertEquals("Radio", text(info, R.id.title_text));
		assertEquals("Radio", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void anAssetsTagsShowAsTheSongUnderItsTitle() throws Exception
	{
		// Every asset file descriptor maps to the data source "asset", so the shadow retriever
		// returns the artist and title added here for any asset row.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nissa");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Sholawat");
		rowAction(2, TRACK_INFO);
		View info = trackInfo().getWindow().getDecorView();
		assertEquals("Tone D" + NL + NL + "Nissa - Sholawat", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void cacheEntriesLeftPlayingAreStoppedWhenTheCacheConnects() throws Exception
	{
		// This URI is never fetched; the test only needs a cache entry left in PLAYING when the
		// cache service reconnects after the restart.
		String uri = "http://127.0.0.1:9/song.mp3";
		handOver("url", new String[] {uri}, "Song");
		device.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
		controller.pause().stop();
		controller.restart().start().resume();
		await(() -> device.cacheService.getState(uri) == CacheItem.CacheState.STOPPED);
	}
}
