/*
 * Binds a Playlist to a RecyclerView: the row count and each row's title and marker are read from
 * the playlist when a row is bound, so the adapter keeps no copy of the tracks. Replacing the
 * playlist through setPlaylist rebinds all rows shown. Row taps and context menus go from the
 * holder to the two listeners given at construction.
 */
package com.velsafen.tafsir.coran;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, showing its title; the current track is marked. A
 * tap and the long press context menu are handed to the screen with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder>
{
    public interface OnTrackClickListener
    {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    /**
     * Public and assignable directly, but only setPlaylist also notifies the list; setting the
     * field alone leaves shown rows stale until the next notify.
     */
    public Playlist playlist;

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        // A null playlist shows an empty list, so onBindViewHolder, which reads the playlist
        // without a null check, is not reached.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(playlist.getItem(position).title);
        // INVISIBLE rather than GONE keeps the marker's space, so a row's layout does not shift
        // when it becomes current.
        holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final View marker;

        TrackViewHolder(View view)
        {
            super(view);
            title = view.findViewById(R.id.track_list_title);
            marker = view.findViewById(R.id.track_list_marker);
            view.setOnClickListener(this);
            // Registering the listener also makes the row long-clickable: a long press opens the menu.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position is read at tap time rather than stored at bind time, so it follows rows
            // that moved since binding.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
