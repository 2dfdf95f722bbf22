package com.ixrator.funklips.player;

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

import androidx.fragment.app.d_2;
import androidx.lifecycle.z;

import com.google.android.exoplayer2.af;
import com.google.android.exoplayer2.g_2;
import com.google.android.exoplayer2.i.e_2;
import com.google.android.exoplayer2.i.i;
import com.google.android.exoplayer2.i.l;
import com.google.android.exoplayer2.j_2;
import com.google.android.exoplayer2.l.f_2;
import com.google.android.exoplayer2.m.x;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.y;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.c_2;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.victor.loading.rotate.RotateLoading;
import com.ixrator.funklips.MediaSourceHolder;
import com.ixrator.funklips.R;
import com.ixrator.funklips.SingleTapListener;
import com.ixrator.funklips.billing.SubscriptionPrefs;
import com.ixrator.funklips.feed.FeedViewModel;
import com.ixrator.funklips.video.Video;

import java.util.List;

/**
 * Plays feed videos as one combined source and shows a banner ad unless subscribed. Ending
 * playback requests more videos.
 */
public class PlayerFragment extends d_2{


    private GestureDetector gestureDetector;
    private PlayerStateListener playerListener;
    private e_2 mediaSource;
    private FirebaseAnalytics analytics;
    private ProgressBar progressBar;
    private f_2 dataSourceFactory;
    private FeedViewModel viewModel;
    private RotateLoading loadingView;
    private af player;
    private PlayerView playerView;
    private AdView adView;
    private Context context;
    private long lastPosition;
    private int lastWindowIndex;
    private boolean playWhenReady = true;


    /**
     * Adds one child source per video in list order, so window index i plays videos.get(i).
     */
    private e_2 buildConcatenatedSource(List<Video> videos){
        e_2 concatenatingMediaSource = new e_2();
        for(Video video: videos) {
            concatenatingMediaSource.a(
                    buildMediaSource(Uri.parse(video.getVideoUrl()))
            );
        }
        return concatenatingMediaSource;
    }


    private l buildMediaSource(Uri uri) {
        // Every media source reads through the same shared dataSourceFactory.
        f_2.a_2 factory = new f_2.a_2() {
            @Override
            public f_2 a() {
                return dataSourceFactory;
            }
        };
        return new i.a_2(factory)
                .a(uri);
    }

    private  void showLoading(){
        loadingView.a();
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Saves window, position and play flag before release, so initializePlayer resumes there.
     * player is set to null so F() creates a new one.
     */
    private void releasePlayer() {
        if (player != null) {
            lastPosition = player.o();
            lastWindowIndex = player.k();
            playWhenReady = player.e();
            player.b(playerListener);
            player.i();
            player = null;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(View view){

        progressBar = view.findViewById(R.id.tvProgressBar);
        loadingView = view.findViewById(R.id.loadingBuffering);

        playerView = view.findViewById(R.id.video_view);
        playerView.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View vew, MotionEvent event) {
                        // a tap toggles play/pause once the player is ready
                        if(gestureDetector.onTouchEvent(event)){
                            // State 3 is logged as STATE_READY below. Taps before that are
                            // consumed but change nothing.
                            if(player != null && player.d() == 3){
                                boolean play = player.e();
                                player.a(!play);
                                if(!play){
                                    // Only resuming adds the keep-screen-on flag. Pausing leaves
                                    // it set until h() clears it.
                                    p().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                }
                            }
                            // Returning true consumes the tap so the player view does not also
                            // handle it.
                            return true;
                        }
                        return false;
                    }
                });


        adView = view.findViewById(R.id.adView);
        // Subscribers get the ad view hidden and no ad request is made.
        if(SubscriptionPrefs.isSubscribed(context)){
            adView.setVisibility(View.GONE);
        }
        else {
            c_2 adRequest = new c_2.a_2().a();
            adView.a(adRequest);
        }

    }

    private void onVideosChanged(List<Video> videos){
        if(videos != null && videos.size() > 0){
            mediaSource = buildConcatenatedSource(videos);
            // Each update rebuilds the source from the whole list, replacing what was playing.
            player.a(mediaSource, true, false);
        }
    }

    private void hideLoading(){
        loadingView.b();
        loadingView.setVisibility(View.INVISIBLE);
    }

    private void initializePlayer() {
        player = j_2.a(new g_2(context), new com.google.android.exoplayer2.k.b_2(), new com.google.android.exoplayer2.e_2());
        playerView.setPlayer(player);
        // The listener is attached before the seek, so the first state changes are logged and
        // drive the UI. On first creation, window 0 at position 0 is used.
        player.a(playerListener);
        player.a(playWhenReady);
        player.a(lastWindowIndex, lastPosition);
    }

    @Override
    public void F() {
        super.F();
        // When x.a is above 23, this creates a player only if none exists, so one created in g()
        // is reused.
        if (x.a <= 23 || player == null) {
            initializePlayer();
        }
    }

    @Override
    public void G() {
        super.G();
        // Only when x.a is 23 or lower is the player released here. Otherwise h() does it.
        if (x.a <= 23) {
            releasePlayer();
        }
    }



    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fktv_frag, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        context = n();
        analytics =  FirebaseAnalytics.getInstance(context);
        analytics.setCurrentScreen(p(), "FKTVFragment", "FKTVFragment");

        gestureDetector = new GestureDetector(context, new SingleTapListener());

        playerListener = new PlayerStateListener();

        dataSourceFactory = new MediaSourceHolder(context).getMediaSourceFactory();
        viewModel = z.a(this).a(FeedViewModel.class);

        // Observed with this fragment as owner. Every emitted list, including after refresh, goes
        // to onVideosChanged.
        viewModel
                .getVideos(context)
                .a(
                        this,
                        videos -> onVideosChanged(videos)
                );

    }


    private class PlayerStateListener extends y.a_2 {

        /**
         * Besides naming the state, this drives the UI. State 2 shows the spinner and keeps the
         * screen on, 3 hides it and reveals the player, and 4 fetches more videos. Dropping the
         * log call in a() would stop all of this.
         */
        private String getStateString(int state) {
            switch (state) {
                case 1:
                    return "ExoPlayer.STATE_IDLE      -";
                case 2:
                    showLoading();
                    p().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    return "ExoPlayer.STATE_BUFFERING -";
                case 3:

                    if(playerView != null && progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                        playerView.setVisibility(View.VISIBLE);
                    }

                    hideLoading();
                    return "ExoPlayer.STATE_READY     -";
                case 4:

                    //show more videos
                    viewModel.refresh();

                    return "ExoPlayer.STATE_ENDED     -";
                default:
                    return "UNKNOWN_STATE             -";
            }
        }

        @Override
        public void a(boolean playWhenReady, int playbackState) {
            Log.d("FKTVFragment", "changed state to " + getStateString(playbackState)
                    + " playWhenReady: " + playWhenReady);
        }

    }

    @Override
    public void g() {
        super.g();
        // When x.a is above 23, the player lifecycle is handled here and in h() instead of F() and
        // G().
        if (x.a > 23) {
            initializePlayer();
        }
    }

    @Override
    public void h() {
        super.h();
        if (x.a > 23) {
            releasePlayer();
        }
        // The keep-screen-on flag is cleared on every call, whatever x.a is.
        p().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }



}
