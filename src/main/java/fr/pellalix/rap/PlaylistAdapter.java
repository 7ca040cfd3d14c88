/*
 * Shows a playlist's tracks in a list view, one two-line row per track with the current track
 * activated. The playlist is read on each call rather than copied, so a new current index shows on
 * the next redraw, and setPlaylist triggers that redraw itself.
 */
package fr.pellalix.rap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of a playlist: the title over the description, the current track activated.
 */
public final class PlaylistAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist shows as an empty list.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Object getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Reuses a recycled row when given one; all rows share one layout, so any row can be
        // refilled.
        final View row = convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_activated_2, parent, false);
        final AudioItem item = playlist.getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.getTitle());
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.getDescription());
        // Set on every bind, since a recycled row may still carry the activated state of another
        // position.
        row.setActivated(playlist.isCurrentIndex(position));
        return row;
    }
}
