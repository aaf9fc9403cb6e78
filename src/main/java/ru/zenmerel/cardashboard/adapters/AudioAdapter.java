/*
 * Binds the rows of a RecyclerView to a track list that the caller holds. For each row,
 * onBindViewHolder writes the title, the artist and the formatted duration into the holder's
 * views. It also hooks the row's click to the listener passed in, which gets the Audio of that
 * position. The context is kept only for formatting the duration.
 */
package ru.zenmerel.cardashboard.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.zenmerel.cardashboard.R;
import ru.zenmerel.cardashboard.Utils;
import ru.zenmerel.cardashboard.classes.Audio;

/**
 * Adapter over a track list held by reference; a row shows the title, the artist and the
 * duration.
 */
public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.AudioViewHolder> {
    private List<Audio> audioList;
    /**
     * Used only by Utils.millisecondsToTimeString in onBindViewHolder.
     */
    private Context context;
    private OnAudioItemClickListener mOnAudioItemClickListener;

    public AudioAdapter(List<Audio> audioList, Context context, OnAudioItemClickListener l) {
        this.audioList = audioList;
        this.context = context;
        mOnAudioItemClickListener = l;
    }

    @Override
    public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.audio_item, parent, false);
        return new AudioViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AudioViewHolder holder, int position) {
        // This is final so that the click listener below captures the track of this bind, not one
        // from a later position.
        final Audio audio = audioList.get(position);
        holder.tvTitle.setText(audio.getTitle());
        holder.tvArtist.setText(audio.getArtist());
        holder.tvDuration.setText(Utils.millisecondsToTimeString(context, audio.getDuration()));

        // The whole row takes the click, not just one of its text views.
        holder.view.setClickable(true);
        // Set on every bind so a recycled holder reports the track now bound to it.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener may be null; in that case clicks are ignored.
                if (mOnAudioItemClickListener != null) {
                    mOnAudioItemClickListener.onAudioItemClick(audio);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return audioList.size();
    }

    /**
     * This is an inner class and not a static one, so each holder keeps a reference to its
     * adapter.
     */
    public class AudioViewHolder extends RecyclerView.ViewHolder {
        final TextView tvTitle;
        final TextView tvArtist;
        final TextView tvDuration;
        /**
         * The row's root view, used as the click target.
         */
        public View view;

        public AudioViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvArtist = itemView.findViewById(R.id.tvArtist);
            tvDuration = itemView.findViewById(R.id.tvDuration);
        }
    }

    /**
     * Receives the clicked row's track.
     */
    public interface OnAudioItemClickListener {
        void onAudioItemClick(Audio audio);
    }
}
