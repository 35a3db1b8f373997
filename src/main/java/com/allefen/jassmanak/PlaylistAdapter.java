/*
 * Adapts a playlist that can be replaced or null to RecyclerView rows, and a null playlist reads
 * as zero rows with no items. Each RowHolder registers itself once as its row's click and
 * context-menu listener. Holders are reused across positions, so each event reports the adapter
 * position current at that moment rather than one stored at bind time. Binding fills only the text
 * views that the row layout actually contains.
 */
package com.allefen.jassmanak;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist, inflated from the row layout the screen names. A tap goes to the
 * ItemClickListener; a long press builds the row's context menu through the
 * ItemContextMenuListener, and the chosen entry reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    /**
     * Receives getAdapterPosition(), which can be RecyclerView.NO_POSITION (-1) while the row is
     * not tied to an item, for example during a pending data change.
     */
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener
    {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * Not final: setPlaylist swaps it, and null stands for no list at all.
     */
    private Playlist playlist;

    /**
     * click and menu may be null; the holder then ignores taps, or adds nothing to the context
     * menu.
     */
    public PlaylistAdapter(Context ctx, ItemClickListener click, ItemContextMenuListener menu, Playlist playlist, int rowLayoutResId)
    {
        this.inflater = LayoutInflater.from(ctx);
        this.clickListener = click;
        this.contextMenuListener = menu;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Refreshes the whole list, since the new playlist need not share any rows with the old
        // one.
        notifyDataSetChanged();
    }

    /** The item shown at a position, or null when there is none. */
    public AudioItem getItem(int position)
    {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount()
    {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the layout's params resolve.
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        // findViewById gives null when the row layout has no such view, so each field is checked
        // before use.
        if (holder.title != null)
        {
            holder.title.setText(item != null ? item.title : null);
        }
        if (holder.description != null)
        {
            String text = item != null ? item.description : null;
            holder.description.setText(text);
            // A null or empty description hides the view (GONE) so the row takes no space for it;
            // a later bind with non-empty text makes it VISIBLE again.
            holder.description.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        RowHolder(View row)
        {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v)
        {
            if (clickListener != null)
            {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            if (contextMenuListener != null)
            {
                contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
