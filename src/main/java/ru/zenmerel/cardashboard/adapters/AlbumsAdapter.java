/*
 * Shows a list of albums in a RecyclerView, one album_item row per entry with the title and a
 * cover image, and hands the tapped album to a listener. The list and the listener come from the
 * constructor. The list is kept by reference, not copied, and is read at each size and bind call.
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
import ru.zenmerel.cardashboard.classes.Album;

public class AlbumsAdapter extends RecyclerView.Adapter<AlbumsAdapter.AlbumViewHolder> {

    /**
     * Indexed directly by row position in onBindViewHolder, so every position the view asks for
     * must fall within its current size.
     */
    private List<Album> mAlbumList;
    /**
     * May be null; taps are then ignored.
     */
    private OnAlbumClickListener mOnAlbumClickListener;

    public AlbumsAdapter(List<Album> mAlbumList, OnAlbumClickListener l) {
        this.mAlbumList = mAlbumList;
        this.mOnAlbumClickListener = l;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.album_item, parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        final Album album = mAlbumList.get(position);
        holder.tvAlbumName.setText(album.getTitle());
        if (album.getArt() == null || album.getArt().isEmpty()) {
            holder.imgCover.setImageResource(R.drawable.ic_album);
        } else {
            holder.imgCover.setImageURI(Uri.parse("file:///" + album.getArt()));
        }

        holder.view.setClickable(true);
        // Set again on each bind so that a recycled row reports the album it now shows, held in
        // the final local above.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnAlbumClickListener != null) {
                    mOnAlbumClickListener.onAlbumClick(album);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mAlbumList.size();
    }

    public interface OnAlbumClickListener {
        void onAlbumClick(Album album);
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        final ImageView imgCover;
        final TextView tvAlbumName;
        public View view;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            imgCover = itemView.findViewById(R.id.imgCover);
            tvAlbumName = itemView.findViewById(R.id.tvAlbumName);
        }
    }
}
