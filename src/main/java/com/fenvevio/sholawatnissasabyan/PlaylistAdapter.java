/*
 * Shows each track of a Playlist as a row inflated from the given layout and reports taps and long
 * presses by adapter position. The playlist can be null or replaced at any time, and a null
 * playlist shows as an empty list. Long-press menus are built in two steps. The menu listener adds
 * its items first, then the holder adds download actions and playback actions. Each action's group
 * id names the action and its item id is the row position, so one handler can read both from a
 * MenuItem.
 */
package com.fenvevio.sholawatnissasabyan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track of a playlist: its title, and on the current track its playback state. A tap
 * plays the track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
	/**
	 * Receives the position from getAdapterPosition(), which RecyclerView reports as NO_POSITION
	 * while the row is changing.
	 */
	public interface OnItemClickListener
	{
		void onItemClick(int position);
	}

	/**
	 * Called with the menu before the adapter adds its own items, and also for rows whose item is
	 * null.
	 */
	public interface OnContextMenuCreateListener
	{
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	/* Context menu actions (group ids) that the screens handle; the item id is the position */
	private static final int ACTION_DOWNLOAD_PLAY = 11, ACTION_DOWNLOAD = 12, ACTION_CANCEL_DOWNLOAD = 13,
			ACTION_PLAY = 14, ACTION_PAUSE = 16, ACTION_STOP = 17, ACTION_RESTART = 18, ACTION_REMOVE_CACHE = 19;

	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnContextMenuCreateListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
			OnContextMenuCreateListener menuListener, Playlist playlist, int rowLayout)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Every row is rebound, because the new list may differ anywhere. A null playlist empties the
	 * list.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		// With no playlist the count is 0, so RecyclerView never binds a row and onBindViewHolder
		// can use playlist directly.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position)
	{
		AudioItem item = getItem(position);
		// An empty or null title falls back to the uri: a title of "" with uri "a.mp3" shows
		// "a.mp3".
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		// Other rows are cleared to "", since recycled holders would otherwise keep a previous
		// track's state.
		holder.state.setText(playlist.isCurrent(position) ? playlist.playbackState.name() : "");
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title, state;

		TrackHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			state = (TextView) row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			int position = getAdapterPosition();
			menuListener.onCreateContextMenu(menu, position);

			AudioItem item = getItem(position);
			// Without an item, the menu keeps only what the listener added.
			if (item == null)
				return;
			// Live tracks get no download or cache actions even when they are downloadable.
			if (item.isDownloadable() && !item.trackType.isLive())
			{
				menu.add(ACTION_DOWNLOAD_PLAY, position, 0, R.string.audio_context_menu_download_play);
				menu.add(ACTION_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
				menu.add(ACTION_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(ACTION_REMOVE_CACHE, position, 0, R.string.audio_context_menu_delete_cache);
			}
			// Play, pause, stop and restart are offered only on the current track.
			if (playlist.isCurrent(position))
			{
				menu.add(ACTION_PLAY, position, 0, R.string.audio_context_menu_play);
				menu.add(ACTION_PAUSE, position, 0, R.string.audio_context_menu_pause);
				menu.add(ACTION_STOP, position, 0, R.string.audio_context_menu_stop);
				menu.add(ACTION_RESTART, position, 0, R.string.audio_context_menu_restart);
			}
		}
	}
}
