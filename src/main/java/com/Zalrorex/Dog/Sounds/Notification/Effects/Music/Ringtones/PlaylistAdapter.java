/*
 * Rows are drawn straight from the shared Playlist on every bind: getItemCount uses its size and
 * onBindViewHolder reads each item and compares its index with getCurrentIndex. The adapter keeps
 * no copy of its own. After the playlist or its current index changes, rows refresh only once the
 * adapter is notified, and setPlaylist does that for a whole new list. Each ViewHolder reports
 * taps and context-menu requests by the row's live adapter position, which equals the item index.
 */
package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * List rows for a playlist's tracks: title and description, with the current track in bold on a
 * light highlight. Taps and long-press context menus go to the listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    /**
     * Receives the position of a tapped row.
     */
    public interface ItemClickListener
    {
        void onItemClick(int index);
    }

    /**
     * Fills the context menu of a long-pressed row; the choice reaches the activity's
     * onContextItemSelected.
     */
    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    /**
     * ARGB value whose alpha byte 0x1F (31 of 255, about 12% opaque) keeps the highlight faint
     * behind the text.
     */
    private static final int HIGHLIGHT_COLOR = 0x1F3F51B5;

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * May be null; rows then count as 0 and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // A new list can differ in size and current index, so every row is rebound rather than
        // just the changed ones.
        notifyDataSetChanged();
    }

    /**
     * @return The AudioItem at the position, or null when there is none.
     */
    public Object getItem(int position)
    {
        // Positions out of range also give null, through Playlist.getItem.
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The parent supplies layout params, while attachToRoot stays false because RecyclerView
        // adds the row itself.
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // RecyclerView binds only positions below getItemCount, which is 0 without a playlist, so
        // playlist is set whenever this runs.
        AudioItem item = playlist.getItem(position);
        // Both sides are item indices, so with shuffle on, the highlight still marks the item
        // playing and not its play-order position.
        boolean current = (position == playlist.getCurrentIndex());

        holder.title.setText((item != null) ? item.title : null);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        String description = (item != null) ? item.description : null;
        holder.description.setText(description);
        // Visibility is set both ways because holders are recycled; a null or empty description
        // collapses its line.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

        // Reset to transparent as well, since a recycled holder may last have shown the current
        // track.
        holder.itemView.setBackgroundColor(current ? HIGHLIGHT_COLOR : Color.TRANSPARENT);
    }

    /**
     * One row; it forwards taps and context menu requests with its current position.
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView)
        {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.item_title);
            description = (TextView)itemView.findViewById(R.id.item_description);

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The position is read at tap time, so a row moved since binding reports where
                    // it is now; during a pending adapter update it is NO_POSITION (-1).
                    clickListener.onItemClick(getAdapterPosition());
                }
            });

            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
            {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view,
                                                ContextMenu.ContextMenuInfo menuInfo)
                {
                    menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
