/*
 * Shows a paged Firestore list of "posts", newest id first, and plays the snapped item with the
 * one shared ExoPlayer. Each time scrolling settles, attachPlayerToItem moves the player's surface
 * to the snapped item and prepares that item's URL, while PlayerListener updates the buffering
 * spinner, cover image and player view of currentItemView. Position, window and play flag pass
 * between releasePlayer and createPlayer through fields, so a rebuilt player resumes where the old
 * one stopped. Downward settles tick an EveryNthTrigger that shows a loaded ad, and EventBus
 * events drive downloads, favorites, sharing and the subscribe dialog.
 */
package com.ixrator.funklips.latest;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.paging.PagedList;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.SnapHelper;

import com.firebase.ui.firestore.paging.FirestorePagingOptions;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.Player;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.Query;
import com.victor.loading.rotate.RotateLoading;
import com.ixrator.funklips.MediaSourceHolder;
import com.ixrator.funklips.R;
import com.ixrator.funklips.SingleTapListener;
import com.ixrator.funklips.billing.BillingProvider;
import com.ixrator.funklips.billing.SubscriptionPrefs;
import com.ixrator.funklips.database.FavoriteRepository;
import com.ixrator.funklips.database.FirestoreHolder;
import com.ixrator.funklips.database.VideoEntity;
import com.ixrator.funklips.event.DownloadFinishedEvent;
import com.ixrator.funklips.event.ShareAppEvent;
import com.ixrator.funklips.event.ActionEvent;
import com.ixrator.funklips.event.PurchaseCompletedEvent;
import com.ixrator.funklips.event.SubscribeEvent;
import com.ixrator.funklips.feed.FeedViewModel;
import com.ixrator.funklips.fragment.AboutDialogFragment;
import com.ixrator.funklips.fragment.DownloadDialogFragment;
import com.ixrator.funklips.fragment.PrivacyPolicyDialog;
import com.ixrator.funklips.fragment.ShareAppDialog;
import com.ixrator.funklips.fragment.SubscribeFragment;
import com.ixrator.funklips.model.Video;
import com.ixrator.funklips.util.AdCounterPrefs;
import com.ixrator.funklips.util.SnackbarHelper;
import com.ixrator.funklips.util.VideoFileUtils;
import com.ixrator.funklips.util.VideoMapper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Vertical feed of the newest posts, one snapped video per screen. It shares a single player
 * across the items and schedules rewarded and interstitial ads for users who are not subscribed.
 * The player is created and released either in onStart()/onStop() when Util.SDK_INT > 23, or in onResume()/onPause() otherwise.
 * Only one pair owns it at a time.
 */
public class LatestFragment extends Fragment {

    /**
     * Set from getContext() in onCreate, which runs before onCreateView, so every view and player
     * helper can use it.
     */
    private Context context;
    private DataSource dataSource;
    /**
     * Created in loadAds but loaded only once the first page starts loading; it is loaded again
     * each time it closes.
     */
    private InterstitialAd interstitialAd;
    private FavoriteRepository favoriteRepository;
    private ShareAppDialog shareDialog;
    /**
     * Ticked on each settle that was not an upward scroll; its callback may show an ad.
     */
    private EveryNthTrigger scheduler;
    /**
     * Built on first use by showPremiumDialog and reused after that.
     */
    private SubscribeFragment premiumDialog;
    /**
     * The cast in onCreate requires the host activity to implement BillingProvider, or it throws
     * ClassCastException.
     */
    private BillingProvider hostActivity;
    private FragmentManager fragmentManager;
    private FirebaseAnalytics analytics;

    private FloatingActionButton nextButton;
    private Button premiumButton;
    private ProgressBar progressBar;
    private FrameLayout premiumFrame;
    private RecyclerView videoList;
    private LatestRecyclerAdapter adapter;

    /**
     * Its findSnapView result is the single notion of "current item" used by the player attach,
     * the next button and the rewarded-ad check.
     */
    private final SnapHelper snapHelper = new PagerSnapHelper();

    /**
     * The item view that the player renders into; null until the first attach, and read by
     * PlayerListener to update that item's views.
     */
    private View currentItemView;
    private FeedViewModel viewModel;
    private PlayerListener playerListener;
    private SimpleExoPlayer player;
    private RewardedVideoAd rewardedAd;
    private GestureDetector gestureDetector;

    /**
     * Read only by createPlayer, so assigning it affects the next player built, not the live one.
     */
    private boolean playWhenReady = false;
    /**
     * Together with resumePosition, this is saved by releasePlayer and passed to seekTo by
     * createPlayer; both start at zero, so the first player starts at the beginning.
     */
    private int resumeWindow;
    private long resumePosition;

    /**
     * Wraps the shared dataSource in a factory that returns that same instance on every call and
     * builds a progressive (single-file) source for the URI.
     */
    private MediaSource buildMediaSource(Uri uri) {
        DataSource.Factory factory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return dataSource;
            }
        };
        return new ProgressiveMediaSource.Factory(factory).createMediaSource(uri);
    }

    /**
     * Builds the paging adapter; with page size 10 and prefetch distance 5, the next page is
     * requested once the user is within 5 items of the last loaded one.
     */
    private void initAdapter() {
        Query baseQuery = FirestoreHolder
                .getInstance()
                .getFirestore()
                .collection("posts")
                .orderBy("id", Query.Direction.DESCENDING);

        PagedList.Config config = new PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPrefetchDistance(5)
                .setPageSize(10)
                .build();

        // Using this fragment as lifecycle owner lets the paging adapter start and stop its
        // listening with the fragment's lifecycle.
        FirestorePagingOptions<Video> options = new FirestorePagingOptions.Builder<Video>()
                .setLifecycleOwner(LatestFragment.this)
                .setQuery(baseQuery, config, Video.class)
                .build();

        // Links paging progress to the UI and ads; loadAds in onCreate must already have created
        // both ad objects before these run.
        LatestRecyclerAdapter.LoadingCallbacks callbacks = new LatestRecyclerAdapter.LoadingCallbacks() {
            @Override
            public void onLoaded() {
                hideProgress();
                nextButton.show();
                // A one-pixel scroll makes the list pass through a settle, so onScrollStateChanged
                // attaches the player to the first item without any user gesture.
                videoList.smoothScrollBy(0, 1);
            }

            @Override
            public void onInitialLoading() {
                // Ad requests begin with the first page, so they load in parallel with the feed.
                loadRewardedAd();
                loadInterstitialAd();
            }

            @Override
            public void onLoadingMore() {

            }
        };

        adapter = new LatestRecyclerAdapter(options, context, callbacks);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachPlayerToItem(final RecyclerView recyclerview, boolean scrollingUp) {
        View newItemView = snapHelper.findSnapView(recyclerview.getLayoutManager());
        if (newItemView == null) return;

        final PlayerView newPlayerView = newItemView.findViewById(R.id.video_view);
        // Reinstalled on every settle; a view keeps only one touch listener, so the newest
        // replaces the old one.
        newPlayerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // A single tap toggles playback of a ready player
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    // Taps are ignored while buffering or idle, because only STATE_READY toggles;
                    // a pause also clears the keep-screen-on flag that buffering set.
                    if (player != null && player.getPlaybackState() == SimpleExoPlayer.STATE_READY) {
                        // This local shadows the field, so the field is left unchanged here.
                        boolean playWhenReady = !player.getPlayWhenReady();
                        player.setPlayWhenReady(playWhenReady);
                        if (!playWhenReady)
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    // Taps are consumed; any other touch returns false and goes on to the view.
                    return true;
                }

                return false;
            }
        });

        // A settle on the same item only refreshes the listener, leaving playback untouched.
        if (newItemView.equals(currentItemView)) return;

        newPlayerView.setShutterBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorTransparent));
        newPlayerView.setVisibility(View.VISIBLE);
        // On the first attach the player is simply bound; afterwards switchTargetView unbinds the
        // old view and binds the new one, so only one item renders video.
        if (currentItemView == null) {
            newPlayerView.setPlayer(player);
        } else {
            final PlayerView oldPlayerView = currentItemView.findViewById(R.id.video_view);
            PlayerView.switchTargetView(player, oldPlayerView, newPlayerView);
            // The item that was left shows its cover again and hides its player view, ready for
            // when it is scrolled back into place.
            resetVideoView(currentItemView);
        }

        // The item is prepared before currentItemView is reassigned, because prepareVideo starts
        // an item other than currentItemView from the beginning.
        prepareVideo(newItemView);
        currentItemView = newItemView;
        // A player built after this, by onStart or onResume, starts playing right away.
        playWhenReady = true;
    }

    /**
     * Maps the observed saved-video list to Video objects for the adapter; does nothing while the
     * adapter is still null.
     */
    private void showVideos(List shallowVideoList) {
        if (adapter != null) {
            List<Video> videos = VideoMapper.toVideos(shallowVideoList);
            adapter.setVideos(videos);
        }
    }

    /**
     * Builds the player, reattaches the listener and restores the play flag and position saved by
     * releasePlayer.
     */
    private void createPlayer() {
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);

        com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector =
                new com.google.android.exoplayer2.trackselection.DefaultTrackSelector();

        // Creates the player.
        player = new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).setLoadControl(new DefaultLoadControl()).build();
        player.addListener(playerListener);
        player.setPlayWhenReady(playWhenReady);
        player.seekTo(resumeWindow, resumePosition);
        // Single-item repeat loops the current video, so normal playback restarts instead of
        // stopping at its end.
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
    }


    /**
     * Returns true only when write access is already granted; otherwise it requests it and returns
     * false, so the calling action is dropped and must be triggered again after granting.
     */
    private boolean ensureStoragePermission() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 1997 is matched in onRequestPermissionsResult to report the outcome.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1997);
            return false;
        }

        return true;
    }

    /**
     * Creates both ad objects and the rewarded listener without loading anything; loading waits
     * for onInitialLoading.
     */
    private void loadAds() {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

        MobileAds.initialize(context, getString(R.string.app_id));
        rewardedAd = MobileAds.getRewardedVideoAdInstance(context);
        rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                Log.d("LatestFragment", "Ad loaded.");

                // A loaded rewarded ad is shown at once only when the snapped item sits at index
                // getItemCount() - 1 and the user is not subscribed. prepareVideo skips that same index, so
                // no video plays under the ad.
                View currentlyVisibleItemView = snapHelper.findSnapView(videoList.getLayoutManager());
                int currentPosition = videoList.getChildAdapterPosition(currentlyVisibleItemView);
                // With 20 items, this fires only when the snapped position is 19.
                if (currentPosition == videoList.getAdapter().getItemCount() - 1 &&
                        !SubscriptionPrefs.isSubscribed(context)) {
                    rewardedAd.show();
                }
            }

            @Override
            public void onRewardedVideoAdOpened() {
                Log.d("LatestFragment", "Ad opened.");
            }

            @Override
            public void onRewardedVideoStarted() {
            }

            // Loads the next rewarded ad and counts closes in prefs: stored counts 0 to 3 are
            // incremented, and on the fifth close the stored 4 triggers the premium dialog and
            // resets to 0.
            @Override
            public void onRewardedVideoAdClosed() {
                loadRewardedAd();
                int shownAdsCount = AdCounterPrefs.getShownAdsCount(context);
                if (shownAdsCount >= 4) {
                    showPremiumDialog();
                    AdCounterPrefs.setShownAdsCount(context, 0);
                } else {
                    AdCounterPrefs.setShownAdsCount(context, ++shownAdsCount);
                }
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
            }

            @Override
            public void onRewardedVideoCompleted() {
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                Log.d("LatestFragment", "Ad failed to load.");
            }
        });
    }

    /**
     * Loads an interstitial and sets a listener that loads again on close, so one is ready for the
     * next trigger; each call replaces the listener.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                loadInterstitialAd();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }
        });
    }

    /**
     * Uses the listener installed in loadAds, which shows or reloads the ad.
     */
    private void loadRewardedAd() {
        rewardedAd.loadAd(getString(R.string.rewarded_ad_unit_id), new AdRequest.Builder().build());
    }

    /**
     * Saves position, window and play flag before release so the next createPlayer resumes;
     * nulling the field lets every other method check whether a player exists.
     */
    private void releasePlayer() {
        if (player != null) {
            resumePosition = player.getCurrentPosition();
            resumeWindow = player.getCurrentWindowIndex();
            playWhenReady = player.getPlayWhenReady();
            player.removeListener(playerListener);
            player.release();
            player = null;
        }
    }

    /**
     * Wires every view; playerListener is created here, and since onCreateView precedes onStart
     * and onResume, it exists before createPlayer adds it.
     */
    private void initViews(View rootView) {
        setupToolbar(rootView);
        progressBar = rootView.findViewById(R.id.feedProgressBar);

        premiumFrame = rootView.findViewById(R.id.premiumFrame);
        // Subscribers never see the premium banner; onSubscriptionSuccessful hides it for a
        // purchase made during the session.
        if (SubscriptionPrefs.isSubscribed(context)) {
            premiumFrame.setVisibility(View.GONE);
        }
        premiumButton = rootView.findViewById(R.id.btPremium);
        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPremiumDialog();
            }
        });

        nextButton = rootView.findViewById(R.id.fab_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This local shadows the field; the target is the snapped position plus one, and
                // the settle that follows attaches the player there.
                View currentItemView = snapHelper.findSnapView(videoList.getLayoutManager());
                if (currentItemView != null) {
                    int position = videoList.getChildAdapterPosition(currentItemView) + 1;
                    videoList.smoothScrollToPosition(position);
                }
            }
        });

        videoList = rootView.findViewById(R.id.rv_videos);
        videoList.setLayoutManager(new LinearLayoutManager(context));
        videoList.setHasFixedSize(true);

        initAdapter();
        videoList.setAdapter(adapter);
        // Pager snapping makes each fling stop on exactly one item, which findSnapView then
        // reports.
        snapHelper.attachToRecyclerView(videoList);
        videoList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Holds the sign of the last onScrolled delta, so at a settle it gives the direction
            // of the final movement.
            boolean scrollingUp = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerview, int newState) {
                super.onScrollStateChanged(recyclerview, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Scrolling back up does not count toward ads; next-button scrolls count like
                    // swipes.
                    if (!scrollingUp && scheduler != null) scheduler.tick();
                    attachPlayerToItem(recyclerview, scrollingUp);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerview, int dx, int dy) {
                super.onScrolled(recyclerview, dx, dy);
                scrollingUp = dy < 0;
            }
        });

        playerListener = new PlayerListener();
    }

    /**
     * The action string serves both as the event name and as its "action" parameter.
     */
    private void logEvent(String action) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        analytics.logEvent(action, bundle);
    }

    /**
     * Requires an AppCompatActivity host; the built-in title is hidden in favour of the layout's
     * own title view, and home-as-up shows the navigation icon.
     */
    private void setupToolbar(View rootView) {
        Toolbar toolbar = rootView.findViewById(R.id.feed_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_new_24dp);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView toolbarTitle = rootView.findViewById(R.id.feed_frag_title);
        toolbarTitle.setText(R.string.title_new);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private void prepareVideo(View itemView) {
        int currentPosition = videoList.getChildAdapterPosition(itemView);
        // The item at index getItemCount() - 1 is never given a media source. The rewarded-ad check uses the
        // same index.
        if (currentPosition == videoList.getAdapter().getItemCount() - 1) return;

        // The Video comes from the item view's tag, so the view must carry one.
        Video currentVideo = (Video) itemView.getTag();
        Uri uri = Uri.parse(currentVideo.getVideoUrl());

        // With no player yet, nothing is prepared here. onResume() prepares the current item again once a
        // player exists, from the position that createPlayer restored.
        if (player != null) {
            MediaSource mediaSource = buildMediaSource(uri);
            // The position is reset only when the item differs from currentItemView; re-preparing
            // the current item keeps the position and state restored by createPlayer.
            player.prepare(mediaSource, !itemView.equals(currentItemView), false);
        }
    }

    private void showPremiumDialog() {
        // One dialog instance is reused across calls. When isAdded() reports true, it is not shown
        // again.
        if (premiumDialog == null) {
            premiumDialog = new SubscribeFragment();
        }

        if (!premiumDialog.isAdded()) {
            // Playback pauses before the dialog appears.
            if (player != null) player.setPlayWhenReady(false);
            premiumDialog.show(getFragmentManager(), "dialog_tag");
        }
    }

    /**
     * Used when the player reports READY: the video view appears and the cover fades out.
     */
    private void showPlayback(View itemView) {
        showPlayerView(itemView);
        hideCoverImage(itemView);
    }

    private void resetVideoView(View itemView) {
        showCoverImage(itemView);
        hidePlayerView(itemView);
    }

    private void showPlayerView(View itemView) {
        PlayerView playerView = itemView.findViewById(R.id.video_view);
        if (playerView != null) {
            playerView.setVisibility(View.VISIBLE);
        }
    }

    private void showCoverImage(View itemView) {
        ImageView cover = itemView.findViewById(R.id.video_cover);
        // Only an INVISIBLE cover is changed, which leaves a GONE cover alone.
        if (cover != null && cover.getVisibility() == View.INVISIBLE) {
            cover.setVisibility(View.VISIBLE);
        }
    }

    private void hidePlayerView(View itemView) {
        PlayerView playerView = itemView.findViewById(R.id.video_view);
        if (playerView != null) {
            playerView.setVisibility(View.INVISIBLE);
        }
    }

    private void hideCoverImage(View itemView) {
        ImageView cover = itemView.findViewById(R.id.video_cover);
        // The visibility check keeps the fade from replaying each time the player becomes READY
        // again.
        if (cover != null && cover.getVisibility() == View.VISIBLE) {
            Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
            cover.startAnimation(fadeOut);
            cover.setVisibility(View.INVISIBLE);
        }
    }

    private void hideBuffering(View itemView) {
        // Null is accepted because buffering can be reported before any item has been attached.
        if (itemView != null) {
            RotateLoading loading = itemView.findViewById(R.id.loadingBuffering);

            loading.stop();
            loading.setVisibility(View.INVISIBLE);
        }
    }

    private void showBuffering(View itemView) {
        if (itemView != null) {
            RotateLoading loading = itemView.findViewById(R.id.loadingBuffering);

            loading.start();
            loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores ads and playback and closes leftover dialogs, so about, privacy and share dialogs
     * do not survive leaving and returning.
     */
    @Override
    public void onResume() {
        super.onResume();

        rewardedAd.resume(context);

        Fragment fragment = fragmentManager.findFragmentByTag("about");
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }

        fragment = fragmentManager.findFragmentByTag("privacy_policy");
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }

        if (shareDialog != null && shareDialog.isAdded()) {
            shareDialog.dismiss();
        }

        // Under Util.SDK_INT <= 23 the player is always rebuilt here. Otherwise onStart() built it, and it is
        // rebuilt only if it is missing.
        if (Util.SDK_INT <= 23 || player == null) {
            createPlayer();
        }

        // The current item shows its cover and hides its player view until the re-prepared player
        // reports READY and showPlayback reverses this.
        if (currentItemView != null) {
            resetVideoView(currentItemView);
            PlayerView newView = currentItemView.findViewById(R.id.video_view);
            newView.setPlayer(player);
            prepareVideo(currentItemView);
        }

        if (player != null) {
            // Volume returns to full here. onPause() mutes a player that stays alive under Util.SDK_INT > 23.
            player.setVolume(1.0F);
        }
    }


    /**
     * Under Util.SDK_INT <= 23 the player is released; otherwise it is kept and only muted until
     * onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }

        rewardedAd.pause(context);

        if (player != null) {
            player.setVolume(0.0F);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Frees the rewarded ad instance that loadAds obtained.
        rewardedAd.destroy(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.feed_frag, container, false);

        initViews(rootView);

        return rootView;
    }

    /**
     * An empty result array, as from a cancelled request, is reported as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 1997) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SnackbarHelper.showSuccessSnackbar(context, getView(), R.string.permission_granted_message);
            } else {
                SnackbarHelper.showErrorSnackbar(context, getView(), R.string.permission_denied_message);
            }
        }
    }

    /**
     * Order matters: context comes first because nearly every later step uses it, and loadAds must
     * run before the adapter's loading callbacks can request ads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        context = getContext();
        fragmentManager = getActivity().getSupportFragmentManager();

        analytics = FirebaseAnalytics.getInstance(context);
        analytics.setCurrentScreen(getActivity(), "LatestFragment", "LatestFragment");

        gestureDetector = new GestureDetector(context, new SingleTapListener());
        favoriteRepository = new FavoriteRepository(context);
        // Every media source built by buildMediaSource shares this single dataSource.
        dataSource = new MediaSourceHolder(context).getDataSource();

        viewModel = ViewModelProviders.of(this).get(FeedViewModel.class);
        // Saved videos from the view model are sent to the adapter for as long as this fragment's
        // lifecycle is active.
        viewModel.getSavedVideos(getActivity().getApplicationContext())
                .observe(this, videoEntities -> showVideos(videoEntities));

        loadAds();

        // When triggered for a non-subscriber, it waits 1000 ms and then shows the rewarded ad if
        // loaded, otherwise a loaded interstitial, otherwise nothing.
        scheduler = new EveryNthTrigger(new EveryNthTrigger.Callback() {
            @Override
            public void onTriggered() {
                if (!SubscriptionPrefs.isSubscribed(context)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (rewardedAd.isLoaded()) {
                                rewardedAd.show();
                            } else if (interstitialAd != null && interstitialAd.isLoaded()) {
                                interstitialAd.show();
                            }
                        }
                    }, 1000);
                }
            }
        });

        // Kept as the billing source of the host activity.
        hostActivity = (BillingProvider) getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Each handled item returns true; any other id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.share_app) {
            String shareText = getString(R.string.share_app_message)
                    + " http://play.google.com/store/apps/details?id="
                    + context.getPackageName();
            ShareCompat.IntentBuilder.from(getActivity())
                    .setChooserTitle("Share")
                    .setType("text/plain")
                    .setText(shareText)
                    .startChooser();
            return true;
        }

        // It tries the store app's URI first and falls back to the web page when no app handles
        // it.
        if (itemId == R.id.rate_us) {
            Uri link = Uri.parse("market://details?id=" + context.getPackageName());
            Intent goMarket = new Intent(Intent.ACTION_VIEW, link);
            goMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(goMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
            }
            return true;
        }

        if (itemId == R.id.about) {
            // An existing "about" fragment is removed before a new one is shown under the same
            // tag.
            Fragment fragment = fragmentManager.findFragmentByTag("about");
            if (fragment != null) {
                fragmentManager.beginTransaction().remove(fragment).commit();
            }

            AboutDialogFragment dialogFragment = new AboutDialogFragment();
            dialogFragment.show(fragmentManager, "about");
            return true;
        }

        if (itemId == R.id.privacy_policy) {
            Fragment fragment = fragmentManager.findFragmentByTag("privacy_policy");
            if (fragment != null) {
                fragmentManager.beginTransaction().remove(fragment).commit();
            }

            PrivacyPolicyDialog dialogFragment = new PrivacyPolicyDialog();
            dialogFragment.show(fragmentManager, "privacy_policy");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Under Util.SDK_INT > 23 the player is built here, so it exists while the fragment is visible
     * but not yet resumed.
     */
    @Override
    public void onStart() {
        super.onStart();

        // EventBus delivery is bound to this pair, which registers here and unregisters in onStop().
        // Events posted outside that window are missed.
        EventBus.getDefault().register(this);

        if (Util.SDK_INT > 23) {
            createPlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregistering before release mirrors onStart, so events and the player share the same
        // window.
        EventBus.getDefault().unregister(this);
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActionTriggered(final ActionEvent event) {
        Log.d("LatestFragment", "ActionEvent triggered");
        if (ensureStoragePermission()) {

            Fragment fragment = fragmentManager.findFragmentByTag(DownloadDialogFragment.TAG);
            if (fragment != null) {
                fragmentManager.beginTransaction().remove(fragment);
            }

            String url = event.getUrl();
            int actionType = event.getActionType();
            // Action 3 goes to the saved-videos store instead of opening a download dialog.
            // Position 0 inserts the video, 1 deletes it, and any other position does nothing.
            if (actionType == 3) {
                Video video = event.getVideo();
                VideoEntity videoEntity = new VideoEntity(
                        video.getId(),
                        video.getCoverUrl(),
                        video.getVideoUrl()
                );
                if (event.getPosition() == 0) {
                    favoriteRepository.insert(videoEntity);
                } else if (event.getPosition() == 1) {
                    favoriteRepository.delete(videoEntity);
                }
            } else {
                // Any earlier download dialog is removed, then a new non-cancelable one is added,
                // so only the dialog's own controls can end it.
                Fragment downloadDialogFragment = fragmentManager.findFragmentByTag(DownloadDialogFragment.TAG);
                if (downloadDialogFragment != null) {
                    fragmentManager.beginTransaction().remove(downloadDialogFragment).commit();
                }

                DownloadDialogFragment dialogFragment = DownloadDialogFragment.newInstance(url, actionType);

                dialogFragment.setCancelable(false);
                fragmentManager.beginTransaction().add(dialogFragment, DownloadDialogFragment.TAG).commit();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadFinished(final DownloadFinishedEvent event) {
        Log.d("LatestFragment", "DOWNLOAD FINISHED");
        switch (event.getStatus()) {
            case 0:
                SnackbarHelper.showSuccessSnackbar(
                        context,
                        getView(),
                        R.string.saved_successfully);
                VideoFileUtils.broadcastMediaScan(context, event.getPath());
                logEvent("action_download");
                break;
            case 1:
                VideoFileUtils.shareVideo(context, event.getPath());
                logEvent("action_share");
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFbShare(ShareAppEvent event) {
        // Stored in the field so onResume can dismiss it after the user returns.
        shareDialog = ShareAppDialog.newInstance();
        shareDialog.show(getFragmentManager(), "share_app");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubscribe(SubscribeEvent event) {
        showPremiumDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubscriptionSuccessful(PurchaseCompletedEvent event) {
        // Hides the premium banner as soon as a purchase completes, without waiting for a restart.
        premiumFrame.setVisibility(View.GONE);
    }

    /**
     * Maps player states to log labels and drives the current item's views: buffering starts the
     * spinner and keeps the screen on, and READY shows the video, fades the cover, stops the
     * spinner and sets the item background.
     */
    private class PlayerListener implements Player.EventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            String stateString;
            switch (playbackState) {
                case SimpleExoPlayer.STATE_IDLE:
                    stateString = "ExoPlayer.STATE_IDLE      -";
                    break;
                case SimpleExoPlayer.STATE_BUFFERING:
                    stateString = "ExoPlayer.STATE_BUFFERING -";
                    showBuffering(currentItemView);
                    // Keep the screen on while the video is loading
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case SimpleExoPlayer.STATE_READY:
                    stateString = "ExoPlayer.STATE_READY     -";
                    showPlayback(currentItemView);
                    hideBuffering(currentItemView);

                    // The background is set on every READY, through the item's playerBackground
                    // frame.
                    FrameLayout background = currentItemView.findViewById(R.id.playerBackground);
                    background.setBackground(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.bg_for_layout_shadow));

                    break;
                case SimpleExoPlayer.STATE_ENDED:
                    stateString = "ExoPlayer.STATE_ENDED     -";
                    break;
                default:
                    stateString = "UNKNOWN_STATE             -";
                    break;
            }

            Log.d("LatestFragment", "changed state to " + stateString
                    + " playWhenReady: " + playWhenReady);
        }
    }
}
