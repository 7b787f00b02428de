/*
 * Fills each row from the playlist and fetches its download status from AudioCacheService, which
 * the adapter binds on attach and unbinds on detach. Until the connection arrives, the cache field
 * stays null and rows show NONE. Once connected, any status change from the cache redraws every
 * row. Click and context-menu handlers are set once per holder and read the holder's stored
 * position at event time.
 */
package com.mivorio.dev673306.app704330;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: its title and its play or download state from the cache
 * service, which it binds while it is shown; the current track's row is activated. A tap selects
 * a track, a long press opens its context menu.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	interface OnItemSelectListener {
		void onItemSelected(int position);
	}

	interface OnItemMenuListener {
		void onItemMenu(ContextMenu menu, int position);
	}

	static final class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView status;
		/**
		 * Set on every bind, so one holder's handlers always report the track it shows now.
		 */
		int position;

		RowHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			status = (TextView) itemView.findViewById(R.id.row_status);
		}
	}

	private final Context context;
	private final OnItemSelectListener selectListener;
	private final OnItemMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;
	private CacheStore cache;
	/**
	 * A single connection instance, so unbindService gets the same object bindService was given.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cache = (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get();
			// A status change for any uri redraws every row, not only that track's row.
			cache.setListener((uri, status) -> notifyDataSetChanged());
			// Rows bound before the connection showed NONE, so they are redrawn now that statuses
			// can be read.
			notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	PlaylistAdapter(Context context, OnItemSelectListener selectListener, OnItemMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.context = context;
		this.selectListener = selectListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track of the row, null past the list. */
	Object getItem(int position) {
		// With no playlist this returns null and does not reach Playlist.getItem.
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// Zero rows without a playlist, which also keeps onBindViewHolder from being called with a
		// null playlist.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		// The connection arrives later on the main thread, so rows bound meanwhile fall back to
		// NONE.
		context.bindService(new Intent(context, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		if (cache != null) {
			// The listener is cleared first so the cache stops asking a detached adapter to
			// redraw.
			cache.setListener(null);
		}
		context.unbindService(cacheConnection);
		// Cleared here because a client's own unbind does not trigger onServiceDisconnected.
		cache = null;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		// Reads holder.position when clicked rather than capturing a position, so recycled holders
		// report their current track.
		holder.itemView.setOnClickListener(view -> selectListener.onItemSelected(holder.position));
		holder.itemView.setOnCreateContextMenuListener(
				(menu, view, info) -> menuListener.onItemMenu(menu, holder.position));
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.position = position;
		holder.title.setText(item.title);
		// Returns NONE while the cache is not connected or has been dropped.
		CacheItem.DownloadStatus status = cache != null ? cache.getStatus(item.uri) : CacheItem.DownloadStatus.NONE;
		// The name is picked by enum ordinal, so cache_status_names must follow DownloadStatus
		// declaration order; ordinal 2 shows the array's third string.
		holder.status.setText(context.getResources().getStringArray(R.array.cache_status_names)[status.ordinal()]);
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}
}
