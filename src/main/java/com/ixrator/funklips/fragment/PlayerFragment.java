/*
 * Plays one video with ExoPlayer over its cover image and offers save, share and bookmark actions.
 * newInstance packs the Video and launch flag. onCreate unpacks them and builds the gesture
 * detector, player listener and shared data source. onCreateView binds the views and loads the
 * cover with Glide. The player is created and released in onStart/onStop above SDK 23, or in
 * onResume/onPause otherwise; releasePlayer saves position and play state for the next
 * initializePlayer. Save and share open a DownloadDialogFragment after a storage permission check,
 * and its DownloadFinishedEvent returns through the EventBus subscriber only while the fragment is
 * started.
 */
package com.ixrator.funklips.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.Player;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.victor.loading.rotate.RotateLoading;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

import com.ixrator.funklips.GlideHelper;
import com.ixrator.funklips.MediaSourceHolder;
import com.ixrator.funklips.R;
import com.ixrator.funklips.SingleTapListener;
import com.ixrator.funklips.database.FavoriteRepository;
import com.ixrator.funklips.database.VideoEntity;
import com.ixrator.funklips.event.DownloadFinishedEvent;
import com.ixrator.funklips.model.Video;
import com.ixrator.funklips.util.SnackbarHelper;
import com.ixrator.funklips.util.VideoFileUtils;

/**
 * A Fragment responsible for the background and video playing logic.
 */

public class PlayerFragment extends androidx.fragment.app.Fragment {

    /**
     * Created once in onCreate and attached to, then detached from, each player built and released
     * during the lifecycle.
     */
    private PlayerEventListener playerListener;
    private SimpleExoPlayer player;
    private PlayerView playerView;
    private ImageView coverImage;
    private ImageView blurBackground;
    private RotateLoading loadingView;
    private ImageButton downloadButton;
    private ImageButton bookmarkButton;
    private ImageButton shareButton;
    /**
     * playbackPosition, windowIndex and playWhenReady survive a release: releasePlayer fills them
     * and initializePlayer seeks to them. playWhenReady starts true, so the first player
     * autoplays.
     */
    private long playbackPosition;
    private boolean playWhenReady = true;
    private int windowIndex;
    private Video funnyVideo;
    private FragmentManager fragmentManager;
    private Context context;
    private FirebaseAnalytics analytics;
    private GestureDetector gestureDetector;
    /**
     * When false, the bookmark button starts out selected in initViews.
     */
    private boolean launchType = false;
    private com.google.android.exoplayer2.upstream.DataSource dataSource;

    private MediaSource buildMediaSource(Uri uri) {
        // Every source built here gets the one dataSource created in onCreate(Bundle), which therefore
        // has to run before initializePlayer().
        com.google.android.exoplayer2.upstream.DataSource.Factory factory = new com.google.android.exoplayer2.upstream.DataSource.Factory() {
            @Override
            public com.google.android.exoplayer2.upstream.DataSource createDataSource() {
                return dataSource;
            }
        };
        return new ProgressiveMediaSource.Factory(factory).createMediaSource(uri);
    }

    public static PlayerFragment newInstance(Video funnyVideo, boolean launchType) {
        Bundle args = new Bundle();
        args.putParcelable("funny_video", funnyVideo);
        args.putBoolean("launch_type", launchType);
        PlayerFragment fragment = new PlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private boolean hasStoragePermission() {
        // Returns false and asks for the permission when it is missing, so the first tap opens no
        // dialog. A later grant only shows a snackbar, and the user has to tap again.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            //Permission to access the storage is missing. Request it.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1997);
            return false;
        } else {
            //Permission is already available
            return true;
        }
    }

    private void showPlayerView() {
        if (playerView != null) {
            playerView.setVisibility(View.VISIBLE);
        }
    }

    private void hideCoverImage() {
        // The visibility test means only the first STATE_READY fades the cover out; later ready
        // states, after buffering or a new player, skip it.
        if (coverImage != null && coverImage.getVisibility() == View.VISIBLE) {
            Animation fadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
            coverImage.startAnimation(fadeOutAnim);
            coverImage.setVisibility(View.INVISIBLE);
        }
    }

    private void hideLoading() {
        // Called from the player listener, so loadingView must already be bound by initViews
        // before any player exists.
        loadingView.stop();
        loadingView.setVisibility(View.INVISIBLE);
    }

    private void showLoading() {
        loadingView.start();
        loadingView.setVisibility(View.VISIBLE);
    }

    private void releasePlayer() {
        if (player != null) {
            // State is captured before anything else so initializePlayer() can restore it. Setting
            // player to null last is what onResume() tests, and it makes a second call do nothing.
            playbackPosition = player.getCurrentPosition();
            windowIndex = player.getCurrentWindowIndex();
            playWhenReady = player.getPlayWhenReady();
            player.removeListener(playerListener);
            player.release();
            player = null;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(View view) {
        playerView = view.findViewById(R.id.player_view);
        coverImage = view.findViewById(R.id.video_cover);
        blurBackground = view.findViewById(R.id.blurBackground);
        loadingView = view.findViewById(R.id.loadingBuffering);

        downloadButton = view.findViewById(R.id.btDownload);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Action type 0 asks the download dialog for a saved file; sharing below uses 1.
                showDownloadDialog(0);
            }
        });

        bookmarkButton = view.findViewById(R.id.btBookmark);
        if (!launchType) bookmarkButton.setSelected(true);
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new repository and an entity from the video's id, cover URL
                // and video URL. The selected state decides the action: selected means delete,
                // otherwise insert. The button flips before the repository call.
                FavoriteRepository repository = new FavoriteRepository(context);
                VideoEntity videoEntity = new VideoEntity(
                        funnyVideo.getId(),
                        funnyVideo.getCoverUrl(),
                        funnyVideo.getVideoUrl());
                if (bookmarkButton.isSelected()) {
                    bookmarkButton.setSelected(false);
                    repository.delete(videoEntity);
                } else {
                    bookmarkButton.setSelected(true);
                    repository.insert(videoEntity);
                }
            }
        });

        shareButton = view.findViewById(R.id.btShare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDownloadDialog(1);
            }
        });

        //Load cover image and blur background
        GlideHelper.getGlide(context).load(funnyVideo.getCoverUrl()).transition(com.bumptech.glide.GenericTransitionOptions.with
                (R.anim.image_fade_in)).into(coverImage);
        GlideHelper.getGlide(context).load(funnyVideo.getCoverUrl()).transition(com.bumptech.glide.GenericTransitionOptions.with
                (R.anim.image_fade_in)).into(blurBackground);

        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only taps recognised by the detector are consumed; other touches return false
                // and pass on. Keep-screen-on is added only when playback starts; onStop() clears it.
                if (gestureDetector.onTouchEvent(event)) {
                    //Handle tap - play/pause once ready
                    if (player != null && player.getPlaybackState() == Player.STATE_READY) {
                        // A tap flips play-when-ready: playing (true) becomes paused, and paused
                        // becomes playing. Resuming also keeps the screen on. Taps before
                        // STATE_READY are still consumed but change nothing.
                        boolean isPlaying = player.getPlayWhenReady();
                        player.setPlayWhenReady(!isPlaying);
                        if (!isPlaying) {
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                    return true;
                }
                return false;
            }
        });
    }

    //inside this method ExoPlayer is constructed
    private void initializePlayer() {
        // A fresh player is built on every call, because releasePlayer discards the old one.
        player = new SimpleExoPlayer.Builder(context,
                new DefaultRenderersFactory(context)).setTrackSelector(
                new com.google.android.exoplayer2.trackselection.DefaultTrackSelector()).setLoadControl(
                new com.google.android.exoplayer2.DefaultLoadControl()).build();

        playerView.setPlayer(player);
        player.addListener(playerListener);
        player.setPlayWhenReady(playWhenReady);
        // The saved window and position are applied before prepare. Passing false for
        // resetPosition in prepare keeps this seek; on first creation both values are 0.
        player.seekTo(windowIndex, playbackPosition);
        // Loops the single clip, so playback repeats instead of stopping at the end.
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        Uri uri = Uri.parse(funnyVideo.getVideoUrl());
        MediaSource mediaSource = buildMediaSource(uri);
        player.prepare(mediaSource, false, false);

    }

    private void showDownloadDialog(int actionType) {
        if (hasStoragePermission()) {

            // Any dialog left under the same tag is removed before the new one is added.
            androidx.fragment.app.Fragment prevDialog = fragmentManager.findFragmentByTag(DownloadDialogFragment.TAG);
            if (prevDialog != null) {
                fragmentManager.beginTransaction().remove(prevDialog).commit();
            }

            DownloadDialogFragment dialog = DownloadDialogFragment.newInstance(funnyVideo
                    .getVideoUrl(), actionType);
            // Back presses and outside taps do not dismiss it; it closes through its cancel button
            // or after the download finishes.
            dialog.setCancelable(false);
            fragmentManager.beginTransaction().add(dialog, DownloadDialogFragment.TAG).commit();
        }
    }

    private void showPlayerAndHideCover() {
        showPlayerView();
        hideCoverImage();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When Util.SDK_INT is above 23, onStart() and onStop() create and release the player, so here a player is
        // built only if none exists. At 23 or below, onResume() and onPause() own that pair.
        if (Util.SDK_INT > 23 && player != null) {
            return;
        }
        initializePlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View rootView = inflater.inflate(R.layout.player_frag, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        // Only this fragment's storage request is handled; the snackbar reports the first result
        // entry.
        if (requestCode == 1997) {
            // Request for storage permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. display success message.
                SnackbarHelper.showSuccessSnackbar(context, getView(), R.string
                        .permission_granted_message);
            } else {
                // Permission request was denied. display failure message
                SnackbarHelper.showErrorSnackbar(context, getView(), R.string
                        .permission_denied_message);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        setHasOptionsMenu(true);
        analytics = FirebaseAnalytics.getInstance(context);
        analytics.setCurrentScreen(getActivity(), "PlayerFragment", "PlayerFragment");

        // The dialog is added to the same manager that holds this fragment.
        fragmentManager = getFragmentManager();
        Bundle args = getArguments();
        if (args != null) {
            funnyVideo = args.getParcelable("funny_video");
            launchType = args.getBoolean("launch_type");
        }
        // gestureDetector and dataSource are created here because the touch listener and
        // buildMediaSource() rely on them later.
        gestureDetector = new GestureDetector(context, new SingleTapListener());
        playerListener = new PlayerEventListener();
        // One data source from MediaSourceHolder serves every media source this fragment builds.
        dataSource = new MediaSourceHolder(context).getDataSource();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
        // DownloadFinishedEvent reaches this fragment only between this registration and the
        // unregister in onStop().
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        // Clears the keep-screen-on flag that a resuming tap or buffering may have set.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadFinished(DownloadFinishedEvent event) {
        Log.d("PlayerFragment", "DOWNLOAD FINISHED");
        // The status is the action type the dialog was created with. Status 0 shows success and
        // triggers a media scan of the saved path; status 1 shares the file; other values do
        // nothing.
        switch (event.getStatus()) {
            case 0:
                SnackbarHelper.showSuccessSnackbar(context, getView(), R.string.saved_successfully);
                VideoFileUtils.broadcastMediaScan(context, event.getPath());
                break;
            case 1:
                VideoFileUtils.shareVideo(context, event.getPath());
                break;
        }
    }

    private class PlayerEventListener implements Player.EventListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Used only for the log line; the UI changes happen inside the cases.
            String stateString;
            switch (playbackState) {
                case Player.STATE_IDLE:
                    stateString = "ExoPlayer.STATE_IDLE      -";
                    break;
                case Player.STATE_BUFFERING:
                    stateString = "ExoPlayer.STATE_BUFFERING -";
                    // Buffering shows the spinner and keeps the screen on; STATE_READY hides the
                    // spinner again.
                    showLoading();
                    PlayerFragment.this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case Player.STATE_READY:
                    stateString = "ExoPlayer.STATE_READY     -";
                    showPlayerAndHideCover();
                    hideLoading();
                    // Looked up through getView() on every ready state, then given the shadow
                    // drawable once video can show.
                    FrameLayout playerBackground = PlayerFragment.this.getView().findViewById(R.id.playerBackground);
                    playerBackground.setBackground(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.bg_for_layout_shadow));
                    break;
                case Player.STATE_ENDED:
                    stateString = "ExoPlayer.STATE_ENDED     -";
                    break;
                default:
                    stateString = "UNKNOWN_STATE             -";
                    break;
            }
            Log.d("PlayerFragment", "changed state to " + stateString
                    + " playWhenReady: " + playWhenReady);
        }
    }
}
