package com.fenvevio.sholawatnissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio344503Test
{
	private final ScreenTestSupport device = new ScreenTestSupport();
	private final ActivityController<Audio344503> controller = device.open(Audio344503.class);
	private Audio344503 screen = controller.get();

	@After
	public void tearDown()
	{
		Audio344503_PlaylistManager.setCurrentPlaylist(null);
	}

	private View row(int position)
	{
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Picks an action of a row's context menu, as a long press would offer it */
	private void rowAction(int position, int group) throws Exception
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group)
			{
				screen.onContextItemSelected(item);
				device.runStartedServices();
				return;
			}
		}
		fail("no action " + group);
	}

	private void tap(int id) throws Exception
	{
		screen.findViewById(id).performClick();
		device.runStartedServices();
	}

	@Test
	public void tappingARowPlaysIt() throws Exception
	{
		assertEquals("Tone B", text(row(1), R.id.row_title));
		row(1).performClick();
		device.runStartedServices();
		assertEquals(AudioService.PlaybackState.Playing, device.audioService.getPlaybackState());
		assertEquals("Tone B", text(screen.findViewById(R.id.music_controls), R.id.track_title));
		assertEquals("Playing", text(row(1), R.id.row_state));
	}
}
