/*
 * Turns a list of Video objects into RecyclerView rows and appends an empty Video as a trailing
 * placeholder row that uses a loading layout. setVideos installs the list and posts
 * RecyclerDataUpdatedEvent. getItemViewType marks the last row, createVideoViewHolder inflates the
 * matching layout, and bindVideo skips it. Regular rows load their cover with Glide, then reuse
 * the decoded drawable for a background image and to size the player view. Row buttons do not act
 * directly; they post ShareAppEvent or ActionEvent on EventBus, and selectedVideos only sets the
 * bookmark button's starting state.
 */
package com.ixrator.funklips.feed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.engine.GlideException;
import com.google.android.exoplayer2.ui.PlayerView;
import com.victor.loading.rotate.RotateLoading;
import com.ixrator.funklips.GlideHelper;
import com.ixrator.funklips.R;
import com.ixrator.funklips.billing.SubscriptionPrefs;
import com.ixrator.funklips.event.ShareAppEvent;
import com.ixrator.funklips.event.ActionEvent;
import com.ixrator.funklips.event.RecyclerDataUpdatedEvent;
import com.ixrator.funklips.util.SharePrefs;
import com.ixrator.funklips.model.Video;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter {

    private static final String TAG = "b";

    /**
     * The very list passed to setVideos, including its placeholder; it stays null until the first
     * non-empty setVideos, and until then the item count is zero.
     */
    private List<Video> videos;
    /**
     * Matched with contains, so it depends on Video.equals; passing null or an empty list keeps
     * the previous value.
     */
    private List<Video> selectedVideos;
    private Context context;

    public VideoAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // For example, six videos passed to setVideos give seven rows, the last being the
        // placeholder.
        return videos == null ? 0 : videos.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createVideoViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createVideoViewHolder returns a VideoViewHolder for both view
        // types.
        bindVideo((VideoViewHolder) holder, position);
    }

    public void bindVideo(final VideoViewHolder holder, int position) {
        Video video = videos.get(position);

        // The last position is the placeholder, whose holder comes from the two-argument
        // constructor and has no views looked up, so it must not be bound.
        if(position != videos.size() - 1){
            final ImageButton imageButton = holder.btBookmark;
            // Selection is set on every bind because holders are recycled; without the else a
            // reused button would keep the previous row's state.
            if(selectedVideos != null && selectedVideos.contains(video)){
                imageButton.setSelected(true);
            }else {
                imageButton.setSelected(false);
            }

            GlideHelper.getGlide(context)
                    .load(video.getCoverUrl())
                    .listener(
                            new com.bumptech.glide.request.RequestListener<Drawable>() {
                                @Override
                                public boolean onResourceReady(
                                        Drawable drawable,
                                        Object o,
                                        Target<Drawable> target,
                                        com.bumptech.glide.load.DataSource dataSource,
                                        boolean isFirstResource) {
                                    // A second request reuses the drawable that has already been
                                    // decoded, so the background fills with the same fade and no
                                    // second download.
                                    GlideHelper.getGlide(context)
                                            .load(drawable)
                                            .transition(GenericTransitionOptions.with(R.anim.image_fade_in))
                                            .into(holder.blurBackground);
                                    // The player spans the full width and takes the cover's
                                    // intrinsic height, for example 1280 pixels for a
                                    // 1280-pixel-tall drawable.
                                    holder.playerView.setLayoutParams(
                                            new FrameLayout.LayoutParams(
                                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                                    drawable.getIntrinsicHeight()));
                                    // Returning false lets Glide go on to set the drawable into
                                    // coverImage with its transition.
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(
                                        GlideException glideException,
                                        Object o,
                                        Target<Drawable> target,
                                        boolean isFirstResource) {
                                    // On failure the background and the player size keep whatever
                                    // a recycled holder last had.
                                    return false;
                                }
                            })
                    .transition(GenericTransitionOptions.with(R.anim.image_fade_in))
                    .into(holder.coverImage);

            holder.videoIdText.setText(String.format("id: %d", video.getId()));
            // The tag records the position at bind time and can go stale once items move.
            holder.itemView.setTag(position);
        }

    }

    /**
     * The placeholder is appended to the caller's own list, which the adapter then keeps. Null or
     * empty input changes nothing and posts no event.
     */
    public void setVideos(List<Video> videos) {
        if (videos != null && videos.size() > 0) {
            // trailing placeholder item is shown as the loading view
            videos.add(new Video());
            this.videos = videos;
            notifyDataSetChanged();
            // Posted only after notifyDataSetChanged, so subscribers see the new item count.
            EventBus.getDefault().post(new RecyclerDataUpdatedEvent());
        }
    }

    /**
     * Called only for positions below getItemCount, so videos is non-null here.
     */
    @Override
    public int getItemViewType(int position) {
        // Type 2 marks only the trailing placeholder and type 1 every other row. createVideoViewHolder
        // depends on these exact values.
        if (position == videos.size() - 1) {
            return 2;
        }
        return 1;
    }

    /**
     * Nothing is notified, so the new selection shows only on rows bound after this call. Null or
     * empty input cannot clear the selection.
     */
    public void setSelectedVideos(List<Video> videos) {
        if (videos != null && videos.size() > 0) {
            this.selectedVideos = videos;
        }
    }

    public VideoViewHolder createVideoViewHolder(ViewGroup parent, int viewType){
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 2) {
            // The placeholder uses the constructor that performs no view lookups and sets no
            // listeners.
            View view = inflater.inflate(R.layout.ads_loading_fragment, parent, false);
            return new VideoAdapter.VideoViewHolder(view, true);
        } else {
            View view = inflater.inflate(R.layout.video_item, parent, false);
            return new VideoAdapter.VideoViewHolder(view);
        }

    }


    /**
     * A non-static inner class, so it reads the adapter's context and current videos list
     * directly.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        ImageView blurBackground;
        ImageView coverImage;
        PlayerView playerView;
        TextView videoIdText;
        ImageButton btBookmark;
        ImageButton btShare;
        ImageButton btDownload;


        VideoViewHolder(View itemView){
            super(itemView);
            coverImage = itemView.findViewById(R.id.video_cover);
            playerView = itemView.findViewById(R.id.video_view);
            blurBackground = itemView.findViewById(R.id.blurBackground);
            videoIdText = itemView.findViewById(R.id.tvVideoId);
            btBookmark = itemView.findViewById(R.id.btBookmark);
            btBookmark.setOnClickListener(this);
            btShare = itemView.findViewById(R.id.btShare);
            btShare.setOnClickListener(this);
            btDownload = itemView.findViewById(R.id.btDownload);
            btDownload.setOnClickListener(this);
            RotateLoading rt = itemView.findViewById(R.id.loadingBuffering);
            // Each regular row starts its spinner when the holder is created; nothing in this code
            // stops it.
            rt.start();
            rt.setVisibility(View.VISIBLE);
        }

        /**
         * Leaves every field null; it is used only for the placeholder row.
         */
        VideoViewHolder(View itemView, boolean isLoading){
            super(itemView);
        }


        @Override
        public void onClick(View view) {
            // Unless the user has shared or is subscribed, every button only posts
            // ShareAppEvent. No video is looked up and no bookmark state changes.
            if(!SharePrefs.isShared(context) && !SubscriptionPrefs.isSubscribed(context))
            {
                EventBus.getDefault()
                        .post(
                                new ShareAppEvent()
                        );
            }
            else {
                // NO_POSITION is returned while the holder is removed or waiting for a layout
                // pass, and the click is then dropped.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                Video video = videos.get(position);

                if (view.equals(btBookmark)) {
                    // The button flips its own state right after posting. The ActionEvent carries
                    // 3 with 1 when it was selected and 0 when it was not.
                    if (btBookmark.isSelected()) {
                        EventBus.getDefault().post(new ActionEvent(video, 3, 1));
                        btBookmark.setSelected(false);
                    } else {
                        EventBus.getDefault().post(new ActionEvent(video, 3, 0));
                        btBookmark.setSelected(true);
                    }
                } else {
                    if (view.equals(btShare)) {
                        // Share posts the video with 1 and download posts it with 0; any other
                        // view posts nothing.
                        EventBus.getDefault().post(new ActionEvent(video, 1));
                    } else if (view.equals(btDownload)) {
                        EventBus.getDefault().post(new ActionEvent(video, 0));
                    }
                }
            }
        }
    }
}
