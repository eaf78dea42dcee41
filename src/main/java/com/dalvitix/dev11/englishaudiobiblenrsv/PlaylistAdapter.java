/*
 * Binds a Playlist to a RecyclerView with one inflated row per item and sends taps and long
 * presses back to the screen by row position. The listeners are attached once per holder and read
 * the position stored at the last bind, so they report the track the row shows now. addTrackItems
 * picks menu entries from the current track's PlaybackState and from the CacheItem that
 * AudioService finds for the track's URI.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist (title and description; the current track is shown activated). A click
 * plays the row's track; a long press opens the track's context menu: the screen adds its own
 * items, then this adapter adds the playback and download items that fit the track. Menu items
 * carry the track index as id and the action as group.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface OnTrackClickListener
	{
		void onTrackClick(int position);
	}

	public interface TrackClickListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Groups 11 to 19, one for each action addTrackItems can add.
	 */
	static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	static final int GROUP_DOWNLOAD = 12;
	static final int GROUP_CANCEL_DOWNLOAD = 13;
	static final int GROUP_PLAY = 14;
	static final int GROUP_STREAM = 15;
	static final int GROUP_PAUSE = 16;
	static final int GROUP_STOP = 17;
	static final int GROUP_CLEAR_PROGRESS = 18;
	static final int GROUP_DELETE = 19;

	static final class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;
		/**
		 * Set on every bind; the click and menu listeners read it instead of capturing a position.
		 */
		int position;

		RowHolder(View itemView)
		{
			super(itemView);
			// Either view may be absent from the row layout; onBindViewHolder checks both for
			// null.
			title = (TextView)itemView.findViewById(R.id.row_title);
			description = (TextView)itemView.findViewById(R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final TrackClickListener menuListener;
	private final int rowLayoutId;
	private Playlist playlist;

	PlaylistAdapter(Context context, OnTrackClickListener clickListener, TrackClickListener menuListener,
		Playlist playlist, int rowLayoutId)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Rebinds every row, so the activated highlight follows the new playlist's current index.
		notifyDataSetChanged();
	}

	AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		// A null playlist shows as an empty list.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (clickListener != null)
					clickListener.onTrackClick(holder.position);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
			{
				if (menuListener != null)
					menuListener.onCreateTrackContextMenu(menu, holder.position);
				addTrackItems(menu, holder.position);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		holder.position = position;
		final AudioItem item = getItem(position);
		if (holder.title != null)
			holder.title.setText(item != null ? item.title : "");
		if (holder.description != null)
			holder.description.setText(item != null ? item.description : "");
		// Only the current index is activated; when the current track changes, rows must be
		// rebound to move the highlight.
		holder.itemView.setActivated((playlist != null) && playlist.isCurrentIndex(position));
	}

	/**
	 * Play/stream, pause, stop and clear progress by the track's playback state; download, cancel
	 * and delete by its cache state (remote files only).
	 */
	private void addTrackItems(ContextMenu menu, int position)
	{
		final AudioItem item = getItem(position);
		if (item == null)
			return;
		// item is non-null only when playlist is non-null, so playlist is used here without a
		// check.
		final boolean current = playlist.isCurrentIndex(position);
		// Tracks other than the current one count as Stopped, so they never get Pause, Stop or
		// Clear progress.
		final AudioService.PlaybackState state = current ? playlist.playerState : AudioService.PlaybackState.Stopped;
		// Live streams skip the cache lookup and are never offered Download, Cancel or Delete.
		final boolean downloadable = item.isDownloadable() && !item.type.isLiveStream();
		final CacheItem cacheItem = downloadable ? AudioService.findCacheItem(playlist, item.uri) : CacheItem.empty();

		// Example: a current remote track, Paused and not cached, gets Stream, then Stop and Clear
		// progress, then Download and play and Download.
		if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
			menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
		else if (item.isAsset() || cacheItem.cached)
			menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
		else
			menu.add(GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
		if (state != AudioService.PlaybackState.Stopped)
		{
			menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
			if (!item.type.isLiveStream())
				menu.add(GROUP_CLEAR_PROGRESS, position, 0, R.string.audio_context_menu_clear_progress);
		}
		if (!downloadable)
			return;
		// Queued or downloading is checked before cached, so only Cancel download is offered while
		// a download is under way.
		if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
			menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
		else if (cacheItem.cached)
			menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
		else
		{
			menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
		}
	}
}
