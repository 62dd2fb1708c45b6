/*
 * Robolectric tests of the Audio344470 playlist screen. They drive it through its views, its
 * options menu and its row context menus, then read the results back from the playback and cache
 * services held by ScreenTestSupport. Each test gets a fresh screen from open(), where every track
 * is made to decode as 65 s long. Each helper performs a click or menu pick and then runs the
 * services that action started, so their state can be asserted at once. Tests that need remote
 * tracks call serve(), which starts a local HTTP server and broadcasts a three-track playlist to
 * the screen. stopServer() shuts that server down after each test.
 */
package com.fenvevio.sholawatnissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio344470Test
{
	/**
	 * Prefix of the broadcast action and the preferences file name that the screen's playlist
	 * manager uses.
	 */
	private static final String P = "com.fenvevio.sholawatnissasabyan.";
	/**
	 * Asset folder of the screen's playlist, also used to open an asset's descriptor directly.
	 */
	private static final String FOLDER = "Audio344470/playlist_820158_245788_344470";
	/** Context menu actions (group ids) */
	private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, INFO = 6, DOWNLOAD_PLAY = 11,
			DOWNLOAD = 12, CANCEL = 13, PLAY = 14, PAUSE = 16, STOP = 17, RESTART = 18, DELETE = 19;

	/**
	 * Shared harness: it opens the screen and exposes the playback service, the cache service and
	 * the application.
	 */
	private final ScreenTestSupport s = new ScreenTestSupport();
	private ActivityController<Audio344470> c;
	private Audio344470 a;
	private HttpServer server;

	@Before
	public void open()
	{
		// Every track decodes as 65 s long
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		// The screen is created and brought up by the harness before each test, so every test
		// starts on a showing screen.
		c = s.open(Audio344470.class);
		a = c.get();
	}

	@After
	public void stopServer()
	{
		// Clears static DataSource state, such as the descriptor transform set by the asset
		// track-info test, so it cannot leak into the next test.
		DataSource.reset();
		// Only tests that called serve() have a server to stop.
		if (server != null)
			server.stop(0);
	}

	private RecyclerView list()
	{
		// The playlist's RecyclerView, whose adapter holds one row per track.
		return (RecyclerView) a.findViewById(R.id.recycler);
	}

	private View row(int position)
	{
		// findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
		// throws for such a row.
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception
	{
		// A click that starts a service only queues its intent under Robolectric.
		a.findViewById(id).performClick();
		// Running the queued services here lets assertions see the new playback state.
		s.runStartedServices();
	}

	private void tap(int position) throws Exception
	{
		// Tapping a row plays its track, and the queued service work is then run, as in click().
		row(position).performClick();
		s.runStartedServices();
	}

	/** The groups of the context menu that a long press on the row opens */
	private List<Integer> menuOf(int position)
	{
		// Builds the context menu the way a long press would, without showing it.
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		row(position).createContextMenu(menu);
		List<Integer> groups = new ArrayList<>();
		// Group ids are collected in menu order, so tests can compare against an exact ordered
		// list.
		for (int i = 0; i < menu.size(); i++)
			groups.add(menu.getItem(i).getGroupId());
		return groups;
	}

	private void choose(int position, int group) throws Exception
	{
		// Every entry whose group matches is selected. A group that is missing selects nothing,
		// and the call still returns normally.
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				a.onContextItemSelected(menu.getItem(i));
		// Posted work runs before the services, because a choice may post the work that starts
		// them.
		ScreenTestSupport.idle();
		s.runStartedServices();
	}

	private static void until(BooleanSupplier done) throws InterruptedException
	{
		// Polls up to 1000 times, each time idling the main looper and sleeping 10 ms. That gives
		// background threads such as downloads or page fetches about 10 s.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
		{
			ScreenTestSupport.idle();
			Thread.sleep(10);
		}
		// Failing here means the condition never held within the polling budget.
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Serves a status page at /7.html (404 when page is null) and an audio file elsewhere, and hands
	 * the screen a playlist of an asset, that file and a live stream on the server, as its manager does.
	 */
	private String serve(String page) throws Exception
	{
		// Port 0 lets the system pick a free port, read back on the next lines from the server's
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only /7.html is treated as the status page. Every other path, including /song.mp3
			// and /live, gets the same audio body.
			boolean status = exchange.getRequestURI().getPath().equals("/7.html");
			// With a null page the body is the text "null", sent under a 404 status.
			byte[] body = (status ? String.valueOf(page) : "ID3 audio").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/mpeg");
			// Every other path answers 200 with the fixed audio body.
			exchange.sendResponseHeaders(status && page == null ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Base URL of the server, which also hosts the stream's status page at /7.html.
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Expands a playlist rooted at the screen's asset folder, in the same way the playlist
		// manager would.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(a);
		expander.folderPath = FOLDER;
		// Tracks are an asset (Tone E), the served file and the live stream. Only the stream gets
		// a description ("On air"), and the type strings decide how each row is treated.
		Audio344470_PlaylistManager.setCurrentPlaylist(expander.expand(new String[] {"track1.wav", base + "/song.mp3", base + "/live"},
				new String[] {"Tone E", "Song", "Live"}, new String[] {"", "", "On air"}, new String[] {"asset", "url", "stream"}).build());
		// The screen reloads its list when it receives this broadcast, which the manager sends
		// after loading.
		a.sendBroadcast(new Intent(P + "Audio344470.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		ScreenTestSupport.idle();
		s.runStartedServices();
		return base;
	}

	/** The track info dialog, once it shows */
	private static Dialog trackInfo() throws InterruptedException
	{
		// Waits for a showing support AlertDialog. That skips the progress dialog shown while the
		// info is being fetched.
		until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id)
	{
		// Reads a text field from inside a dialog rather than from the screen.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Presses a button of the permission dialog that shows */
	private static void answer(int button)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Runs whatever the button press posted, such as starting the settings activity or
		// requesting a permission.
		ScreenTestSupport.idle();
	}

	private void allowWriteSettings(boolean allowed)
	{
		// MODE_ERRORED makes the screen treat the system write-settings permission as not granted,
		// so it has to ask the user first.
		shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				a.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private Uri sound(int type)
	{
		// The system default for the given sound type, or null while none has been set.
		return RingtoneManager.getActualDefaultRingtoneUri(a, type);
	}

	@Test
	public void opensWithItsTitleAndTracks()
	{
		// The default playlist from the assets has three tracks, with Tone G second.
		assertEquals(a.getString(R.string.Audio344470_activity_title), a.getTitle().toString());
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Tone G", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
		// The seek bar stays disabled until a track is playing.
		assertFalse(a.findViewById(R.id.seekbar).isEnabled());
		// The refresh item is absent from the options menu at start.
		assertNull(shadowOf(a).getOptionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void tappedTrackPlaysAndTheControlsFollowTheService() throws Exception
	{
		tap(1);

		assertTrue(s.audioService.isPlaying());
		assertEquals("Tone G", s.audioService.getCurrentItem().title);
		assertEquals("Tone G", text(R.id.track_title));
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		// 65000 comes from the media info provider set in open(). 65 s is formatted as "1:05".
		assertEquals(65000, bar.getMax());
		assertEquals("1:05", text(R.id.time_total));
		// Only one of play and pause is visible at a time, and it follows the service's state.
		assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
		assertEquals("Playing", ((TextView) row(1).findViewById(R.id.row_state)).getText().toString());
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes() throws Exception
	{
		tap(0);
		click(R.id.pause);
		assertTrue(s.audioService.isPaused());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
		// After 500 ms of looper time the paused time has blinked to hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());

		// Leaving the screen stops the blinking with the time shown; coming back starts it again
		View time = a.findViewById(R.id.time_current);
		// Pause and stop the activity, then check over two 500 ms ticks that the time stays
		// visible.
		c.pause().stop();
		for (int tick = 0; tick < 2; tick++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(View.VISIBLE, time.getVisibility());
		}
		// The restarted screen must resume blinking, so two readings taken 500 ms apart differ.
		c.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int shown = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(shown, time.getVisibility());

		// Play after pause resumes the same track (Tone E) instead of starting another, and shows
		// the time steadily again.
		click(R.id.play);

		assertTrue(s.audioService.isPlaying());
		assertEquals("Tone E", s.audioService.getCurrentItem().title);
		assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void playButtonStartsTheListAndTheMenuStopsIt() throws Exception
	{
		// With nothing playing, play starts at the first track.
		click(R.id.play);
		assertEquals("Tone E", text(R.id.track_title));
		assertTrue(s.audioService.isPlaying());
		shadowOf(a).clickMenuItem(R.id.stop);
		s.runStartedServices();

		assertTrue(s.audioService.isStopped());
		// Stopping clears the title and resets the current time to "0:00".
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() throws Exception
	{
		// From Tone E, next gives Tone G and then Tone B. Going back from B lands on G again, and
		// playback keeps running.
		tap(0);
		click(R.id.next);
		assertEquals("Tone G", text(R.id.track_title));
		click(R.id.next);
		click(R.id.prev);
		assertEquals("Tone G", s.audioService.getCurrentItem().title);
		assertTrue(s.audioService.isPlaying());
	}

	@Test
	public void draggingTheBarSeeksTheTrack() throws Exception
	{
		tap(0);
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser set to true, as a drag by the user would.
		// 30000 ms then shows as "0:30".
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		ScreenTestSupport.idle();

		assertEquals(30000, s.audioService.getPosition());
		assertEquals("0:30", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatByButtonsAndMenuAreKeptAcrossRestarts() throws Exception
	{
		tap(0);
		// Each toggle is shown in a toast and applied to the playback service.
		click(R.id.indicator_shuffle);
		assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, s.audioService.getPlaylistMode());
		// Repeat clicks cycle off → one track → all tracks → off. The second and third clicks
		// below therefore come back to off.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audioService.getRepeatMode());
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals(a.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		// The menu sets the repeat mode directly, with no cycling.
		shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audioService.getRepeatMode());
		// Destroying the screen ends this harness's session, so the next one has to restore the
		// modes from storage.
		c.pause().stop().destroy();

		// The app starts again, with a new playback service
		ScreenTestSupport again = new ScreenTestSupport();
		a = again.open(Audio344470.class).get();
		Menu menu = shadowOf(a).getOptionsMenu();
		// The check marks are only set when the menu is prepared.
		a.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		// Playing a track hands the stored modes to the new playback service.
		row(0).performClick();
		again.runStartedServices();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, again.audioService.getRepeatMode());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, again.audioService.getPlaylistMode());
	}

	@Test
	public void sharesTheTrackPlayingAndARowsTrack() throws Exception
	{
		tap(0);
		// The menu shares the playing track as "Listening to " plus its title.
		shadowOf(a).clickMenuItem(R.id.share);
		Intent shared = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Tone E", shared.getStringExtra(Intent.EXTRA_TEXT));

		// A row's menu shares that row's track instead (Tone B at row 2), even while Tone E plays.
		choose(2, SHARE);
		assertEquals("Listening to Tone B", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackTellsThereIsNone()
	{
		// With nothing playing there is no current track, and only a toast appears.
		shadowOf(a).clickMenuItem(R.id.goto_current_track);
		assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsAndStaysAcrossARotation() throws Exception
	{
		// Keys descriptor-based sources by what ScreenTestSupport.content returns, so metadata
		// added for this opening of the asset is found when the screen opens it again.
		DataSource.setFileDescriptorTransform(ScreenTestSupport::content);
		try (AssetFileDescriptor fd = a.getAssets().openFd(FOLDER + "/track1.wav"))
		{
			DataSource track = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nissa");
			ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
		}
		tap(0);
		choose(0, INFO);

		Dialog info = trackInfo();
		assertEquals("Tone E", text(info, R.id.title_text));
		assertEquals("Nissa", text(info, R.id.artist_text));
		assertEquals("2017", text(info, R.id.year_text));
		// No album tag was added, so the album heading is hidden. An asset has no status page, so
		// the stream status is hidden too.
		assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("A short placeholder tone in E", text(info, R.id.description_text));

		// Recreation must keep both the info dialog flag and the playing track.
		a = c.recreate().get();
		ScreenTestSupport.idle();
		assertTrue(a.showingTrackInfo);
		// The framework shows a managed dialog again, which Robolectric's shadow leaves undone
		a.showDialog(2);
		// The dialog shown after recreation is a new instance that holds the same content.
		assertNotSame(info, info = trackInfo());
		assertEquals("Tone E", text(info, R.id.title_text));
		assertEquals("Nissa", text(info, R.id.artist_text));
		assertEquals("Tone E", text(R.id.track_title));
	}

	@Test
	public void rotationDuringAnAssetsFetchWhileThePlaylistLoadsDropsTheFetch() throws Exception
	{
		// Swallowing every AsyncTask leaves the info fetch started by the next line pending.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		choose(0, INFO);
		// Marks the playlist as loading in the manager's preferences before the screen is
		// recreated.
		s.app.getSharedPreferences(P + "Audio344470.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		a = c.recreate().get();
		// The framework prepares the restored progress dialog again, which Robolectric's shadow leaves undone
		a.onPrepareDialog(3, a.onCreateDialog(3));
		// Preparing the restored progress dialog while the playlist is loading drops the pending
		// info item.
		assertNull(a.pendingTrackInfoItem);
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception
	{
		// The status page is a comma-separated line inside the body, and its fields feed the
		// stream lines below.
		serve("<html><body>3,1,10,100,5,128,Artist - Song</body></html>");
		choose(2, INFO);

		Dialog info = trackInfo();
		String nl = System.lineSeparator();
		// The title is the track's title, a blank line, then the song named on the status page.
		assertEquals("Live" + nl + nl + "Artist - Song", text(info, R.id.title_text));
		assertEquals(String.join(nl, "Online", "Listeners: 3 (unique: 5)", "Peak listeners: 10", "Max listeners: 100", "Bitrate: 128 kbps"),
				text(info, R.id.shoutcast_text));
		assertEquals("On air", text(info, R.id.description_text));
		// A stream has no artist tag, so that field is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void setsARingtoneThroughTheWriteSettingsAndStoragePermissionFlows() throws Exception
	{
		allowWriteSettings(false);
		// Write settings refused, so choosing a ringtone first shows an explanation dialog.
		choose(0, RINGTONE);
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The settings screen is opened for this package only.
		assertEquals("package:" + a.getPackageName(), settings.getDataString());

		allowWriteSettings(true);
		// Returning from settings with the permission now allowed moves on to the storage request,
		// which uses code 1 for a ringtone.
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
		// Robolectric does not deliver a permission result itself, so the grant is made and the
		// result passed in by hand.
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		a.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		s.runStartedServices();
		assertNotNull(sound(RingtoneManager.TYPE_RINGTONE));

		// With both permissions held, the notification and alarm are set at once without any
		// prompt.
		choose(1, NOTIFICATION);
		choose(2, ALARM);
		assertNotNull(sound(RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(sound(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void refusedPermissionsSetNoSound() throws Exception
	{
		allowWriteSettings(false);
		choose(0, RINGTONE);
		// Declining the explanation opens no settings screen.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(a).getNextStartedActivity());

		choose(0, RINGTONE);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Cancelling the settings screen ends the flow before storage is requested.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(a).getLastRequestedPermission());

		// Storage refused, once after the app's explanation
		allowWriteSettings(true);
		// With a rationale due, the screen explains the storage request before making it.
		shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		choose(0, NOTIFICATION);
		assertEquals(a.getString(R.string.file_save_permission_request),
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		// The notification's storage request uses code 2.
		assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
		a.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		s.runStartedServices();

		// Neither the refused ringtone nor the refused notification was set.
		assertNull(sound(RingtoneManager.TYPE_RINGTONE));
		assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void refreshExpandsThePlaylistAgainThroughItsManager() throws Exception
	{
		PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
		AudioItem before = adapter.getItem(0);
		// The refresh item is selected directly, because it is not in the menu shown at start.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		Bundle state = new Bundle();
		c.saveInstanceState(state);
		// While the manager reloads, the saved state asks for the refresh spinner.
		assertTrue(state.getBoolean("StartProgressWhenActionReady"));

		// Running the manager's service finishes the reload.
		s.runStartedServices();

		// The adapter holds new item objects with the same content, three rows led by Tone E.
		assertNotSame(before, adapter.getItem(0));
		assertEquals("Tone E", adapter.getItem(0).title);
		assertEquals(3, adapter.getItemCount());
		c.saveInstanceState(state);
		// Once the reload is done the spinner is no longer asked for, and the status is SAVED.
		assertFalse(state.getBoolean("StartProgressWhenActionReady"));
		assertEquals(PlaylistStatus.SAVED, Audio344470_PlaylistManager.getStatus(a));
	}

	@Test
	public void downloadsARemoteTrackIntoTheCacheAndDeletesIt() throws Exception
	{
		// The status page is not used here. Row 1 is the served song.
		String uri = serve(null) + "/song.mp3";
		choose(1, DOWNLOAD);
		// The download runs on another thread, so the test polls until the cache marks the file
		// done.
		until(() -> s.cacheService.isDownloaded(uri));
		File file = new File(s.cacheService.getPath(uri));
		// The cached file holds exactly the body served for /song.mp3.
		assertEquals("ID3 audio", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		choose(1, DELETE);
		// Deleting removes both the file and the cache's downloaded flag.
		until(() -> !file.exists() && !s.cacheService.isDownloaded(uri));
	}

	@Test
	public void downloadAndPlayPlaysTheTrackFromItsCachedFile() throws Exception
	{
		String uri = serve(null) + "/song.mp3";
		List<DataSource> played = new ArrayList<>();
		// Records every source the player opens. add() always returns true here, so each source
		// still decodes as 65 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> played.add(source) ? new ShadowMediaPlayer.MediaInfo(65000, 0) : null);
		choose(1, DOWNLOAD_PLAY);
		until(() -> s.cacheService.isDownloaded(uri));
		// Runs the playback work queued once the download finished.
		s.runStartedServices();
		assertTrue(s.audioService.isPlaying());
		// The last source opened must be the cached file, not the remote URL.
		assertEquals(DataSource.toDataSource(s.cacheService.getPath(uri)), played.get(played.size() - 1));
	}

	@Test
	public void rowMenuOffersDownloadsForRemoteFilesAndControlsForTheCurrentTrack() throws Exception
	{
		serve(null);
		tap(0);

		// The playing asset row gets playback controls. Only the remote file gets download
		// entries, and the live stream gets just the first five. Info comes first though its group
		// id is 6.
		assertEquals(Arrays.asList(INFO, RINGTONE, NOTIFICATION, ALARM, SHARE, PLAY, PAUSE, STOP, RESTART), menuOf(0));
		assertEquals(Arrays.asList(INFO, RINGTONE, NOTIFICATION, ALARM, SHARE, DOWNLOAD_PLAY, DOWNLOAD, CANCEL, DELETE), menuOf(1));
		assertEquals(Arrays.asList(INFO, RINGTONE, NOTIFICATION, ALARM, SHARE), menuOf(2));
	}

	@Test
	public void rowControlsPauseRestartAndStopTheCurrentTrack() throws Exception
	{
		tap(0);
		choose(0, PAUSE);
		assertTrue(s.audioService.isPaused());
		choose(0, PLAY);
		assertTrue(s.audioService.isPlaying());
		// The seek moves the position to 20 s so the restart can be checked.
		s.audioService.seekTo(20000);
		choose(0, RESTART);
		// Restart puts the position back near zero, under 1 s.
		assertTrue(s.audioService.getPosition() < 1000);
		choose(0, STOP);
		assertTrue(s.audioService.isStopped());
	}

	@Test
	public void liveStreamsAndMissingStorageAreNotSetAsSounds() throws Exception
	{
		serve(null);
		allowWriteSettings(true);
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		choose(2, RINGTONE);
		// A stream row is refused with a toast naming the sound type.
		assertEquals("A live stream can't be set as the " + a.getString(R.string.ringtone), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(0, ALARM);
		// With storage unmounted an asset cannot be set either, and the alarm stays unset.
		assertEquals("No external storage to set the " + a.getString(R.string.alarm_sound), ShadowToast.getTextOfLatestToast());
		assertNull(sound(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void unreadableStatusPageShowsNoTrackInfo() throws Exception
	{
		serve(null);
		// The status page answers 404, so there is no info to show.
		choose(2, INFO);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Robolectric's removeDialog forgets the dialog without dismissing it
		until(() -> shadowOf(a).getDialogById(3) == null);
		// No info dialog follows. The latest dialog is still the progress dialog, removed under id
		// 3.
		assertSame(progress, ShadowDialog.getLatestDialog());
	}
}
