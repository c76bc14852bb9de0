/*
 * Rows are bound from the held playlist, which setPlaylist may replace at any time; with no
 * playlist the adapter reports no rows and getItem returns null. Each row's holder registers
 * itself on its own row view for taps and context-menu creation. It hands the listeners only the
 * row's current adapter position, so the screen looks the track up itself, e.g. through getItem.
 */
package com.callevio.khotablharamayinaqwa;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a screen's playlist, a row a track with its title and description, the current track marked (activated).
 * A tap on a row goes to the screen's track listener, a long press opens the screen's context menu for that row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist swaps it; null counts as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, so the new titles and the activated marker of the current track are
        // both redrawn.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // lets the row layout's size parameters apply.
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Binding only happens for positions below getItemCount, which is zero without a playlist,
        // so playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind, both on and off, because holders are recycled and a reused row would
        // otherwise keep the previous track's marker.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
