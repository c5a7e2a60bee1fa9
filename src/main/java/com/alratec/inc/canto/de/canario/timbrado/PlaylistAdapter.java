/*
 * Turns a Playlist into RecyclerView rows and hands row clicks and long presses back to the caller
 * as playlist positions. onCreateViewHolder inflates the configured row layout and attaches
 * listeners that read the holder's position when the event fires. onBindViewHolder fills the title
 * and description and sets the state icon on the row at the playlist's current index only.
 * setPlaylist swaps the data and redraws every row, and a null playlist shows zero rows.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist's tracks. The current track's row shows whether it plays, is paused or
 * is stopped. A row's long press opens the activity's context menu, filled by the
 * ContextMenuBuilder for the row's playlist index.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the position the holder has when it is clicked, which RecyclerView reports as
     * NO_POSITION (-1) while the row is being removed or laid out.
     */
    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuBuilder {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView state;
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            state = view.findViewById(R.id.row_state);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuBuilder menuBuilder;
    private final int rowLayoutRes;
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuBuilder menuBuilder,
                    Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuBuilder = menuBuilder;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Returns null instead of throwing when there is no playlist or the position is out of range,
     * so callers can pass a -1 position from a listener.
     */
    AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, so the state icon moves to the new playlist's current index and shows
        // its playback state.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passes false for attachToRoot because RecyclerView adds the row to the parent itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the position at click time and not at creation, because a recycled holder
                // shows other positions later.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuBuilder.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Relies on RecyclerView binding only when getItemCount is above zero, which means
        // playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        if (position == playlist.getCurrentIndex()) {
            AudioService.PlaybackState state = playlist.playbackState;
            // Preparing shows the play icon like Playing, Paused shows pause, and every other
            // state shows stop.
            holder.state.setImageResource(
                    state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing
                            ? R.drawable.ic_play_24dp
                            : state == AudioService.PlaybackState.Paused ? R.drawable.ic_pause_24dp : R.drawable.ic_stop_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, not GONE, keeps the icon's space, so titles stay aligned on rows without
            // an icon.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }
}
