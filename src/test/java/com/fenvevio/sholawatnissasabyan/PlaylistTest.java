/*
 * Builds screen Audio344470's three-track playlist from its resource arrays and checks how
 * Playlist moves its current index under each repeat mode and under shuffle, how playlists are
 * compared and looked up, and that an AudioItem survives a Parcel.
 */
package com.fenvevio.sholawatnissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * The two advance reasons behave differently at the end of the list and under ONE_TRACK.
	 */
	private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;
	private static final Playlist.AdvanceReason COMPLETED = Playlist.AdvanceReason.COMPLETED;

	private final Context context = RuntimeEnvironment.getApplication();

	/** Screen 470's three shipped tracks */
	private Playlist shipped(Playlist.RepeatMode repeatMode)
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.folderPath = "Audio344470/playlist_820158_245788_344470";
		expander.repeatMode = repeatMode;
		return expander.withTracks(context, R.array.Audio344470_track_files, R.array.Audio344470_track_titles,
				R.array.Audio344470_track_descriptions, R.array.Audio344470_track_types).build();
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode()
	{
		Playlist off = shipped(Playlist.RepeatMode.OFF);
		// Trace under OFF with three tracks: previous at 0 stays 0; two COMPLETED reach 2; MANUAL
		// from the last track wraps to 0; COMPLETED from the last gives -1, no current track; one
		// more COMPLETED starts again at 0.
		assertEquals(0, off.getCurrentIndex());
		off.previous();
		assertEquals(0, off.getCurrentIndex());
		off.advance(COMPLETED);
		off.advance(COMPLETED);
		assertEquals(2, off.getCurrentIndex());
		off.advance(MANUAL);
		assertEquals(0, off.getCurrentIndex());
		off.setCurrentIndex(2);
		off.advance(COMPLETED);
		assertEquals(-1, off.getCurrentIndex());
		off.advance(COMPLETED);
		assertEquals(0, off.getCurrentIndex());

		Playlist one = shipped(Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		// ONE_TRACK repeats the track on COMPLETED, but MANUAL still moves on and previous steps
		// back.
		one.advance(COMPLETED);
		assertEquals(1, one.getCurrentIndex());
		one.advance(MANUAL);
		assertEquals(2, one.getCurrentIndex());
		one.previous();
		assertEquals(1, one.getCurrentIndex());

		Playlist all = shipped(Playlist.RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps both ways: previous from 0 goes to 2, and COMPLETED from 2 goes to 0.
		all.previous();
		assertEquals(2, all.getCurrentIndex());
		all.advance(COMPLETED);
		assertEquals(0, all.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryTrackOnceFromTheCurrentOne()
	{
		Playlist playlist = shipped(Playlist.RepeatMode.OFF);
		Playlist other = shipped(Playlist.RepeatMode.OFF);
		playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		playlist.setCurrentIndex(1);
		// The shuffle is taken after setting index 1, and its order starts at that current track.
		playlist.shuffle();
		int[] visited = new int[3];
		Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < 3; i++)
		{
			visited[i] = playlist.getCurrentIndex();
			seen.add(visited[i]);
			playlist.advance(COMPLETED);
		}
		assertEquals(1, visited[0]);
		assertEquals(3, seen.size());
		// Under OFF, completing the last shuffled track ends play at -1, as in the plain order.
		assertEquals(-1, playlist.getCurrentIndex());

		playlist.setCurrentIndex(visited[2]);
		// previous follows the shuffle order, not the list order, so it returns to the track
		// visited second.
		playlist.previous();
		assertEquals(visited[1], playlist.getCurrentIndex());
		// the shuffle order leaves the items where they are
		assertTrue(playlist.hasSameTracks(other));
	}

	@Test
	public void identityAndRange()
	{
		Playlist playlist = shipped(Playlist.RepeatMode.OFF);
		Playlist again = shipped(Playlist.RepeatMode.OFF);
		// An expander given only the id and title yields a playlist that matches and has the same
		// folder.
		Playlist fromId = new Playlist.PlaylistExpander(playlist.id, playlist.title).build();
		assertTrue(playlist.isSameAs(again) && again.isSameAs(fromId));
		assertEquals(playlist.folder, fromId.folder);
		assertFalse(playlist.isSameAs(null));
		// isIdenticalTo is stricter than isSameAs: two builds of the same tracks match but are not
		// identical.
		assertFalse(playlist.isIdenticalTo(again));
		assertTrue(playlist.isIdenticalTo(playlist));

		Playlist.PlaylistExpander elsewhere = new Playlist.PlaylistExpander(context);
		elsewhere.folderPath = "Audio344484/playlist_820158_245788_344484";
		assertFalse(playlist.isSameAs(elsewhere.build()));
		// A playlist with no tracks has no current item, so its index is -1.
		assertEquals(-1, elsewhere.build().getCurrentIndex());

		// Out-of-range positions give null rather than throwing.
		assertNull(playlist.getItem(-1));
		assertNull(playlist.getItem(3));
		assertNotNull(playlist.playbackState);
		assertEquals(2, playlist.indexOf(again.getItem(2)));
		assertEquals(1, playlist.indexOf(again.getItem(1).uri));
		// The argument order is the types array, then the files array; these shipped arrays are
		// not expandable, unlike the feed arrays in the manager test.
		assertFalse(Playlist.isExpandable(context, R.array.Audio344470_track_types, R.array.Audio344470_track_files));
	}

	@Test
	public void anItemCrossesAParcelWhole()
	{
		AudioItem item = shipped(Playlist.RepeatMode.OFF).getItem(1);
		item.artist = "Ann";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		// Rewinds the parcel so the read starts at the written item.
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertTrue(AudioItem.areSame(item, copy));
		assertEquals(item.title + item.description + "Ann", copy.title + copy.description + copy.artist);
		assertTrue(copy.isAsset());
	}
}
