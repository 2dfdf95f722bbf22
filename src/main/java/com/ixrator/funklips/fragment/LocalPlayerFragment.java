package com.ixrator.funklips.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.j;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.i.i;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.y;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.victor.loading.rotate.RotateLoading;
import com.ixrator.funklips.GlideHelper;
import com.ixrator.funklips.MediaSourceHolder;
import com.ixrator.funklips.R;
import com.ixrator.funklips.SingleTapListener;
import com.ixrator.funklips.util.SnackbarHelper;
import com.ixrator.funklips.util.VideoFileUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

/**
 * Plays one local video whose path arrives in the "video_path" argument, with share and delete
 * actions gated on the storage write permission. The player is built and released with the
 * lifecycle, and its position is kept between instances.
 */
public class LocalPlayerFragment extends Fragment {

    private static final String TAG = "PlayerFragmentLocal";
    private PlayerView playerView;
    private SimpleExoPlayer player;
    private com.google.android.exoplayer2.l.f_2 dataSourceFactory;
    private PlayerStateListener playerListener;

    private boolean playWhenReady = true;
    private int windowIndex;
    private long playbackPosition;
    private String videoPath;
    private ImageView coverImage;
    private ImageView blurBackgroundView;
    private RotateLoading bufferingLoader;
    private Context context;
    private j fragmentManager;
    private GestureDetector gestureDetector;
    private ImageButton playIconButton;
    private FirebaseAnalytics analytics;
    private ImageButton shareButton, deleteButton;

    private MediaSource buildMediaSource(Uri uri) {
        return new i.a_2(new DefaultDataSourceFactory(context, "funklips")).a(uri);
    }

    /**
     * Each call builds a fresh player and restores the play flag, window and position that
     * releasePlayer saved. A second call without releasePlayer would overwrite player and leave
     * the previous instance unreleased.
     */
    private void preparePlayer() {
        player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(context), new DefaultTrackSelector(), new DefaultLoadControl());
        playerView.setPlayer(player);
        // The listener is attached before prepare so the first buffering and ready transitions
        // reach PlayerStateListener.
        player.addListener(playerListener);
        player.a(playWhenReady);
        player.seekTo(windowIndex, playbackPosition);
        player.a(1);
        Uri uri = Uri.parse(videoPath);
        MediaSource mediaSource = buildMediaSource(uri);
        player.prepare(mediaSource, true, false);
    }

    private void hideCoverImage() {
        // The visibility check makes the fade run only once, so later ready states leave the
        // already hidden cover alone.
        if (coverImage != null && coverImage.getVisibility() == View.VISIBLE) {
            Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
            coverImage.startAnimation(fadeOut);
            coverImage.setVisibility(View.INVISIBLE);
        }
    }

    private void hideLoading() {
        bufferingLoader.b();
        bufferingLoader.setVisibility(View.INVISIBLE);
    }

    private void showLoading() {
        bufferingLoader.a();
        bufferingLoader.setVisibility(View.VISIBLE);
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(p());
        builder.b(R.string.msg_confirm_delete);
        builder.a(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This runs only after the user confirms. The screen is then left through
                // onBackPressed because the file it shows is gone.
                VideoFileUtils.deleteFile(new File(videoPath));
                p().onBackPressed();
            }
        });
        builder.b(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.b().show();
    }

    /**
     * Returns true only when the permission is already held. Otherwise it requests it and returns
     * false, so the caller's action is skipped and the user has to tap again after granting.
     */
    private boolean checkStoragePermission() {
        boolean permission = true;
        if (androidx.core.a.a_2.b(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permission = false;
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // 1997 is the request code matched in onRequestPermissionsResult, so both must change
            // together.
            requestPermissions(permissions, 1997);
        }
        return permission;
    }

    /**
     * Position, window and play flag are saved before releasing so the next preparePlayer resumes
     * from the same spot. Nulling player lets F() see that a new one is needed.
     */
    private void releasePlayer() {
        if (player != null) {
            playbackPosition = player.o();
            windowIndex = player.k();
            playWhenReady = player.e();
            player.removeListener(playerListener);
            player.i();
            player = null;
        }
    }

    /**
     * Drives the loader, the keep-screen-on flag and the cover and background swap from state
     * changes. As the labels show, values 1 to 4 are ExoPlayer's idle, buffering, ready and ended
     * states.
     */
    private class PlayerStateListener extends y.a_2 {
        @Override
        public void a(boolean playWhenReady, int playbackState) {
            String stateString;
            switch (playbackState) {
                case 1:
                    stateString = "ExoPlayer.STATE_IDLE      -";
                    break;
                case 2:
                    stateString = "ExoPlayer.STATE_BUFFERING -";
                    showLoading();
                    // The screen stays on while buffering, and this flag is cleared only in h().
                    p().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case 3:
                    stateString = "ExoPlayer.STATE_READY     -";
                    onPlaybackReady();
                    hideLoading();
                    // This runs on every ready transition, not only the first.
                    FrameLayout playerBackground = D().findViewById(R.id.playerBackground);
                    playerBackground.setBackground(androidx.core.a.a_2.a(context, R.drawable.bg_for_layout_shadow));
                    break;
                case 4:
                    stateString = "ExoPlayer.STATE_ENDED     -";
                    break;
                default:
                    stateString = "UNKNOWN_STATE             -";
                    break;
            }
            Log.d(TAG, "changed state to " + stateString
                    + " playWhenReady: " + playWhenReady);
        }
    }

    /**
     * The path goes into the argument bundle, which the fragment keeps across re-creation.
     * a(Bundle) reads it back under the same key.
     */
    public static LocalPlayerFragment newInstance(String path) {
        Bundle bundle = new Bundle();
        bundle.putString("video_path", path);
        LocalPlayerFragment fragment = new LocalPlayerFragment();
        fragment.g(bundle);
        return fragment;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(View view) {
        playerView = view.findViewById(R.id.player_view);
        coverImage = view.findViewById(R.id.video_cover);
        blurBackgroundView = view.findViewById(R.id.blurBackground);
        bufferingLoader = view.findViewById(R.id.loadingBuffering);
        playIconButton = view.findViewById(R.id.playIcon);
        // Glide loads the blurred background straight from the video path, independent of the
        // player.
        GlideHelper.getGlide(context).load(videoPath).transition(com.bumptech.glide.d_2.a(R.anim.image_fade_in)).into(blurBackgroundView);

        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only events the SingleTapListener-backed detector accepts are consumed here.
                // Everything else returns false and falls through to the view's own handling.
                if (gestureDetector.onTouchEvent(event)) {
                    // Playback is only toggled once the player is in the ready state (3)
                    if (player != null && player.d() == 3) {
                        // Flips the value read from player.e(). Resuming sets the screen-on flag
                        // again, but pausing does not clear it.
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

    private void onPlaybackReady() {
        showPlayerView();
        hideCoverImage();
    }

    private void showPlayerView() {
        if (playerView != null) {
            playerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void F() {
        super.F();
        // When Util.a <= 23, F() and G() own the player; otherwise g() and h() do. The null check
        // also rebuilds a player in the other case when none exists.
        if (Util.a <= 23 || player == null) {
            preparePlayer();
        }
    }

    @Override
    public void G() {
        super.G();
        if (Util.a <= 23) {
            releasePlayer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.player_frag_local, container, false);
        shareButton = view.findViewById(R.id.btShare);
        deleteButton = view.findViewById(R.id.btDelete);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkStoragePermission()) {
                    VideoFileUtils.shareVideo(context, videoPath);
                }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkStoragePermission()) {
                    showDeleteDialog();
                }
            }
        });
        initViews(view);
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1997: {
                // An empty grantResults array counts as denied. Either way only a snackbar is
                // shown, and the share or delete action is not retried.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SnackbarHelper.showSuccessSnackbar(context, D(), R.string.permission_granted_message);
                } else {
                    SnackbarHelper.showErrorSnackbar(context, D(), R.string.permission_denied_message);
                }
            }
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        context = n();
        Bundle bundle = k();
        if (bundle != null) {
            // If no arguments were set, videoPath stays null.
            videoPath = bundle.getString("video_path");
        }
        analytics = FirebaseAnalytics.getInstance(context);
        analytics.setCurrentScreen(p(), TAG, TAG);
        fragmentManager = u();
        gestureDetector = new GestureDetector(context, new SingleTapListener());
        playerListener = new PlayerStateListener();
        MediaSourceHolder m = new MediaSourceHolder(context);
        dataSourceFactory = m.getMediaSourceFactory();
    }

    @Override
    public void g() {
        super.g();
        // Above 23 the player lives between g() and h(), and it is released in h() to match.
        if (Util.a > 23) {
            preparePlayer();
        }
    }

    @Override
    public void h() {
        super.h();
        EventBus.a().b(this);
        if (Util.a > 23) {
            releasePlayer();
        }
        // This is cleared on every h() regardless of Util.a, undoing the flag set during buffering
        // or on resume.
        p().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
