/*
 * Binds a list of video files to grid cells and loads each file's thumbnail with Glide and a
 * fade-in. Taps are reported through OnVideoClickListener with the current list and the cell's
 * position. That position is stored as the item view's tag during binding and read back on click.
 */
package com.ixrator.funklips.downloads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.ixrator.funklips.R;

import java.io.File;
import java.util.List;

public class VideoGridAdapter extends RecyclerView.Adapter {
    private static final String TAG = VideoGridAdapter.class.getSimpleName();
    private List<File> videos;
    private final OnVideoClickListener listener;
    private Context context;
    
    public VideoGridAdapter(List<File> videos, OnVideoClickListener listener, Context context){
        this.videos = videos;
        this.listener = listener;
        this.context = context;
    }

    public interface OnVideoClickListener {
        void onVideoClick(List<File> videos, int position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items.
        return videos != null ? videos.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createVideoViewHolder(parent, viewType);
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Every holder comes from createVideoViewHolder, so this cast always holds.
        bindViewHolder((VideoViewHolder) holder, position);

    }

    public void bindViewHolder(VideoViewHolder holder, final int position) {
        // The file's absolute path is given to Glide as the source for the cover image.
        String url = videos.get(position).getAbsolutePath();
        
        Glide.with(context).
                load(url).
                transition(GenericTransitionOptions.with(R.anim.image_fade_in)).
                into(holder.coverImage);
        
        // A recycled holder has its tag overwritten on each rebind, so a click always reports the
        // position last bound to that view.
        holder.itemView.setTag(position);
    }

    public void setVideos(List<File> videos) {
        // A null or empty list is ignored and the previous list is kept; only a non-empty list
        // triggers a full redraw.
        if (videos != null && videos.size() > 0) {
            this.videos = videos;
            notifyDataSetChanged();
        }
    }
    
    public VideoViewHolder createVideoViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.grid_video_item, parent, false);
        return new VideoViewHolder(itemView);
    }
    
    class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView coverImage;

        VideoViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            coverImage = itemView.findViewById(R.id.video_cover);
        }

        @Override
        public void onClick(View view) {
            // Reads back the Integer set in bindViewHolder and unboxes it.
            int position = (int) view.getTag();
            listener.onVideoClick(videos, position);
        }
    }   

}
