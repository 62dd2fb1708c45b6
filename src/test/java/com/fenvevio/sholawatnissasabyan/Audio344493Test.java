/*
 * Robolectric tests that drive the Audio344493 screen through its own views, options menu and row
 * context menus, then check what reaches the audio service, the cache service, the system sound
 * settings, toasts and dialogs. Each test gets a freshly opened screen whose started services have
 * already run. Every helper that clicks or picks an entry then runs the started services again, so
 * the service side has caught up before anything is asserted. Remote tracks come from a loopback
 * HttpServer that a test starts on demand and that is stopped after the test. Work on background
 * threads is waited for with a bounded polling loop that fails the test on timeout.
 */
package com.fenvevio.sholawatnissasabyan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio344493Test
{
	/**
	 * Prefix of the playlist manager's broadcast actions; give() appends
	 * "broadcast.PLAYLIST_LOADED" to it.
	 */
	private static final String M = "com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager.";
	/* The screen's context menu groups */
	private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6, DOWNLOAD_PLAY = 11, DOWNLOAD = 12, DELETE = 19;

	/**
	 * Test support that opens the screen and runs started services, and that exposes the audio
	 * service, the cache service and the application the assertions read.
	 */
	private final ScreenTestSupport s = new ScreenTestSupport();
	/**
	 * Drives the lifecycle (pause, stop, restart, recreate); the rotation tests replace screen
	 * with the instance that recreate() returns.
	 */
	private ActivityController<Audio344493> controller;
	private Audio344493 screen;
	/**
	 * Stays null unless a test calls serve(), so stopServer() only stops a server that was
	 * actually started.
	 */
	private HttpServer server;
	/** The body of the test server's Shoutcast status page, /7.html; null answers 404 */
	private volatile String statusPage;

	/**
	 * Running the started services here hands the three-track playlist to the player before any
	 * test body runs; the first test checks that size of 3.
	 */
	@Before
	public void open() throws Exception
	{
		controller = s.open(Audio344493.class);
		screen = controller.get();
		s.runStartedServices();
	}

	/**
	 * stop(0) closes the listener without waiting, so the port does not outlive the test.
	 */
	@After
	public void stopServer()
	{
		if (server != null)
			server.stop(0);
	}

	/**
	 * The RecyclerView only creates view holders during layout, so it is measured and laid out at
	 * an exact 480 by 800 first; without that, findViewHolderForAdapterPosition returns null and
	 * itemView throws. Only rows that fit in that area can be fetched.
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

	/**
	 * Searches the whole window, so it finds the controls-bar views wherever they sit in the
	 * layout.
	 */
	private String shown(int id)
	{
		return text(screen.getWindow().getDecorView(), id);
	}

	/**
	 * A click can start a service through an intent, so started services are run before the caller
	 * asserts.
	 */
	private void click(int id) throws Exception
	{
		screen.findViewById(id).performClick();
		s.runStartedServices();
	}

	/**
	 * Calls onOptionsItemSelected directly with a bare item, so the menu is never inflated and the
	 * item's visibility or checked state plays no part.
	 */
	private void option(int id) throws Exception
	{
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		s.runStartedServices();
	}

	/** The row's context menu, as a long press builds it */
	private Menu contextMenu(int position)
	{
		// The builder collects whatever the row's context-menu listener adds, the same as a long
		// press would.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		return menu;
	}

	/**
	 * Returns the first item of the group, or null when the group is absent; the no-phone check
	 * relies on that null.
	 */
	private static MenuItem entry(Menu menu, int group)
	{
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		return null;
	}

	/** Picks an entry of the row's context menu */
	private void pick(int position, int group) throws Exception
	{
		// Passes the found entry straight to the screen's handler and then runs started services,
		// as for a click.
		screen.onContextItemSelected(entry(contextMenu(position), group));
		s.runStartedServices();
	}

	/**
	 * Up to 500 rounds, each running started services, idling the main looper so results posted
	 * back get delivered, and sleeping 10 ms, which is roughly 5 s in all; the final assertion
	 * fails the test if the condition never held.
	 */
	private void await(BooleanSupplier done) throws Exception
	{
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			s.runStartedServices();
			ScreenTestSupport.idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Waits for a showing AlertDialog and returns its scroll view, where the info fields live.
	 */
	private View trackInfo() throws Exception
	{
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	/** Starts the test's server: /7.html is the status page, any other path a short audio file */
	private String serve() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Any path other than /7.html gets 4000 zero bytes, the size the download test checks.
		// /7.html gets statusPage, or no body at all while statusPage is null.
		server.createContext("/", exchange -> {
			byte[] body = !exchange.getRequestURI().getPath().equals("/7.html") ? new byte[4000]
					: statusPage != null ? statusPage.getBytes("UTF-8") : null;
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of -1 sends no body, so a missing status page answers a bare 404.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The base URL carries the port the system picked, so callers add paths to it.
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Hands the screen a playlist of one remote track of this type, as its PlaylistManager does */
	private String give(String type) throws IOException
	{
		// The server ignores the file name; any path except /7.html serves the audio body.
		String uri = serve() + "/track.mp3";
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen);
		expander.folderPath = "Audio344493/playlist_820158_245788_344493";
		// The four arrays are parallel: URI, title, description and type, here one track each; the
		// tests pass "url" or "stream" as the type.
		Audio344493_PlaylistManager.setCurrentPlaylist(expander.expand(new String[] {uri}, new String[] {"Remote"},
				new String[] {"A remote track"}, new String[] {type}).build());
		// The broadcast tells the screen that the manager's current playlist changed; idling
		// delivers it on the main looper.
		screen.sendBroadcast(new Intent(M + "broadcast.PLAYLIST_LOADED"));
		ScreenTestSupport.idle();
		return uri;
	}

	// -- Jobs, each from the launcher

	@Test
	public void opensWithItsPlaylistHandedToThePlayer()
	{
		// The default playlist has three tones; rows 0 and 2 are the first and last of them.
		assertEquals("Tone F sharp", text(row(0), R.id.row_title));
		assertEquals("Tone C sharp", text(row(2), R.id.row_title));
		assertEquals(3, s.audioService.getPlaylist().size());
	}

	@Test
	public void tappedTrackPlays() throws Exception
	{
		// Tapping row 1 plays it directly, so the title bar, the row state and the pause button
		// all switch to that track.
		row(1).performClick();
		s.runStartedServices();

		assertTrue(s.audioService.isPlaying());
		assertEquals("Tone A sharp", shown(R.id.track_title));
		assertEquals("Playing", text(row(1), R.id.row_state));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playButtonPlaysTheCurrentTrack() throws Exception
	{
		// With nothing chosen yet, play starts the playlist's current track, which is row 0.
		click(R.id.play);

		assertTrue(s.audioService.isPlaying());
		assertEquals("Tone F sharp", shown(R.id.track_title));
	}

	@Test
	public void pauseBlinksTheTimeUntilResumed() throws Exception
	{
		// While paused the time toggles every 500 ms: hidden after the first tick, shown after the
		// second.
		click(R.id.play);
		click(R.id.pause);
		View time = screen.findViewById(R.id.time_current);

		assertTrue(s.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, time.getVisibility());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, time.getVisibility());
		// The third tick leaves the time hidden, so seeing it shown below proves that leaving the
		// screen restored it.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));

		// Leaving the screen stops the blinking with the time shown; coming back starts it again
		controller.pause().stop();
		for (int tick = 0; tick < 2; tick++)
		{
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(View.VISIBLE, time.getVisibility());
		}
		// After coming back the blink phase is not fixed, so only a change between two ticks is
		// asserted.
		controller.restart().start().resume();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		int shown = time.getVisibility();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(shown, time.getVisibility());

		// Playing again stops the blinking with the time shown.
		click(R.id.play);
		assertTrue(s.audioService.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void stopFromTheMenuEndsPlayback() throws Exception
	{
		click(R.id.play);
		option(R.id.stop);

		assertTrue(s.audioService.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Stopping resets the shown position to 0:00.
		assertEquals("0:00", shown(R.id.time_current));
	}

	@Test
	public void nextAndPreviousMoveThePlayer() throws Exception
	{
		click(R.id.play);
		// Next moves from row 0 to row 1, and prev moves back while playback continues.
		click(R.id.next);
		assertEquals("Tone A sharp", s.audioService.getCurrentItem().title);
		assertEquals("Tone A sharp", shown(R.id.track_title));

		click(R.id.prev);
		assertEquals("Tone F sharp", s.audioService.getCurrentItem().title);
		assertTrue(s.audioService.isPlaying());
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception
	{
		click(R.id.play);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The bar's maximum is the track length in milliseconds as the media shadow reports it.
		assertEquals(ScreenTestSupport.TRACK_MS, bar.getMax());

		// The listener is called with fromUser true, the way a drag reports progress.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 200, true);
		ScreenTestSupport.idle();

		assertEquals(200, s.audioService.getPosition());
		assertEquals(200, bar.getProgress());
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossRestarts() throws Exception
	{
		// The first tap on the repeat indicator picks repeat-one; the menu then sets repeat-all,
		// and shuffle is switched off and back on through the menu, ending in SHUFFLE.
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audioService.getRepeatMode());
		option(R.id.repeat_mode_all);
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		option(R.id.shuffle_mode_off);
		option(R.id.shuffle_mode_on);
		assertEquals(Playlist.PlaylistMode.SHUFFLE, s.audioService.getPlaylistMode());

		// The screen is destroyed and opened again, and the menu is inflated by hand because
		// onPrepareOptionsMenu only sets the checked state of items that already exist.
		controller.pause().stop().destroy();
		screen = s.open(Audio344493.class).get();
		Menu menu = new MenuBuilder(screen);
		screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		screen.onPrepareOptionsMenu(menu);

		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		// Starting from repeat-all, one tap turns repeat off, which shows the kept mode was
		// repeat-all.
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesThePlayingTrackFromTheMenuAndAnyTrackFromItsRow() throws Exception
	{
		click(R.id.play);
		option(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Tone F sharp", share.getStringExtra(Intent.EXTRA_TEXT));

		// A row's share uses that row's title even while another track plays.
		pick(2, SHARE);
		assertEquals("Listening to Tone C sharp", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception
	{
		pick(0, TRACK_INFO);
		View info = trackInfo();

		assertEquals("Tone F sharp", text(info, R.id.title_text));
		assertEquals("A short placeholder tone in F sharp", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception
	{
		// Of the comma-separated fields, the test expects 12 as listeners, 30 as peak, 100 as max,
		// 25 as unique, 128 as bitrate and the last as the song.
		statusPage = "<html><body>12,1,30,100,25,128,Some Artist - Some Song</body></html>";
		give("stream");
		pick(0, TRACK_INFO);
		View info = trackInfo();

		assertTrue(text(info, R.id.title_text).startsWith("Remote"));
		assertTrue(text(info, R.id.title_text).endsWith("Some Artist - Some Song"));
		String status = text(info, R.id.shoutcast_text);
		assertTrue(status, status.startsWith("Online"));
		assertTrue(status, status.contains("Listeners: 12 (unique: 25)") && status.contains("Peak listeners: 30")
				&& status.contains("Max listeners: 100") && status.contains("Bitrate: 128 kbps"));
	}

	@Test
	public void setsRingtoneAfterAskingForBothPermissionsThenAlarmAndNotificationSounds() throws Exception
	{
		// With write-settings denied the screen first explains why in a dialog, and its positive
		// button opens the system write-settings screen for a result.
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		pick(0, RINGTONE);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ScreenTestSupport.idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// Once the setting is allowed, the screen's result handler asks for storage permission
		// using the ringtone group id as the request code.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(RINGTONE, shadowOf(screen).getLastRequestedPermission().requestCode);
		// Robolectric does not answer the permission request, so the grant is set and the result
		// callback is called by hand.
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(RINGTONE, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		s.runStartedServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

		// Both permissions are now held, so the alarm and notification picks set their sounds with
		// no further prompt.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
		pick(1, ALARM);
		pick(2, NOTIFICATION);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() throws Exception
	{
		// Nothing has played yet, so going to the current track only shows a toast.
		option(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsThePlaylistAgainWithTheSpinnerMeanwhile() throws Exception
	{
		Playlist before = s.audioService.getPlaylist();
		// Called without running services so that the refresh is still pending, and the saved
		// state flags that the spinner must come back.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		assertTrue(state.getBoolean("StartProgressWhenActionReady"));

		// Running the services finishes the refresh: the status becomes SAVED, the player holds a
		// new Playlist object with the same tracks, and the flag is cleared.
		s.runStartedServices();
		assertEquals(PlaylistStatus.SAVED, Audio344493_PlaylistManager.getStatus(screen));
		assertFalse(before == s.audioService.getPlaylist());
		assertTrue(before.hasSameTracks(s.audioService.getPlaylist()));
		controller.saveInstanceState(state);
		assertFalse(state.getBoolean("StartProgressWhenActionReady"));
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFile() throws Exception
	{
		String uri = give("url");
		List<DataSource> played = new ArrayList<>();
		// The provider records every data source the media player opens and gives each a 1000 ms
		// duration, so playback can prepare; the last source must be the cached file, not the
		// remote URI.
		ShadowMediaPlayer.setMediaInfoProvider(source -> played.add(source) ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);
		pick(0, DOWNLOAD_PLAY);
		await(() -> s.audioService.isPlaying());
		assertEquals(DataSource.toDataSource(s.cacheService.getPath(uri)), played.get(played.size() - 1));
	}

	@Test
	public void downloadsARemoteTrackIntoTheCacheAndDeletesIt() throws Exception
	{
		String uri = give("url");
		pick(0, DOWNLOAD);
		await(() -> s.cacheService.isDownloaded(uri));
		File file = new File(s.cacheService.getPath(uri));
		// 4000 bytes is exactly the body the test server sends for audio paths.
		assertEquals(4000, file.length());

		pick(0, DELETE);
		await(() -> !file.exists() && !s.cacheService.isDownloaded(uri));
	}

	@Test
	public void rotationKeepsThePlayerStateAndTheTrackInfo() throws Exception
	{
		// Row 1 is played then paused and its info dialog opened, so recreate must restore the
		// paused track, the row state and the dialog.
		row(1).performClick();
		s.runStartedServices();
		click(R.id.pause);
		pick(1, TRACK_INFO);
		trackInfo();

		screen = controller.recreate().get();
		ScreenTestSupport.idle();

		assertEquals("Tone A sharp", shown(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("Paused", text(row(1), R.id.row_state));
		assertEquals("Tone A sharp", text(trackInfo(), R.id.title_text));
	}

	@Test
	public void rotationDuringAnAssetsFetchWhileThePlaylistLoadsDropsTheFetch() throws Exception
	{
		// The no-op executor keeps every AsyncTask from running, so the info fetch stays pending
		// across the recreate.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		pick(0, TRACK_INFO);
		// Writing LOADING as the manager's stored status makes the recreated screen see the
		// playlist as still loading.
		s.app.getSharedPreferences("com.fenvevio.sholawatnissasabyan.Audio344493.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		screen = controller.recreate().get();
		// The framework prepares the restored progress dialog again, which Robolectric's shadow leaves undone
		screen.onPrepareDialog(3, screen.onCreateDialog(3));
		assertNull(screen.pendingTrackItem);
	}

	// -- Rules of this screen

	@Test
	public void cacheStatesFollowThePlayerEachTimeTheCacheServiceConnects() throws Exception
	{
		// After playing row 0, row 1's cache entry is marked PLAYING and row 2's as downloaded;
		// reconnecting the cache service must leave track1 PLAYING, track2 STOPPED and track3 not
		// downloaded.
		click(R.id.play);
		s.cacheService.setState("track2.wav", CacheItem.CacheState.PLAYING);
		s.cacheService.setDownloaded("track3.wav", true);
		controller.pause().stop();
		controller.restart().resume();

		await(() -> s.cacheService.getState("track1.wav") == CacheItem.CacheState.PLAYING
				&& s.cacheService.getState("track2.wav") == CacheItem.CacheState.STOPPED
				&& !s.cacheService.isDownloaded("track3.wav"));
	}

	@Test
	public void liveStreamWithoutAStatusPageShowsOnlyItsTitleAndIsNoSound() throws Exception
	{
		// statusPage stays null, so /7.html answers 404 and the dialog shows only the title, with
		// the status section hidden.
		give("stream");
		pick(0, TRACK_INFO);
		View info = trackInfo();
		assertEquals("Remote", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

		// The permission is granted, so the refusal toast comes from the live stream itself and
		// not from a missing permission.
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		pick(0, ALARM);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void refusedPermissionsSetNoSoundAndNoPhoneOffersNoRingtone() throws Exception
	{
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		// Refusing the explanation dialog must start no write-settings screen; the loop drains
		// every activity started for a result and checks each of them.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		pick(0, RINGTONE);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ScreenTestSupport.idle();
		for (ShadowActivity.IntentForResult started; (started = shadowOf(screen).getNextStartedActivityForResult()) != null; )
			assertNotEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());

		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		pick(0, NOTIFICATION);
		// A denied storage permission leaves the notification sound unset.
		screen.onRequestPermissionsResult(NOTIFICATION, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		s.runStartedServices();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

		// Without a phone the row menu drops the ringtone entry but still offers the notification
		// one.
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		Menu menu = contextMenu(0);
		assertNull(entry(menu, RINGTONE));
		assertNotNull(entry(menu, NOTIFICATION));
	}

	@Test
	public void nextAndPreviousOnlyMoveTheListWhileThePlayerHasAnotherPlaylist() throws Exception
	{
		// The player gets another screen's playlist, so next and prev here only move this list's
		// marker and leave the player stopped on the other playlist at index 0.
		Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(screen);
		other.folderPath = "Audio344470/playlist_820158_245788_344470";
		Playlist elsewhere = other.withTracks(screen, R.array.Audio344470_track_files, R.array.Audio344470_track_titles,
				R.array.Audio344470_track_descriptions, R.array.Audio344470_track_types).build();
		s.audioService.setPlaylist(elsewhere);

		click(R.id.next);
		assertEquals("Stopped", text(row(1), R.id.row_state));
		assertEquals("", text(row(0), R.id.row_state));
		click(R.id.prev);
		// The second prev leaves the marker on row 0, not on row 2.
		click(R.id.prev);
		assertEquals("", text(row(2), R.id.row_state));
		assertEquals("Stopped", text(row(0), R.id.row_state));
		assertTrue(s.audioService.isStopped());
		assertTrue(elsewhere == s.audioService.getPlaylist() && elsewhere.getCurrentIndex() == 0);
	}
}
