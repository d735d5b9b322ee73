/*
 * Binds a Playlist to RecyclerView rows and hands taps and context-menu requests back to the owner
 * by adapter position. The playlist is a shared reference read on each bind, so a change to its
 * items or current track shows only after the owner notifies the adapter; setPlaylist swaps it and
 * rebinds every row.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each with its title and, when there is one, its description.
 * The current track's row is activated, which its background shows. A tap on a row reports its
 * position; a long press opens the row's context menu, which the context-menu listener fills.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    interface OnItemClickListener {
        void onItemClick(int position);
    }

    interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener menuListener;
    /**
     * May be null, which shows an empty list.
     */
    Playlist playlist;

    PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener menuListener,
            Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only called when getItemCount() is positive, so playlist is non-null here; getItem
        // returns null for an out-of-range position rather than throwing.
        AudioItem track = playlist.getItem(position);
        holder.title.setText((track == null) ? null : track.title);
        String description = (track == null) ? null : track.description;
        holder.description.setText(description);
        // An empty description hides its view so the title stands alone.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        // getCurrentIndex() returns NONE when the current index is invalid, so then no row is
        // activated.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        /**
         * Views are looked up once per row and reused across binds; the holder itself receives the
         * row's clicks and context-menu requests.
         */
        ViewHolder(View row) {
            super(row);
            title = (TextView)row.findViewById(R.id.item_title);
            description = (TextView)row.findViewById(R.id.item_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the adapter is
            // updating; it is passed on unchanged, so listeners can see -1.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The same position rule as onClick applies here.
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
