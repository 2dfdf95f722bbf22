/*
 * Plays the feed's videos back to back in a full-screen player. onCreate sets up analytics, the
 * tap detector, one shared data source and the view model, then subscribes to the video list. Each
 * list becomes a concatenated media source. The player is created and released with the lifecycle:
 * onStart and onStop when Util.SDK_INT is above 23, onResume and onPause otherwise. releasePlayer
 * saves the window and position that initializePlayer restores. PlayerStateListener turns playback
 * states into loading, visibility and keep-screen-on changes.
 */
package com.ixrator.funklips.tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.Player;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.victor.loading.rotate.RotateLoading;
import com.ixrator.funklips.MediaSourceHolder;
import com.ixrator.funklips.R;
import com.ixrator.funklips.SingleTapListener;
import com.ixrator.funklips.billing.SubscriptionPrefs;
import com.ixrator.funklips.feed.FeedViewModel;
import com.ixrator.funklips.model.Video;

import java.util.List;

/**
 * Plays feed videos as one combined source and shows a banner ad unless subscribed. Ending
 * playback requests more videos.
 */
public class TvFragment extends Fragment{


    private GestureDetector gestureDetector;
    private PlayerStateListener playerListener;
    /**
     * Latest concatenated source, kept so a player created later can be prepared with it.
     */
    private ConcatenatingMediaSource mediaSource;
    private FirebaseAnalytics analytics;
    private ProgressBar progressBar;
    /**
     * One DataSource for the fragment's lifetime, returned by every factory that buildMediaSource
     * creates.
     */
    private DataSource dataSource;
    private FeedViewModel viewModel;
    private RotateLoading loadingView;
    private SimpleExoPlayer player;
    private PlayerView playerView;
    private AdView adView;
    /**
     * Set in onCreate and used for analytics, the gesture detector, the player and the
     * subscription check.
     */
    private Context context;
    /**
     * lastPosition, lastWindowIndex and playWhenReady are written by releasePlayer and read by
     * initializePlayer. playWhenReady starts true, so the first player starts playing once ready.
     */
    private long lastPosition;
    private int lastWindowIndex;
    private boolean playWhenReady = true;


    /**
     * Adds one child source per video in list order, so window index i plays videos.get(i).
     */
    private ConcatenatingMediaSource buildConcatenatedSource(List<Video> videos){
        ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource();
        for(Video video: videos) {
            concatenatingMediaSource.addMediaSource(
                    buildMediaSource(Uri.parse(video.getVideoUrl()))
            );
        }
        return concatenatingMediaSource;
    }


    private MediaSource buildMediaSource(Uri uri) {
        // Every media source reads through the same shared dataSource.
        DataSource.Factory factory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return dataSource;
            }
        };
        // Each URI gets its own progressive media source built on that shared factory.
        return new ProgressiveMediaSource.Factory(factory)
                .createMediaSource(uri);
    }

    private  void showLoading(){
        // Starts the animation before showing it. hideLoading stops it first, then hides it with
        // INVISIBLE, which keeps its layout space.
        loadingView.start();
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Saves window, position and play flag before release, so initializePlayer resumes there.
     * player is set to null so onResume() creates a new one.
     */
    private void releasePlayer() {
        if (player != null) {
            lastPosition = player.getCurrentPosition();
            lastWindowIndex = player.getCurrentWindowIndex();
            playWhenReady = player.getPlayWhenReady();
            // Detached before release, so playerListener gets no further callbacks from this
            // player.
            player.removeListener(playerListener);
            player.release();
            player = null;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(View view){

        // progressBar is hidden and playerView shown the first time the player reaches the ready
        // state.
        progressBar = view.findViewById(R.id.tvProgressBar);
        loadingView = view.findViewById(R.id.loadingBuffering);

        playerView = view.findViewById(R.id.video_view);
        playerView.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // a tap toggles play/pause once the player is ready
                        if(gestureDetector.onTouchEvent(event)){
                            // Taps before the player is ready are consumed but change nothing.
                            if(player != null && player.getPlaybackState() == Player.STATE_READY){
                                // Reads the current flag so the tap flips it: playing pauses and
                                // paused resumes.
                                boolean play = player.getPlayWhenReady();
                                player.setPlayWhenReady(!play);
                                if(!play){
                                    // Only resuming adds the keep-screen-on flag. Pausing leaves
                                    // it set until onStop() clears it.
                                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                }
                            }
                            // Returning true consumes the tap so the player view does not also
                            // handle it.
                            return true;
                        }
                        // Events the detector does not report as handled return false, so the
                        // player view still gets them.
                        return false;
                    }
                });


        adView = view.findViewById(R.id.adView);
        // Subscribers get the ad view hidden and no ad request is made.
        if(SubscriptionPrefs.isSubscribed(context)){
            // isSubscribed is read once, when the views are built. A later change shows only when
            // the view is created again.
            adView.setVisibility(View.GONE);
        }
        else {
            // The ad request is made each time initViews runs for a non-subscriber.
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

    }

    private void onVideosChanged(List<Video> videos){
        // Null or empty lists are ignored, so the current source keeps playing.
        if(videos != null && videos.size() > 0){
            // The source is stored even with no player. With a player, prepare runs with
            // resetPosition true, so the new list starts at window 0, position 0.
            mediaSource = buildConcatenatedSource(videos);
            // Each update rebuilds the source from the whole list, replacing what was playing.
            // Without a player yet, initializePlayer prepares it.
            if (player != null) player.prepare(mediaSource, true, false);
        }
    }

    private void hideLoading(){
        loadingView.stop();
        loadingView.setVisibility(View.INVISIBLE);
    }

    private void initializePlayer() {
        // Built with the default renderers, track selector and load control each time, because
        // every release discards the player.
        player = new SimpleExoPlayer.Builder(context, new DefaultRenderersFactory(context)).setTrackSelector(new com.google.android.exoplayer2.trackselection.DefaultTrackSelector()).setLoadControl(new com.google.android.exoplayer2.DefaultLoadControl()).build();
        playerView.setPlayer(player);
        // The listener is attached before the seek, so the first state changes are logged and
        // drive the UI. On first creation, window 0 at position 0 is used. A playlist already
        // received is prepared again from there.
        player.addListener(playerListener);
        player.setPlayWhenReady(playWhenReady);
        // After a release this restores the saved window and position.
        player.seekTo(lastWindowIndex, lastPosition);
        // resetPosition is false, so preparing keeps the seek made just above. Reversing the seek
        // and the prepare would lose nothing, but passing true would discard the restored
        // position.
        if (mediaSource != null) player.prepare(mediaSource, false, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When Util.SDK_INT is above 23, this creates a player only if none exists, so one created in onStart()
        // is reused.
        if (Util.SDK_INT <= 23 || player == null) {
            // When Util.SDK_INT is 23 or lower, onPause released the player, so every resume
            // builds a fresh one.
            initializePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only when Util.SDK_INT is 23 or lower is the player released here. Otherwise onStop() does it.
        if (Util.SDK_INT <= 23) {
            // Saves the position before release, so the next onResume continues where playback
            // stopped.
            releasePlayer();
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fktv_frag, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
        analytics =  FirebaseAnalytics.getInstance(context);
        // Logs this fragment as the current screen, using one string for both the screen name and
        // the class override.
        analytics.setCurrentScreen(getActivity(), "FKTVFragment", "FKTVFragment");

        gestureDetector = new GestureDetector(context, new SingleTapListener());

        playerListener = new PlayerStateListener();

        // Created once per fragment instance and reused by every player built afterwards.
        dataSource = new MediaSourceHolder(context).getDataSource();
        // Scoping to this fragment keeps one FeedViewModel for the fragment across player
        // re-creations.
        viewModel = ViewModelProviders.of(this).get(FeedViewModel.class);

        // Observed with this fragment as owner. Every emitted list, including after refresh, goes
        // to onVideosChanged.
        viewModel
                .getVideos(context)
                .observe(
                        this,
                        videos -> onVideosChanged(videos)
                );

    }


    private class PlayerStateListener implements Player.EventListener {

        /**
         * Besides naming the state, this drives the UI. Buffering shows the spinner and keeps the
         * screen on, ready hides it and reveals the player, and ended fetches more videos. Dropping the
         * log call in onPlayerStateChanged() would stop all of this.
         */
        private String getStateString(int state) {
            switch (state) {
                case Player.STATE_IDLE:
                    // The idle state changes no UI.
                    return "ExoPlayer.STATE_IDLE      -";
                case Player.STATE_BUFFERING:
                    showLoading();
                    // Keeps the screen on while buffering. This and resuming by tap are the only
                    // places that set the flag.
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    return "ExoPlayer.STATE_BUFFERING -";
                case Player.STATE_READY:

                    // Both views are assigned in initViews, and this check skips the reveal if
                    // they are null.
                    if(playerView != null && progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                        playerView.setVisibility(View.VISIBLE);
                    }

                    hideLoading();
                    return "ExoPlayer.STATE_READY     -";
                // The ended state asks the view model to refresh. Any new list it emits reaches
                // onVideosChanged through the observer and restarts from the first video.
                case Player.STATE_ENDED:

                    //show more videos
                    viewModel.refresh();

                    return "ExoPlayer.STATE_ENDED     -";
                default:
                    return "UNKNOWN_STATE             -";
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // The message is built whatever the log level, so the UI work in getStateString runs
            // on every state change.
            Log.d("FKTVFragment", "changed state to " + getStateString(playbackState)
                    + " playWhenReady: " + playWhenReady);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // When Util.SDK_INT is above 23, the player lifecycle is handled here and in onStop() instead of onResume() and
        // onPause().
        if (Util.SDK_INT > 23) {
            // onResume then finds player non-null and does not create a second one.
            initializePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            // Saves the position so the next onStart resumes from it.
            releasePlayer();
        }
        // The keep-screen-on flag is cleared on every call, whatever Util.SDK_INT is.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }



}
