package com.fenvevio.sholawatnissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio344470Test
{
	private static final String P = "com.fenvevio.sholawatnissasabyan.";
	private static final String FOLDER = "Audio344470/playlist_820158_245788_344470";
	/** Context menu actions (group ids) */
	private static final int INFO = 6, RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, DOWNLOAD = 12,
			PAUSE = 16, STOP = 17, RESTART = 18, DELETE = 19;

	private final ScreenTestSupport s = new ScreenTestSupport();
	private ActivityController<Audio344470> c;
	private Audio344470 a;
	private HttpServer server;

	@Before
	public void open()
	{
		// Every track decodes as 65 s long
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		c = s.open(Audio344470.class);
		a = c.get();
	}

	@After
	public void stopServer()
	{
		if (server != null)
			server.stop(0);
	}

	private RecyclerView list()
	{
		return (RecyclerView) a.findViewById(R.id.recycler);
	}

	private View row(int position)
	{
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception
	{
		a.findViewById(id).performClick();
		s.runStartedServices();
	}

	private void tap(int position) throws Exception
	{
		row(position).performClick();
		s.runStartedServices();
	}

	/** The groups of the context menu that a long press on the row opens */
	private List<Integer> menuOf(int position)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		row(position).createContextMenu(menu);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			groups.add(menu.getItem(i).getGroupId());
		return groups;
	}

	private void choose(int position, int group) throws Exception
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				a.onContextItemSelected(menu.getItem(i));
		s.runStartedServices();
	}

	private static void until(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
		{
			ScreenTestSupport.idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void opensWithItsTitleAndTracks()
	{
		assertEquals(a.getString(R.string.Audio344470_activity_title), a.getTitle().toString());
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Tone G", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
		assertFalse(a.findViewById(R.id.seekbar).isEnabled());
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
		assertEquals(65000, bar.getMax());
		assertEquals("1:05", text(R.id.time_total));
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
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());

		click(R.id.play);

		assertTrue(s.audioService.isPlaying());
		assertEquals("Tone E", s.audioService.getCurrentItem().title);
		assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void stopFromTheMenu() throws Exception
	{
		tap(0);
		shadowOf(a).clickMenuItem(R.id.stop);
		s.runStartedServices();

		assertTrue(s.audioService.isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() throws Exception
	{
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
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		ScreenTestSupport.idle();

		assertEquals(30000, s.audioService.getPosition());
		assertEquals("0:30", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatByButtonsAndMenuAreKeptAcrossRestarts() throws Exception
	{
		tap(0);
		click(R.id.indicator_shuffle);
		assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, s.audioService.getPlaylistMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audioService.getRepeatMode());
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals(a.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audioService.getRepeatMode());
		c.pause().stop().destroy();

		// The app starts again, with a new playback service
		ScreenTestSupport again = new ScreenTestSupport();
		a = again.open(Audio344470.class).get();
		Menu menu = shadowOf(a).getOptionsMenu();
		a.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		row(0).performClick();
		again.runStartedServices();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, again.audioService.getRepeatMode());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, again.audioService.getPlaylistMode());
	}

	@Test
	public void sharesTheTrackPlayingAndARowsTrack() throws Exception
	{
		tap(0);
		shadowOf(a).clickMenuItem(R.id.share);
		Intent shared = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Tone E", shared.getStringExtra(Intent.EXTRA_TEXT));

		choose(2, SHARE);
		assertEquals("Listening to Tone B", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackTellsThereIsNone()
	{
		shadowOf(a).clickMenuItem(R.id.goto_current_track);
		assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
