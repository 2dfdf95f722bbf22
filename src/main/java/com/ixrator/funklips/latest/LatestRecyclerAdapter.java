/*
 * Binds paged Firestore video documents to card views and turns card button presses into EventBus
 * events. The paging base class passes each converted Video to onBindViewHolder, which loads the
 * cover through Glide, sizes the player view from the loaded image and marks the bookmark button
 * if the Video is in the list given to setVideos. Loading-state changes from the base class are
 * forwarded to the LoadingCallbacks supplied at construction. Clicks are handled in the view
 * holder, an inner class, so it can read the adapter's context and its paged items.
 */
package com.ixrator.funklips.latest;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.firebase.ui.firestore.paging.FirestorePagingAdapter;
import com.firebase.ui.firestore.paging.FirestorePagingOptions;
import com.firebase.ui.firestore.paging.LoadingState;
import com.google.android.exoplayer2.ui.PlayerView;
import com.victor.loading.rotate.RotateLoading;
import com.ixrator.funklips.GlideHelper;
import com.ixrator.funklips.R;
import com.ixrator.funklips.billing.SubscriptionPrefs;
import com.ixrator.funklips.event.ShareAppEvent;
import com.ixrator.funklips.event.ActionEvent;
import com.ixrator.funklips.model.Video;
import com.ixrator.funklips.util.SharePrefs;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * The callbacks passed in must be non-null, because every handled loading-state change calls them
 * without a null check.
 */
public class LatestRecyclerAdapter extends FirestorePagingAdapter<Video, LatestRecyclerAdapter.VideoViewHolder> {

    /**
     * Callbacks for the adapter's loading states
     */
    public interface LoadingCallbacks {

        void onInitialLoading();

        void onLoadingMore();

        void onLoaded();
    }

    private static final String logTag = LatestRecyclerAdapter.class.getSimpleName();

    private Context context;

    private LatestRecyclerAdapter.LoadingCallbacks callbacks;

    /**
     * Videos whose bookmark button is shown selected; it stays null until setVideos gets a
     * non-empty list, and while it is null no button is selected.
     */
    private List<Video> videos;

    public LatestRecyclerAdapter(FirestorePagingOptions<Video> options,
                                 Context context, LatestRecyclerAdapter.LoadingCallbacks callbacks) {
        super(options);
        this.context = context;
        this.callbacks = callbacks;
    }

    @NonNull
    @Override
    public LatestRecyclerAdapter.VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return createVideoViewHolder(parent, viewType);
    }

    @Override
    protected void onBindViewHolder(@NonNull LatestRecyclerAdapter.VideoViewHolder viewHolder, int position, @NonNull Video video) {
        bindVideo(viewHolder, position, video);
    }

    @Override
    protected void onLoadingStateChanged(@NonNull LoadingState state) {
        // Only LOADING_INITIAL, LOADING_MORE and LOADED reach a callback; any other state falls
        // into the default branch and is ignored.
        switch (state) {
            case LOADING_INITIAL:
                callbacks.onInitialLoading();
                break;
            case LOADING_MORE:
                callbacks.onLoadingMore();
                break;
            case LOADED:
                callbacks.onLoaded();
                break;
            default:
                break;
        }
    }

    /**
     * Binds a video to the view holder
     * @param position of the adapter
     * @param video object of the adapter
     */
    protected void bindVideo(final LatestRecyclerAdapter.VideoViewHolder holder, int position, Video video) {

        // The selected state is set on every bind, in both branches, because holders are recycled;
        // without the else branch a reused card would keep the previous item's bookmark mark.
        // Membership uses List.contains, so it depends on Video.equals.
        ImageButton bookmarkBtn = holder.bookmarkButton;

        // Check whether videos list has current video object
        if (videos != null && videos.contains(video)) {
            // Mark video as bookmarked
            bookmarkBtn.setSelected(true);
        } else
            bookmarkBtn.setSelected(false);

        // Handle Video cover image
        GlideHelper
                .getGlide(context)
                .load(video.getCoverUrl())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide carry on with its own failure handling for
                        // coverImage.
                        return false;
                    }

                    // Runs once the cover is decoded; the same drawable is loaded into
                    // blurBackground, so the background comes from the image already in memory
                    // rather than from a second request on the URL.
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                        // Set up blur background thumbnail
                        GlideHelper
                                .getGlide(context)
                                .load(resource)
                                .transition(GenericTransitionOptions.with(R.anim.image_fade_in))
                                .into(holder.blurBackground);

                        // The player view takes the parent's full width and the cover's intrinsic
                        // pixel height, so the player area matches the height of its cover.
                        holder.playerView.setLayoutParams(new FrameLayout
                                .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                resource.getIntrinsicHeight()));

                        // Returning false lets Glide still deliver the drawable into coverImage
                        // with the fade-in transition set below.
                        return false;
                    }
                })
                .transition(GenericTransitionOptions.with(R.anim.image_fade_in))
                .into(holder.coverImage);

        // Set video id text
        holder.idText.setText(String.format("id: %d", video.getId()));

        // Set holder tag so as to get it in click method
        holder.itemView.setTag(video);
    }

    /**
     * Replaces the list only when the argument is non-null and non-empty; an empty list leaves the
     * previous list in place. Cards that are already bound keep their bookmark state until they
     * are bound again.
     */
    public void setVideos(List<Video> videos) {
        if (videos != null && videos.size() > 0) {
            this.videos = videos;
        }
    }

    /**
     * Inflates video_item without attaching it to parent, since RecyclerView attaches the view
     * itself; viewType is ignored, so every row uses the same layout.
     */
    public LatestRecyclerAdapter.VideoViewHolder createVideoViewHolder(ViewGroup parent, int type) {

        // Inflate CardView
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.video_item, parent, false);

        return new LatestRecyclerAdapter.VideoViewHolder(view);
    }

    /**
     * Holds the views of one card and serves as the click listener for its three buttons.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        // Initialize View variables
        ImageView coverImage, blurBackground;
        PlayerView playerView;
        TextView idText;
        ImageButton bookmarkButton, shareButton, downloadButton;
        Video video;

        VideoViewHolder(View view) {
            super(view);

            // Initialize VideoHolder views
            coverImage = view.findViewById(R.id.video_cover);
            playerView = view.findViewById(R.id.video_view);
            blurBackground = view.findViewById(R.id.blurBackground);
            idText = view.findViewById(R.id.tvVideoId);
            bookmarkButton = view.findViewById(R.id.btBookmark);
            // All three buttons share this listener; onClick tells them apart by comparing the
            // clicked view with each field.
            bookmarkButton.setOnClickListener(this);
            shareButton = view.findViewById(R.id.btShare);
            shareButton.setOnClickListener(this);
            downloadButton = view.findViewById(R.id.btDownload);
            downloadButton.setOnClickListener(this);

            // Get Rotate Loading
            RotateLoading loading = view.findViewById(R.id.loadingBuffering);
            // Start loading
            loading.start();

            // Show loading
            loading.setVisibility(View.VISIBLE);

            // Get video object from tag
            video = (Video) view.getTag();
        }

        /**
         * Unless the app has been shared or the user is subscribed, every button only posts
         * ShareAppEvent.
         */
        @Override
        public void onClick(View view) {

            // Check whether the app has not been shared and user is not subscribed
            if (!SharePrefs.isShared(context) &&
                    !SubscriptionPrefs.isSubscribed(context)) {

                // Post ShareAppEvent to offer the share-app dialog
                EventBus.getDefault().post(new ShareAppEvent());

            } else {
                // Get current position
                int position = getAdapterPosition();

                // The clicked item is read from the paged data at the holder's current position at
                // click time, so it matches what the card currently shows.
                Video video = null;
                try {
                    video = getItem(position).toObject(Video.class);

                } catch (Exception exception) {
                    // Any failure while fetching or converting the item is only logged; video
                    // stays null and the click posts nothing.
                    Log.e(logTag, exception.toString());
                }

                if (video != null) {
                    // Check for the view the clicked view
                    if (view.equals(bookmarkButton)) {

                        // The button's current selection picks the event: the last argument is 1
                        // when it was selected and 0 when it was not. The button is then flipped
                        // at once, without waiting for any result of the event.
                        if (bookmarkButton.isSelected()) {
                            // Post ActionEvent to update the favorites
                            EventBus.getDefault()
                                    .post(new ActionEvent(video, 3, 1));

                            bookmarkButton.setSelected(false);

                        } else {
                            // Post ActionEvent to update the favorites
                            EventBus.getDefault()
                                    .post(new ActionEvent(video, 3, 0));

                            bookmarkButton.setSelected(true);
                        }


                    } else if (view.equals(shareButton)) {
                        // Post ActionEvent to handle share request
                        EventBus.getDefault()
                                .post(new ActionEvent(video, 1));

                    } else if (view.equals(downloadButton)) {
                        // Post ActionEvent to handle download request
                        EventBus.getDefault()
                                .post(new ActionEvent(video, 0));
                    }
                }
            }
        }
    }

}
