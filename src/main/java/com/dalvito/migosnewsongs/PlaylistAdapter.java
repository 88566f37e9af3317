/*
 * Binds each row from the Playlist by position and reports taps and long presses back by that
 * position through the two listeners. The adapter does not watch the playlist, so whoever changes
 * its items or current index must call setPlaylist or a notify method for the rows to follow.
 */
package com.dalvito.migosnewsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: each shows its track's title and description, the current track in bold.
 * A tap plays the track; a long press opens the row's context menu, whose picks reach the
 * activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface PlaylistItemClickListener {
        void onTrackClicked(int index);
    }

    public interface PlaylistItemContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistItemContextMenuListener contextMenuListener;
    /**
     * May be null, which shows an empty list. Rows read it on every bind.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
                           PlaylistItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist, redrawing every row.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws everything, since nothing here knows which rows changed. It is also the way to
        // move the bold row after the current track changes.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent for its layout params but not attached; RecyclerView attaches
        // the view itself.
        return new TrackHolder(this.inflater.inflate(R.layout.audio_playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // getItem returns null for a position past the end, which blanks the row rather than
        // throwing.
        AudioItem item = this.playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // A current index of -1 matches no row, so no row is bold.
        holder.title.setTypeface(null, position == this.playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.row_title);
            this.description = itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed
            // or not yet laid out, so the listener can get -1.
            PlaylistAdapter.this.clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The same position rules apply here as in onClick, -1 included.
            PlaylistAdapter.this.contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
