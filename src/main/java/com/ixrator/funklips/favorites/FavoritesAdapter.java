/*
 * Shows favorite videos as a grid of cover images: setVideos swaps in the list, bindVideo loads
 * each cover with Glide and stores the position in the item view's tag, and the holder's click
 * handler reads that tag back to pass the list and position to the listener. The listener receives
 * the adapter's own list, so it sees the same objects the grid shows.
 */
package com.ixrator.funklips.favorites;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.ixrator.funklips.R;
import com.ixrator.funklips.model.Video;

import java.util.ArrayList;
import java.util.List;

public class FavoritesAdapter extends RecyclerView.Adapter {

    private static final String TAG = "b";

    private final OnVideoClickListener listener;
    private Context context;
    /**
     * Starts empty rather than null, so the grid shows zero items until the first setVideos.
     */
    private List<Video> videos = new ArrayList<>();

    public FavoritesAdapter(OnVideoClickListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        if (videos != null) {
            return videos.size();
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns a VideoViewHolder for every viewType.
        bindVideo((VideoViewHolder) holder, position);
    }

    public void bindVideo(VideoViewHolder holder, int position) {
        String url = videos.get(position).getCoverUrl();

        // Loading into the holder's ImageView replaces any earlier Glide request on that view, so
        // a recycled cell does not show the previous item's cover; the fade-in runs as the image
        // arrives.
        Glide.with(context)
                .load(url)
                .transition(GenericTransitionOptions.with(R.anim.image_fade_in))
                .into(holder.coverImage);

        // The position is read back in the click handler
        holder.itemView.setTag(position);
    }

    /**
     * A null list is ignored, and the current items stay on screen; an empty one clears the grid.
     * The caller's list is stored by reference, not copied. notifyDataSetChanged rebinds every
     * item, so every position tag is refreshed.
     */
    public void setVideos(List<Video> videos) {
        if (videos != null) {
            this.videos = videos;
            notifyDataSetChanged();
        }
    }

    public VideoViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attach false lets the layout params resolve while leaving
        // RecyclerView to add the view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_video_item, parent, false);

        return new VideoViewHolder(view);
    }

    public interface OnVideoClickListener {
        void onVideoClick(List<Video> videos, int position);
    }

    class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView coverImage;

        VideoViewHolder(View itemView) {
            super(itemView);

            // The holder itself is the click listener, so each cell has exactly one handler, set
            // when the holder is built.
            itemView.setOnClickListener(this);
            coverImage = itemView.findViewById(R.id.video_cover);
        }

        @Override
        public void onClick(View v) {
            // Unboxes the Integer stored in bindVideo; tapping the third cover passes position 2,
            // which indexes the same list handed to the listener.
            int position = (int) v.getTag();
            listener.onVideoClick(videos, position);
        }
    }
}
