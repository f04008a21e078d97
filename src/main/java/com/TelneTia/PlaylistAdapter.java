/*
 * Shows the playlist in a RecyclerView, one row per item, with the current track's row bold and
 * activated. Clicks and context menus on a row go to the two listeners with the row's adapter
 * position. Each bind reads the playlist directly, so the rows follow its current index and items
 * as they are when bound.
 */
package com.TelneTia;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track with its title and description; the current track's row is marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the new playlist can differ in size and current track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // position is below getItemCount here, so getItem returns an item rather than null.
        AudioItem item = playlist.getItem(position);
        boolean active = playlist.isActive(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // The activated state lets the row background mark the current track along with the bold
        // title.
        holder.itemView.setActivated(active);
    }

    class RowHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
            // updating, and the listeners receive it unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
