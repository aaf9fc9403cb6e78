/*
 * Lists artists in a RecyclerView with name, album and track counts and a picture, and reports the
 * tapped artist to a listener. The artist list and the listener are given once in the constructor.
 * onBindViewHolder fills each recycled artist_item row from the list entry at its position and
 * rewires the click to that entry.
 */
package ru.zenmerel.cardashboard.adapters;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.zenmerel.cardashboard.R;
import ru.zenmerel.cardashboard.classes.Artist;

public class ArtistsAdapter extends RecyclerView.Adapter<ArtistsAdapter.ArtistViewHolder> {
    private List<Artist> artists;
    private OnArtistItemClickListener mOnArtistItemClickListener;

    public ArtistsAdapter(List<Artist>list, OnArtistItemClickListener l){
        artists = list;
        mOnArtistItemClickListener = l;
    }

    @Override
    public ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.artist_item,parent,false);
        return new ArtistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ArtistViewHolder holder, int position) {
        final Artist artist = artists.get(position);
        holder.tvArtist.setText(artist.getName());
        // The count is concatenated directly after the localized label with no separator added
        // here, so any spacing must be part of the string resource; the tracks line below works
        // the same way.
        holder.tvAlbums.setText(holder.itemView.getContext().
                getString(R.string.albums) + artist.getNumberOfAlbums());
        holder.tvTracks.setText(holder.itemView.getContext().
                getString(R.string.tracks) + artist.getNumberOfTracks());
        if(artist.getArt() == null || artist.getArt().isEmpty()){
            holder.imgAlbumArt.setImageResource(R.drawable.ic_album);
        }else {
            holder.imgAlbumArt.setImageURI(Uri.parse("file:///" + artist.getArt()));
        }

        holder.view.setClickable(true);
        // Rebound each time so a reused row hands back the artist it currently displays; a null
        // listener turns taps into no-ops.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mOnArtistItemClickListener != null){
                    mOnArtistItemClickListener.onArtistItemClick(artist);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    /**
     * Looks up the four child views once per inflated row, so binds only set their contents.
     */
    public class ArtistViewHolder extends RecyclerView.ViewHolder{
        public final TextView tvArtist;
        public final TextView tvAlbums;
        public final TextView tvTracks;
        public final ImageView imgAlbumArt;
        public View view;

        public ArtistViewHolder(View itemView){
            super(itemView);
            view = itemView;
            tvArtist = view.findViewById(R.id.tvArtist);
            tvAlbums = view.findViewById(R.id.tvAlbums);
            tvTracks = view.findViewById(R.id.tvTracks);
            imgAlbumArt = view.findViewById(R.id.imgAlbumArt);
        }
    }

    public interface OnArtistItemClickListener{
        void onArtistItemClick(Artist artist);
    }
}
