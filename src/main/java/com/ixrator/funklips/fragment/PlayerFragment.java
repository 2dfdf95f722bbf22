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

import androidx.fragment.app.j;

import com.google.android.exoplayer2.af;
import com.google.android.exoplayer2.g_2;
import com.google.android.exoplayer2.i.i;
import com.google.android.exoplayer2.i.l;
import com.google.android.exoplayer2.j_2;
import com.google.android.exoplayer2.m.x;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.y;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.victor.loading.rotate.RotateLoading;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.m;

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

public class PlayerFragment extends androidx.fragment.app.d_2 {

    private PlayerEventListener playerListener;
    private af player;
    private PlayerView playerView;
    private ImageView coverImage;
    private ImageView blurBackground;
    private RotateLoading loadingView;
    private ImageButton downloadButton;
    private ImageButton bookmarkButton;
    private ImageButton shareButton;
    /**
     * playbackPosition, windowIndex and playWhenReady are written by releasePlayer() and read by
     * initializePlayer(), so a rebuilt player resumes where the last one stopped.
     */
    private long playbackPosition;
    private boolean playWhenReady = true;
    private int windowIndex;
    private Video funnyVideo;
    private j fragmentManager;
    private Context context;
    private FirebaseAnalytics analytics;
    private GestureDetector gestureDetector;
    private boolean launchType = false;
    private com.google.android.exoplayer2.l.f_2 trackSelector;

    private l buildMediaSource(Uri uri) {
        // Every source built here gets the one trackSelector created in a(Bundle), which therefore
        // has to run before initializePlayer().
        com.google.android.exoplayer2.l.f_2.a_2 factory = new com.google.android.exoplayer2.l.f_2.a_2() {
            @Override
            public com.google.android.exoplayer2.l.f_2 a() {
                return trackSelector;
            }
        };
        return new i.a_2(factory).a(uri);
    }

    public static PlayerFragment newInstance(Video funnyVideo, boolean launchType) {
        Bundle args = new Bundle();
        args.putParcelable("funny_video", funnyVideo);
        args.putBoolean("launch_type", launchType);
        PlayerFragment fragment = new PlayerFragment();
        fragment.g(args);
        return fragment;
    }

    private boolean hasStoragePermission() {
        // While the request is pending this returns false. After the user grants it, the button
        // must be tapped again, because the result handler only shows a snackbar. 1997 must match
        // the code checked in the result handler.
        if (androidx.core.a.a_2.b(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            //Permission to access the storage is missing. Request it.
            a(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1997);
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
        // The visibility check makes the fade run once; later ready states do not replay it.
        if (coverImage != null && coverImage.getVisibility() == View.VISIBLE) {
            Animation fadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
            coverImage.startAnimation(fadeOutAnim);
            coverImage.setVisibility(View.INVISIBLE);
        }
    }

    private void hideLoading() {
        loadingView.b();
        loadingView.setVisibility(View.INVISIBLE);
    }

    private void showLoading() {
        loadingView.a();
        loadingView.setVisibility(View.VISIBLE);
    }

    private void releasePlayer() {
        if (player != null) {
            // State is captured before anything else so initializePlayer() can restore it. Setting
            // player to null last is what F() tests, and it makes a second call do nothing.
            playbackPosition = player.o();
            windowIndex = player.k();
            playWhenReady = player.e();
            player.b(playerListener);
            player.i();
            player = null;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(View view) {
        playerView = (PlayerView) view.findViewById(R.id.player_view);
        coverImage = (ImageView) view.findViewById(R.id.video_cover);
        blurBackground = (ImageView) view.findViewById(R.id.blurBackground);
        loadingView = (RotateLoading) view.findViewById(R.id.loadingBuffering);

        downloadButton = (ImageButton) view.findViewById(R.id.btDownload);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDownloadDialog(0);
            }
        });

        bookmarkButton = (ImageButton) view.findViewById(R.id.btBookmark);
        // With launchType false the video starts out as bookmarked. The selected state alone
        // decides whether a tap deletes or inserts the entity.
        if (!launchType) bookmarkButton.setSelected(true);
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        shareButton = (ImageButton) view.findViewById(R.id.btShare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDownloadDialog(1);
            }
        });

        //Load cover image and blur background
        GlideHelper.getGlide(context).b(funnyVideo.getCoverUrl()).b(com.bumptech.glide.d_2.a
                (R.anim.image_fade_in)).a(coverImage);
        GlideHelper.getGlide(context).b(funnyVideo.getCoverUrl()).b(com.bumptech.glide.d_2.a
                (R.anim.image_fade_in)).a(blurBackground);

        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only taps recognised by the detector are consumed; other touches return false
                // and pass on. Keep-screen-on is added only when playback starts; h() clears it.
                if (gestureDetector.onTouchEvent(event)) {
                    //Handle tap - play/pause, state 3 is "ready"
                    if (player != null && player.d() == 3) {
                        boolean isPlaying = player.e();
                        player.a(!isPlaying);
                        if (!isPlaying) {
                            p().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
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
        player = j_2.a(
                new g_2(context),
                new com.google.android.exoplayer2.k.b_2(),
                new com.google.android.exoplayer2.e_2());

        playerView.setPlayer(player);
        player.a(playerListener);
        player.a(playWhenReady);
        // Restores the window and position saved by releasePlayer(); on a first launch both are 0
        // from field defaults.
        player.a(windowIndex, playbackPosition);
        // repeat mode 1: repeat the current item
        player.a(1);
        Uri uri = Uri.parse(funnyVideo.getVideoUrl());
        l mediaSource = buildMediaSource(uri);
        player.a(mediaSource, true, false);

    }

    private void showDownloadDialog(int actionType) {
        if (hasStoragePermission()) {

            // Any earlier dialog under the same tag is removed first, so at most one download
            // dialog is attached at a time.
            androidx.fragment.app.d_2 prevDialog = fragmentManager.a(DownloadDialogFragment.TAG);
            if (prevDialog != null) {
                fragmentManager.a().a(prevDialog).b();
            }

            DownloadDialogFragment dialog = DownloadDialogFragment.newInstance(funnyVideo
                    .getVideoUrl(), actionType);
            dialog.b(false);
            fragmentManager.a().a(dialog, DownloadDialogFragment.TAG).b();
        }
    }

    private void showPlayerAndHideCover() {
        showPlayerView();
        hideCoverImage();
    }

    @Override
    public void F() {
        super.F();
        // When x.a is above 23, g() and h() create and release the player, so here a player is
        // built only if none exists. At 23 or below, F() and G() own that pair.
        if (x.a > 23 && player != null) {
            return;
        }
        initializePlayer();
    }

    @Override
    public void G() {
        super.G();
        if (x.a <= 23) {
            releasePlayer();
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View rootView = inflater.inflate(R.layout.player_frag, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void a(int requestCode, String[] permissions, int[]
            grantResults) {
        // Checked against the same 1997 passed in hasStoragePermission(); other request codes are
        // ignored.
        if (requestCode == 1997) {
            // Request for storage permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. display success message.
                SnackbarHelper.showSuccessSnackbar(context, D(), R.string
                        .permission_granted_message);
            } else {
                // Permission request was denied. display failure message
                SnackbarHelper.showErrorSnackbar(context, D(), R.string
                        .permission_denied_message);
            }
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        context = n();
        f(true);
        analytics = FirebaseAnalytics.getInstance(context);
        analytics.setCurrentScreen(p(), "PlayerFragment", "PlayerFragment");

        fragmentManager = u();
        Bundle args = k();
        if (args != null) {
            funnyVideo = args.getParcelable("funny_video");
            launchType = args.getBoolean("launch_type");
        }
        // gestureDetector and trackSelector are created here because the touch listener and
        // buildMediaSource() rely on them later.
        gestureDetector = new GestureDetector(context, new SingleTapListener());
        playerListener = new PlayerEventListener();
        trackSelector = new MediaSourceHolder(context).getMediaSourceFactory();
    }

    @Override
    public void g() {
        super.g();
        if (x.a > 23) {
            initializePlayer();
        }
        // DownloadFinishedEvent reaches this fragment only between this registration and the
        // unregister in h().
        org.greenrobot.eventbus.c_2.a().a(this);
    }

    @Override
    public void h() {
        super.h();
        org.greenrobot.eventbus.c_2.a().b(this);
        if (x.a > 23) {
            releasePlayer();
        }
        org.greenrobot.eventbus.c_2.a().b(this);
        p().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * ThreadMode.MAIN delivers on the main thread, so the snackbar and share call run on the UI
     * thread. Types follow DownloadDialogFragment's actionType: 0 saved, 1 shared, anything else
     * ignored.
     */
    @m(a = ThreadMode.MAIN)
    public void onDownloadFinished(DownloadFinishedEvent event) {
        Log.d("PlayerFragment", "DOWNLOAD FINISHED");
        switch (event.getType()) {
            case 0:
                SnackbarHelper.showSuccessSnackbar(context, D(), R.string.saved_successfully);
                VideoFileUtils.broadcastMediaScan(context, event.getFilePath());
                break;
            case 1:
                VideoFileUtils.shareVideo(context, event.getFilePath());
                break;
        }
    }

    private class PlayerEventListener extends y.a_2 {
        @Override
        public void a(boolean playWhenReady, int playbackState) {
            String stateString;
            switch (playbackState) {
                case 1:
                    stateString = "ExoPlayer.STATE_IDLE      -";
                    break;
                case 2:
                    stateString = "ExoPlayer.STATE_BUFFERING -";
                    // Buffering shows the spinner and keeps the screen on, so a slow load does not
                    // let the display sleep.
                    showLoading();
                    PlayerFragment.this.p().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case 3:
                    stateString = "ExoPlayer.STATE_READY     -";
                    // Ready swaps the cover for the video and stops the spinner. The shadow on
                    // playerBackground is added only once playback can start.
                    showPlayerAndHideCover();
                    hideLoading();
                    FrameLayout lips = (FrameLayout) PlayerFragment.this.D().findViewById(R.id.playerBackground);
                    lips.setBackground(androidx.core.a.a_2.a(context, R.drawable.bg_for_layout_shadow));
                    break;
                case 4:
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
