/*
 * Plays one local video file in a loop with ExoPlayer and offers share and delete actions for that
 * file. The path arrives in the argument bundle written by newInstance and read in onCreate, and
 * onCreateView wires the buttons before initViews loads the blurred background and the tap
 * handler. preparePlayer builds the player and releasePlayer tears it down, saving position,
 * window and play flag so the next build resumes in place; which lifecycle pair calls them depends
 * on Util.SDK_INT. PlayerStateListener turns buffering into a spinning loader and readiness into a
 * visible player view with the cover faded out.
 */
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
import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.Player;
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

public class LocalPlayerFragment extends Fragment {

    /**
     * Used both as the log tag and as the screen name passed to analytics in onCreate.
     */
    private static final String TAG = "PlayerFragmentLocal";
    private PlayerView playerView;
    private SimpleExoPlayer player;
    private com.google.android.exoplayer2.upstream.DataSource dataSource;
    private PlayerStateListener playerListener;

    /**
     * Starts true so the first player begins playing by itself; releasePlayer overwrites it along
     * with windowIndex and playbackPosition, which both start at 0, so the first build seeks to
     * the start of window 0.
     */
    private boolean playWhenReady = true;
    private int windowIndex;
    private long playbackPosition;
    private String videoPath;
    private ImageView coverImage;
    private ImageView blurBackgroundView;
    private RotateLoading bufferingLoader;
    private Context context;
    private FragmentManager fragmentManager;
    private GestureDetector gestureDetector;
    private ImageButton playIconButton;
    private FirebaseAnalytics analytics;
    private ImageButton shareButton, deleteButton;

    /**
     * A progressive source reads one plain media file, and the data source factory gets the
     * context and "funklips" as its user agent.
     */
    private MediaSource buildMediaSource(Uri uri) {
        return new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(context, "funklips")).createMediaSource(uri);
    }

    /**
     * Builds a new player on every call and applies the saved state before prepare: the play flag
     * and the seek to windowIndex and playbackPosition are set first. prepare is then called with
     * resetPosition and resetState false so that seek is kept. REPEAT_MODE_ONE loops the single
     * clip.
     */
    private void preparePlayer() {
        player = new SimpleExoPlayer.Builder(context, new DefaultRenderersFactory(context)).setTrackSelector(new DefaultTrackSelector()).setLoadControl(new DefaultLoadControl()).build();
        playerView.setPlayer(player);
        player.addListener(playerListener);
        player.setPlayWhenReady(playWhenReady);
        player.seekTo(windowIndex, playbackPosition);
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        // The same videoPath string also feeds Glide in initViews and the file deletion in
        // showDeleteDialog.
        Uri uri = Uri.parse(videoPath);
        MediaSource mediaSource = buildMediaSource(uri);
        player.prepare(mediaSource, false, false);
    }

    /**
     * Called on every STATE_READY through onPlaybackReady. After the first fade the cover stays
     * INVISIBLE, so the visibility check makes later calls do nothing.
     */
    private void hideCoverImage() {
        if (coverImage != null && coverImage.getVisibility() == View.VISIBLE) {
            Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
            coverImage.startAnimation(fadeOut);
            coverImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The loader is started and stopped together with its visibility, so a hidden loader is never
     * left spinning.
     */
    private void hideLoading() {
        bufferingLoader.stop();
        bufferingLoader.setVisibility(View.INVISIBLE);
    }

    private void showLoading() {
        bufferingLoader.start();
        bufferingLoader.setVisibility(View.VISIBLE);
    }

    /**
     * On OK the file at videoPath is deleted, and the activity's back action then leaves this
     * screen. Cancel only dismisses the dialog and keeps the file and the player as they are.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.msg_confirm_delete);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                VideoFileUtils.deleteFile(new File(videoPath));
                getActivity().onBackPressed();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Returns true only when write access is already granted. Otherwise it starts the system
     * request with code 1997 and returns false, so the share or delete does not run on this tap,
     * and the user has to tap again after granting.
     */
    private boolean checkStoragePermission() {
        boolean permission = true;
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permission = false;
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissions(permissions, 1997);
        }
        return permission;
    }

    /**
     * Position, window and play flag are saved before releasing so the next preparePlayer resumes
     * from the same spot. Nulling player lets onResume() see that a new one is needed.
     */
    private void releasePlayer() {
        if (player != null) {
            playbackPosition = player.getCurrentPosition();
            windowIndex = player.getCurrentWindowIndex();
            playWhenReady = player.getPlayWhenReady();
            // The listener is detached before release so no further state callbacks reach the
            // fragment's views.
            player.removeListener(playerListener);
            player.release();
            player = null;
        }
    }

    /**
     * Drives the loader, the keep-screen-on flag and the cover and background swap from state
     * changes.
     */
    private class PlayerStateListener implements Player.EventListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            String stateString;
            // Only BUFFERING and READY change the UI; IDLE, ENDED and any other value only pick a
            // label for the log line.
            switch (playbackState) {
                case Player.STATE_IDLE:
                    stateString = "ExoPlayer.STATE_IDLE      -";
                    break;
                case Player.STATE_BUFFERING:
                    stateString = "ExoPlayer.STATE_BUFFERING -";
                    showLoading();
                    // The screen stays on while buffering, and this flag is cleared only in onStop().
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case Player.STATE_READY:
                    stateString = "ExoPlayer.STATE_READY     -";
                    // Order on ready: the player view is shown and the cover fades, the loader
                    // stops, then the background frame gets its shadow drawable.
                    onPlaybackReady();
                    hideLoading();
                    FrameLayout playerBackground = getView().findViewById(R.id.playerBackground);
                    playerBackground.setBackground(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.bg_for_layout_shadow));
                    break;
                case Player.STATE_ENDED:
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
     * onCreate(Bundle) reads it back under the same key.
     */
    public static LocalPlayerFragment newInstance(String path) {
        Bundle bundle = new Bundle();
        bundle.putString("video_path", path);
        LocalPlayerFragment fragment = new LocalPlayerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(View view) {
        playerView = view.findViewById(R.id.player_view);
        coverImage = view.findViewById(R.id.video_cover);
        blurBackgroundView = view.findViewById(R.id.blurBackground);
        bufferingLoader = view.findViewById(R.id.loadingBuffering);
        playIconButton = view.findViewById(R.id.playIcon);
        GlideHelper.getGlide(context).load(videoPath).transition(com.bumptech.glide.GenericTransitionOptions.with(R.anim.image_fade_in)).into(blurBackgroundView);

        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // When the detector does not report a gesture the listener returns false, so the
                // player view still gets the event itself.
                if (gestureDetector.onTouchEvent(event)) {
                    // Playback is only toggled once the player is in the ready state
                    if (player != null && player.getPlaybackState() == Player.STATE_READY) {
                        // Flips the value read from player.getPlayWhenReady(). Resuming sets the screen-on flag
                        // again, but pausing does not clear it.
                        boolean isPlaying = player.getPlayWhenReady();
                        player.setPlayWhenReady(!isPlaying);
                        if (!isPlaying) {
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                    // A detected tap is consumed even when the player is missing or not ready, so
                    // it has no effect then.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Runs on each READY state, including after a rebuffer, so both helpers must be harmless to
     * repeat.
     */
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
    public void onResume() {
        super.onResume();
        // When Util.SDK_INT <= 23, onResume() and onPause() own the player; otherwise onStart() and onStop() do. The null check
        // also rebuilds a player in the other case when none exists.
        if (Util.SDK_INT <= 23 || player == null) {
            preparePlayer();
        }
    }

    @Override
    public void onPause() {
        // For SDK 23 and below this pairs with onResume: state is saved and the player released
        // here, so the next onResume rebuilds at the same position.
        super.onPause();
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both buttons check the storage permission first and do nothing else on a tap that
        // triggers the request. initViews runs last and relies on context, videoPath and
        // gestureDetector, which onCreate set earlier.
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
        // Only request code 1997 from checkStoragePermission is handled. The result shows a
        // snackbar and does not repeat the share or delete. An empty grantResults, which Android
        // delivers when the request is interrupted, counts as denied.
        switch (requestCode) {
            case 1997: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SnackbarHelper.showSuccessSnackbar(context, getView(), R.string.permission_granted_message);
                } else {
                    SnackbarHelper.showErrorSnackbar(context, getView(), R.string.permission_denied_message);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is taken once here and used by every later method, including the player and
        // Glide setup.
        context = getContext();
        Bundle bundle = getArguments();
        // Without arguments videoPath stays null.
        if (bundle != null) {
            videoPath = bundle.getString("video_path");
        }
        analytics = FirebaseAnalytics.getInstance(context);
        analytics.setCurrentScreen(getActivity(), TAG, TAG);
        fragmentManager = getFragmentManager();
        // gestureDetector and playerListener must exist before the touch handler from initViews
        // and the first preparePlayer use them.
        gestureDetector = new GestureDetector(context, new SingleTapListener());
        playerListener = new PlayerStateListener();
        dataSource = new MediaSourceHolder(context).getDataSource();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Above 23 the player lives between onStart() and onStop(), and it is released in onStop() to match.
        if (Util.SDK_INT > 23) {
            preparePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
        // This is cleared on every onStop() regardless of Util.SDK_INT, undoing the flag set during buffering
        // or on resume.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
