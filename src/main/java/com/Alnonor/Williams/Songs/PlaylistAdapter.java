/*
 * Shows a Playlist in a RecyclerView. The adapter keeps no rows of its own: it asks the playlist
 * for its size, its items and the current index each time it counts or binds. Listeners are wired
 * once per holder in onCreateViewHolder, and binding only fills the texts and the current-track
 * marks. A null playlist shows an empty list. To replace the playlist, call setPlaylist rather
 * than assigning the field, so the list is redrawn.
 */
package com.Alnonor.Williams.Songs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist: its title and description, the current track marked (row
 * activated, title bold). A tap and a long press are passed on to the screen by position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Public and writable directly, but assigning it skips the redraw that setPlaylist triggers.
     */
    public Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Nothing records which rows differ between the old and new playlist, so every row is
        // rebound.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // False for attachToRoot, because RecyclerView adds the row to the parent itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
        // The listeners ask the holder for its position when they fire, because a recycled row is
        // rebound to other positions.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The position can be RecyclerView.NO_POSITION (-1) while a row is being
                    // removed; it is passed on as it is.
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setLongClickable(true);
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.onItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = (playlist != null) ? playlist.itemAt(position) : null;
        if (item == null) {
            return;
        }
        holder.title.setText(item.Title);
        holder.description.setText(item.Description);
        // An empty description would leave a blank line under the title.
        holder.description.setVisibility(item.Description.isEmpty() ? View.GONE : View.VISIBLE);
        // Both marks are set on every bind, not only on the current row, because a recycled row
        // still carries the state of the position it showed before.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            // Looked up once here, so binding does not search the row's views again.
            title = itemView.findViewById(R.id.item_title);
            description = itemView.findViewById(R.id.item_description);
        }
    }
}
