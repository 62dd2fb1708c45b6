/*
 * Robolectric tests of the Audio344484 playlist screen, covering playback controls, blinking time,
 * modes, sharing, track info, sound setting, refresh, caching and rotation. Each test calls open()
 * itself. That lets tests first register paths on the local server and then hand the screen a
 * one-track playlist built from those URLs through handOver(). Every action helper runs the
 * services the action started, and await() polls posted work for results that come from background
 * threads. The shuffle test swaps in a new ScreenTestSupport to stand for a fresh app start, so
 * the harness field is not final.
 */
package com.fenvevio.sholawatnissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio344484Test
{
	/**
	 * Prefix of the playlist manager's broadcast action.
	 */
	private static final String P = "com.fenvevio.sholawatnissasabyan.";
	/**
	 * Asset folder of the default playlist, which also serves as its id and as the folder of
	 * playlists built in handOver().
	 */
	private static final String FOLDER = "Audio344484/playlist_820158_245788_344484";
	/**
	 * The storage permission, granted, denied and passed to results by the sound-setting tests.
	 */
	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	private ScreenTestSupport s = new ScreenTestSupport();
	private ActivityController<Audio344484> screen;
	private Audio344484 a;
	private HttpServer server;

	@After
	public void stopServer()
	{
		if (server != null)
			server.stop(0);
	}

	private void open()
	{
		// Opens the screen through the current harness, which the shuffle test replaces before
		// opening again.
		screen = s.open(Audio344484.class);
		a = screen.get();
	}

	private View row(int position)
	{
		// Throws if the row is not laid out, since its view holder is then null.
		return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String text(int id)
	{
		// Looks the view up from the window's decor view, so any view in the screen's window can
		// be found.
		return text(a.getWindow().getDecorView(), id);
	}

	private void tap(View view) throws Exception
	{
		view.performClick();
		// Runs the services queued by the tap, so playback state can be asserted at once.
		s.runStartedServices();
	}

	private void click(int id) throws Exception
	{
		tap(a.findViewById(id));
	}

	private void menu(int id) throws Exception
	{
		// Selects the item directly, whether or not it is visible in the options menu.
		a.onOptionsItemSelected(new RoboMenuItem(id));
		s.runStartedServices();
	}

	/** Long-presses a row and picks the entry of that group from its context menu */
	private void rowMenu(int position, int group) throws Exception
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		row(position).createContextMenu(menu);
		// Picks only the first entry of the group and fails if there is none. Group 6 is info, 4
		// share, 1–3 ringtone/notification/alarm, 11 download and play, 12 download, 19 delete.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
			{
				a.onContextItemSelected(menu.getItem(i));
				s.runStartedServices();
				return;
			}
		fail("no entry of group " + group);
	}

	private interface Check
	{
		/**
		 * Unlike BooleanSupplier, the check may throw, so it can run services while polling.
		 */
		boolean holds() throws Exception;
	}

	/** Runs posted work until the condition holds; fails after 10 s */
	private static void await(Check condition) throws Exception
	{
		// The condition is checked before each round. Each failing round idles the looper and
		// sleeps 10 ms until 10 s have passed.
		for (long end = System.currentTimeMillis() + 10000; !condition.holds(); Thread.sleep(10))
		{
			// The deadline is checked first, so a condition that never holds ends with "timed
			// out".
			assertTrue("timed out", System.currentTimeMillis() < end);
			ScreenTestSupport.idle();
		}
	}

	private Dialog trackInfo(int position) throws Exception
	{
		rowMenu(position, 6);
		// Waits until the screen flags the dialog as shown and has cleared trackInfoItem, meaning
		// the fetch has delivered its result.
		await(() -> a.showingTrackInfo && a.trackInfoItem == null);
		return ShadowDialog.getLatestDialog();
	}

	private static void press(Dialog dialog, int button)
	{
		((AlertDialog) dialog).getButton(button).performClick();
		// Runs the work the button posted.
		ScreenTestSupport.idle();
	}

	private String sharedText()
	{
		// Takes the next started activity, which must be the share chooser's SEND intent.
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static void idleFor(int ms)
	{
		// Advances main-looper time, which drives the blinking and playback position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Serves the body at the path on a local server; returns its URL */
	private String serve(String path, String type, String body) throws Exception
	{
		// One server per test, started at the first call. Later calls only add paths to it.
		if (server == null)
		{
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// A path that was never registered is answered 404 by the JDK server, which the stream
		// test without a status page relies on.
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, bytes.length);
			// Closing the body stream ends the exchange.
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		});
		// The URL uses the server's chosen port, so the status page at /7.html sits on the same
		// host as any stream served here.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Hands the screen a one-track playlist as its PlaylistManager does after loading */
	private void handOver(String uri, String title, String type) throws Exception
	{
		Playlist p = new Playlist.PlaylistExpander(FOLDER, "Remote")
				.expand(new String[] {uri}, new String[] {title}, new String[] {"About " + title}, new String[] {type}).build();
		Audio344484_PlaylistManager.setPlaylist(p);
		// The screen reloads its list on the broadcast the manager sends once loading is done.
		a.sendBroadcast(new Intent(P + "Audio344484.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		s.runStartedServices();
	}

	private void allowWriteSettings(boolean allowed)
	{
		// MODE_ERRORED makes the screen ask for write settings. MODE_ALLOWED lets it go straight
		// to the storage check.
		shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), a.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Whether the refresh spinner is on, or waits for the menu's refresh item (kept across a rotation) */
	private boolean spinnerAsked()
	{
		Bundle state = new Bundle();
		// The flag is saved so the spinner can be restored after a rotation.
		a.onSaveInstanceState(state);
		return state.getBoolean("StartProgressWhenActionReady");
	}

	@Test
	public void opensWithItsPlaylistFromTheLauncher()
	{
		open();

		assertEquals(a.getString(R.string.Audio344484_activity_title), a.getSupportActionBar().getTitle().toString());
		assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
		// The default playlist is Tone F, Tone A, Tone C.
		assertEquals("Tone F", text(row(0), R.id.row_title));
		assertEquals("Tone C", text(row(2), R.id.row_title));
		// The playback service is given the screen's playlist at open, with the asset folder as
		// its id.
		assertEquals(FOLDER, s.audioService.getPlaylist().id);
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void playsWithPlayAndByTappingATrack() throws Exception
	{
		open();

		click(R.id.play);
		assertTrue(s.audioService.isPlaying());
		assertEquals("Tone F", text(a.findViewById(R.id.music_controls), R.id.track_title));
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());

		// Tapping another row switches the playing track, and the row shows the Playing state.
		tap(row(2));
		assertEquals("Tone C", s.audioService.getNowPlayingText());
		assertEquals("Tone C", text(R.id.track_title));
		assertEquals("Playing", text(row(2), R.id.row_state));
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes() throws Exception
	{
		open();
		tap(row(1));
		// 100 ms of playback so the paused position is above zero.
		idleFor(100);
		click(R.id.pause);
		int paused = s.audioService.getPosition();
		assertTrue(paused > 0);
		assertTrue(s.audioService.isPaused());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
		View time = a.findViewById(R.id.time_current);
		// Paused, the time toggles every 500 ms: hidden, shown, hidden.
		idleFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		idleFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());

		// Leaving the screen stops the blinking with the time shown; coming back starts it again
		screen.pause().stop();
		for (int tick = 0; tick < 2; tick++)
		{
			idleFor(500);
			assertEquals(View.VISIBLE, time.getVisibility());
		}
		// Back on screen the blinking resumes, so two readings 500 ms apart differ.
		screen.restart().start().resume();
		idleFor(500);
		int shown = time.getVisibility();
		idleFor(500);
		assertNotEquals(shown, time.getVisibility());

		click(R.id.play);
		assertTrue(s.audioService.isPlaying());
		// Play resumes the same track at or past the paused position, rather than restarting the
		// list.
		assertEquals(1, s.audioService.getPlaylist().getCurrentIndex());
		assertTrue(s.audioService.getPosition() >= paused);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void stopFromTheMenuEndsPlayback() throws Exception
	{
		open();
		tap(row(1));

		menu(R.id.stop);
		assertTrue(s.audioService.isStopped());
		// After stop the title is cleared, play is shown and the time reads "0:00".
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() throws Exception
	{
		open();
		click(R.id.play);

		// From Tone F, next gives A then C, and previous returns to A.
		click(R.id.next);
		assertEquals("Tone A", text(R.id.track_title));
		click(R.id.next);
		assertEquals("Tone C", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone A", text(R.id.track_title));
		assertTrue(s.audioService.isPlaying());
	}

	@Test
	public void draggingTheSeekBarSeeksOnlyForTheUser() throws Exception
	{
		open();
		tap(row(0));
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		assertEquals(ScreenTestSupport.TRACK_MS, bar.getMax());

		// A change from the user seeks the service, and the bar then shows the new position.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 200, true);
		ScreenTestSupport.idle();
		assertEquals(200, s.audioService.getPosition());
		assertEquals(200, bar.getProgress());

		// A change not from the user, such as a progress update, leaves the position at 200.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, false);
		assertEquals(200, s.audioService.getPosition());
	}

	@Test
	public void shuffleAndRepeatByButtonsAndMenuAreKeptAcrossRestarts() throws Exception
	{
		open();
		click(R.id.indicator_shuffle);
		assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// One click from off means repeat one track.
		click(R.id.indicator_repeat);
		assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audioService.getRepeatMode());
		// The menu then sets repeat all, while shuffle stays on.
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.PlaylistMode.SHUFFLE, s.audioService.getPlaylistMode());
		screen.pause().stop().destroy();

		// A new harness stands for a fresh app start, so the modes can only come back from
		// storage.
		s = new ScreenTestSupport();
		open();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audioService.getRepeatMode());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, s.audioService.getPlaylistMode());
		Menu options = shadowOf(a).getOptionsMenu();
		// The check marks are only set when the menu is prepared.
		a.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());

		// From all tracks, the next click of the cycle turns repeat off.
		click(R.id.indicator_repeat);
		assertEquals(a.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesFromTheMenuAndFromARow() throws Exception
	{
		open();
		// With nothing playing, the menu shares the first track.
		menu(R.id.share);
		assertEquals("Listening to Tone F", sharedText());

		tap(row(1));
		menu(R.id.share);
		assertEquals("Listening to Tone A", sharedText());

		// A row's share names that row's track (Tone C), not the playing one (Tone A).
		rowMenu(2, 4);
		assertEquals("Listening to Tone C", sharedText());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception
	{
		open();

		Dialog info = trackInfo(0);
		assertTrue(info.isShowing());
		assertEquals("Tone F", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("A short placeholder tone in F", text(info.getWindow().getDecorView(), R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		// An asset with no tags hides the artist, and hides the stream status as well.
		assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());

		// Closing the dialog clears the flag that would restore it after a rotation.
		press(info, DialogInterface.BUTTON_POSITIVE);
		assertFalse(a.showingTrackInfo);
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception
	{
		String live = serve("/live", "audio/mpeg", "");
		// The stream's status page on the same server. The song field keeps its own comma ("Artist
		// - Song, live"), so the text after the sixth comma is kept whole.
		serve("/7.html", "text/html", "<html><body>3,1,7,50,2,128,Artist - Song, live</body></html>");
		open();
		// Replaces the default playlist with the single stream.
		handOver(live, "Radio", "stream");

		Dialog info = trackInfo(0);
		// Title, a blank line, then the song from the status page.
		assertEquals("Radio\n\nArtist - Song, live", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Online\nListeners: 3 (unique: 2)\nPeak listeners: 7\nMax listeners: 50\nBitrate: 128 kbps",
				text(info.getWindow().getDecorView(), R.id.shoutcast_text));
		assertEquals("About Radio", text(info.getWindow().getDecorView(), R.id.description_text));
	}

	@Test
	public void liveStreamWithoutAStatusPageShowsTitleAndDescriptionOnly() throws Exception
	{
		String live = serve("/live", "audio/mpeg", "");
		open();
		handOver(live, "Radio", "stream");

		Dialog info = trackInfo(0);
		// Without a status page (404) only the title is shown and the status heading is hidden.
		// The description is still visible.
		assertEquals("Radio", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
	}

	@Test
	public void setsARingtoneAfterTheWriteSettingsAndStoragePrompts() throws Exception
	{
		open();
		allowWriteSettings(false);

		rowMenu(1, 1);
		// The positive button of the explanation opens the write-settings screen for a result.
		press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		allowWriteSettings(true);
		// With write settings now allowed, the result moves on to requesting storage.
		shadowOf(a).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		assertEquals(STORAGE[0], shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		// No service starts before storage is granted.
		assertNull(shadowOf(s.app).peekNextStartedService());

		shadowOf(s.app).grantPermissions(STORAGE);
		// Robolectric does not deliver permission results, so the grant is passed in using the
		// code the screen requested with.
		a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, STORAGE,
				new int[] {PackageManager.PERMISSION_GRANTED});
		s.runStartedServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void setsANotificationSoundAtOnceWhenAllowedAndNoAlarmWhenStorageIsRefused() throws Exception
	{
		open();
		shadowOf(s.app).grantPermissions(STORAGE);
		// With storage already granted and write settings not set to errored, the notification
		// sound is set without any prompt.
		rowMenu(0, 2);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));

		shadowOf(s.app).denyPermissions(STORAGE);
		rowMenu(2, 3);
		// The alarm's storage request is refused.
		a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, STORAGE,
				new int[] {PackageManager.PERMISSION_DENIED});
		// A later grant under code 3 starts no service either, and no alarm is set.
		a.onRequestPermissionsResult(3, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
		assertNull(shadowOf(s.app).peekNextStartedService());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void liveStreamIsNotSetAsASound() throws Exception
	{
		open();
		handOver(serve("/live", "audio/mpeg", ""), "Radio", "stream");
		shadowOf(s.app).grantPermissions(STORAGE);

		// Group 3 is the alarm entry. A stream is refused with a toast, and no service is started.
		rowMenu(0, 3);
		assertEquals("A live stream can't be set as the " + a.getString(R.string.alarm_sound), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(s.app).peekNextStartedService());
	}

	@Test
	public void goToCurrentTrackOnlySaysThereIsNone() throws Exception
	{
		open();
		tap(row(1));

		// Even with a track playing, the menu only reports that there is no current track.
		menu(R.id.goto_current_track);
		assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsThePlaylistAgainWithTheSpinnerMeanwhile() throws Exception
	{
		open();
		Playlist before = s.audioService.getPlaylist();

		// The refresh item is handled even though it is selected directly.
		assertTrue(a.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		// While the reload runs, the spinner is asked for.
		assertTrue(spinnerAsked());
		s.runStartedServices();

		assertFalse(spinnerAsked());
		Playlist expanded = Audio344484_PlaylistManager.getPlaylist();
		// The reload produces a new playlist object that matches the old one. The playback service
		// then holds that same new instance.
		assertTrue(expanded != before && expanded.isSameAs(before));
		assertEquals(3, expanded.size());
		assertTrue(s.audioService.getPlaylist() == expanded);
		assertEquals("Tone A", text(row(1), R.id.row_title));
	}

	@Test
	public void downloadsIntoTheCacheAndDeletes() throws Exception
	{
		String song = serve("/song.mp3", "audio/mpeg", "ID3 not really a song");
		open();
		handOver(song, "Song", "url");

		// Group 12 downloads the served song into the cache on another thread.
		rowMenu(0, 12);
		await(() -> s.cacheService.getItem(song).downloaded);
		File file = new File(s.cacheService.getPath(song));
		// The cached file has the served body's length.
		assertEquals("ID3 not really a song".length(), file.length());

		// Group 19 deletes it. Both the file and the downloaded flag must go.
		rowMenu(0, 19);
		await(() -> !file.exists() && !s.cacheService.getItem(song).downloaded);
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFile() throws Exception
	{
		String song = serve("/song.mp3", "audio/mpeg", "ID3 not really a song");
		open();
		handOver(song, "Song", "url");
		List<DataSource> played = new ArrayList<>();
		// Records each source the player opens, while every track still decodes as 1 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> played.add(source) ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);

		// Group 11 downloads and then plays. The last source opened must be the cached file.
		rowMenu(0, 11);
		await(() -> s.cacheService.getItem(song).downloaded);
		s.runStartedServices();
		assertTrue(s.audioService.isPlaying());
		assertEquals(DataSource.toDataSource(s.cacheService.getPath(song)), played.get(played.size() - 1));
	}

	@Test
	public void cacheStatusOnReconnectDropsAMissingFileAndStartsQueuedDownloads() throws Exception
	{
		String song = serve("/song.mp3", "audio/mpeg", "bytes");
		open();
		handOver(song, "Song", "url");
		// Marks the song as downloaded though no file exists, and queues it for download.
		s.cacheService.setDownloaded(song, true);
		s.cacheService.setState(song, CacheItem.CacheState.QUEUED);
		screen.pause().stop();

		screen.restart().start().resume();
		// On return the screen finds the file missing and clears the flag. The queued download
		// then runs in the services and sets it again.
		await(() -> !s.cacheService.getItem(song).downloaded);
		await(() -> {
			s.runStartedServices();
			return s.cacheService.getItem(song).downloaded;
		});
	}

	@Test
	public void rotationDuringAnAssetsFetchWhileThePlaylistLoadsDropsTheFetch() throws Exception
	{
		open();
		// Swallowing every AsyncTask leaves the info fetch started by the next line pending.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		rowMenu(0, 6);
		// Marks the playlist as loading in the manager's preferences before recreating the screen.
		s.app.getSharedPreferences("com.fenvevio.sholawatnissasabyan.Audio344484.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		a = screen.recreate().get();
		// The framework prepares the restored progress dialog again, which Robolectric's shadow leaves undone
		a.onPrepareDialog(3, a.onCreateDialog(3));
		// Preparing the restored progress dialog while loading drops the pending info item.
		assertNull(a.trackInfoItem);
	}

	@Test
	public void keepsPlaybackAndTrackInfoAcrossARotation() throws Exception
	{
		open();
		tap(row(1));
		// Opens info for Tone C while Tone A plays.
		trackInfo(2);

		a = screen.recreate().get();
		ScreenTestSupport.idle();
		// After recreation the controls still follow the playing track, and the info dialog for
		// the other row is showing again.
		assertEquals("Tone A", text(R.id.track_title));
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
		assertTrue(a.findViewById(R.id.seekbar).isEnabled());
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Tone C", text(info.getWindow().getDecorView(), R.id.title_text));
	}
}
