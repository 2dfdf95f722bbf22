/*
 * Shows a vertically paged feed of videos in a RecyclerView and plays the snapped item with a
 * single ExoPlayer instance that moves from item to item. The video list and the favorite ids
 * arrive through LiveData from FeedViewModel; when scrolling settles, playVisibleVideo either
 * moves the player to the snapped item or, on the last adapter position, refreshes the list, first
 * showing a rewarded or interstitial ad to non-subscribers. The player exists from onStart to
 * onStop on API above 23 and from onResume to onPause otherwise, and releasePlayer saves the
 * position that initPlayer restores. While the fragment is started, EventBus events drive
 * favorites, downloads, sharing and the subscription dialog.
 */
package com.ixrator.funklips.feed;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.victor.loading.rotate.RotateLoading;
import com.ixrator.funklips.GlideHelper;
import com.ixrator.funklips.MediaSourceHolder;
import com.ixrator.funklips.R;
import com.ixrator.funklips.SingleTapListener;
import com.ixrator.funklips.billing.BillingProvider;
import com.ixrator.funklips.billing.SubscriptionPrefs;
import com.ixrator.funklips.database.FavoriteRepository;
import com.ixrator.funklips.database.VideoEntity;
import com.ixrator.funklips.event.DownloadFinishedEvent;
import com.ixrator.funklips.event.ShareAppEvent;
import com.ixrator.funklips.event.DataLoadedEvent;
import com.ixrator.funklips.event.ActionEvent;
import com.ixrator.funklips.event.PurchaseCompletedEvent;
import com.ixrator.funklips.event.RecyclerDataUpdatedEvent;
import com.ixrator.funklips.event.SubscribeEvent;
import com.ixrator.funklips.fragment.AboutDialogFragment;
import com.ixrator.funklips.fragment.DownloadDialogFragment;
import com.ixrator.funklips.fragment.PrivacyPolicyDialog;
import com.ixrator.funklips.fragment.ShareAppDialog;
import com.ixrator.funklips.fragment.SubscribeFragment;
import com.ixrator.funklips.model.Video;
import com.ixrator.funklips.util.AdCounterPrefs;
import com.ixrator.funklips.util.SnackbarHelper;
import com.ixrator.funklips.util.VideoCoverMapper;
import com.ixrator.funklips.util.VideoFileUtils;
import com.ixrator.funklips.util.VideoMapper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeedFragment extends Fragment {

    private InterstitialAd mInterstitialAd;
    private RewardedVideoAd mRewardedVideoAd;
    private FragmentManager mFragmentManager;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ShareAppDialog mShareDialog;
    private FeedViewModel mViewModel;
    private Context mContext;
    private RecyclerView mRecyclerView;
    private VideoAdapter mVideoAdapter;
    private ProgressBar mProgressBar;
    private FloatingActionButton mNextFab;
    /**
     * Item view that currently holds the player; compared with the snapped view to decide whether
     * playback has to move, and read by PlayerStateListener to update that item's spinner, cover
     * and background.
     */
    private View mPlayingView;
    private FrameLayout mPremiumFrame;
    private Button mPremiumButton;
    private BillingProvider mBillingProvider;
    private DataSource mDataSource;
    /**
     * The only player, shared by every item; it is null between releasePlayer and initPlayer, so
     * callers check it before use.
     */
    private SimpleExoPlayer player;
    private FavoriteRepository mDatabase;
    private SubscribeFragment mSubscribeDialog;
    /**
     * Keeps one item aligned on screen; findSnapView on this helper is how each method finds the
     * visible item.
     */
    private final SnapHelper snapHelper = new PagerSnapHelper();
    /**
     * Position, window and play flag saved by releasePlayer and applied by initPlayer; they start
     * as 0, 0 and false, so the first player starts paused at the beginning.
     */
    private long playbackPosition;
    private int playbackWindow;
    private boolean playWhenReady = false;
    /**
     * Indexed by the Integer tag of an item view in playVideo, so it must match the list given to
     * the adapter.
     */
    private List<Video> mVideos = new ArrayList<>();
    private GestureDetector mGestureDetector;
    private PlayerStateListener mPlayerListener;
    /**
     * Set to true only in the delayed end-of-list runnable for non-subscribers; until then,
     * snapping back to position 0 does not start playback there by itself.
     */
    private boolean autoPlayAllowed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mContext = getContext();
        mFragmentManager = getActivity().getSupportFragmentManager();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        mFirebaseAnalytics.setCurrentScreen(getActivity(), "FeedFragment", "FeedFragment");
        mGestureDetector = new GestureDetector(mContext, new SingleTapListener());
        mDatabase = new FavoriteRepository(mContext);
        // The ViewModel is scoped to this fragment and both observers to its lifecycle, so updates
        // stop when the fragment is destroyed.
        mViewModel = ViewModelProviders.of(this).get(FeedViewModel.class);
        mViewModel.getVideos(getActivity().getApplicationContext())
                .observe(this, videos -> updateVideos(videos));

        // A single DataSource built here is handed out by createMediaSource for every video.
        mDataSource = new MediaSourceHolder(mContext).getDataSource();
        mViewModel.getSavedVideos(getActivity().getApplicationContext())
                .observe(this, favoriteVideoIds -> updateFavorites(favoriteVideoIds));

        // Must run before onResume, which calls resume on the rewarded ad instance created here.
        initAds();
        // The host activity has to implement BillingProvider, otherwise this cast throws
        // ClassCastException.
        mBillingProvider = (BillingProvider) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.feed_frag, container, false);
        setUpViews(fragmentView);
        return fragmentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share_app:
                // The share text ends with the app's store listing page, built from the package
                // name, so it stays correct for any build.
                String shareBody = getString(R.string.share_app_message) + " http://play.google.com/store/apps/details?id=" + mContext.getPackageName();

                ShareCompat.IntentBuilder.from(getActivity())
                        .setChooserTitle("Share")
                        .setType("text/plain")
                        .setText(shareBody)
                        .startChooser();
                return true;

            case R.id.rate_us:
                Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                // The store opens as its own document in a separate task and is not kept in
                // history, so going back lands in this app.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + mContext.getPackageName())));
                }
                return true;

            case R.id.about:
                String aboutTag = "about";
                // Removing an earlier dialog with the same tag keeps a second tap from stacking
                // two about dialogs.
                Fragment previousAboutDialog = mFragmentManager.findFragmentByTag(aboutTag);
                if (previousAboutDialog != null) {
                    mFragmentManager.beginTransaction().remove(previousAboutDialog).commit();
                }

                AboutDialogFragment aboutDialogFragment = new AboutDialogFragment();
                aboutDialogFragment.show(mFragmentManager, aboutTag);
                return true;

            case R.id.privacy_policy:
                String privacyPolicyTag = "privacy_policy";
                Fragment previousPrivacyPolicyDialog = mFragmentManager.findFragmentByTag(privacyPolicyTag);
                if (previousPrivacyPolicyDialog != null) {
                    mFragmentManager.beginTransaction().remove(previousPrivacyPolicyDialog).commit();
                }

                PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog();
                privacyPolicyDialog.show(mFragmentManager, privacyPolicyTag);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1997 is the request code passed by hasStoragePermission; the result only informs the
        // user, the action that asked for the permission is not repeated here.
        if (requestCode == 1997) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SnackbarHelper.showSuccessSnackbar(mContext, getView(), R.string.permission_granted_message);
            } else {
                SnackbarHelper.showErrorSnackbar(mContext, getView(), R.string.permission_denied_message);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits event delivery to the started state,
        // when the views the handlers touch exist.
        EventBus.getDefault().register(this);
        // On API above 23 the player lives from onStart to onStop so it keeps running while
        // visible in multi-window; lower versions create it in onResume instead.
        if (Util.SDK_INT > 23) {
            initPlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The rewarded ad instance has to follow the fragment's resume, pause and destroy
        // callbacks.
        mRewardedVideoAd.resume(mContext);

        // A share dialog left open while the user was away is closed on return.
        if (mShareDialog  != null && mShareDialog.isAdded()) {
            mShareDialog.dismiss();
        }

        // Also recreates the player if onStart did not leave one, so from here on player is set.
        if ((Util.SDK_INT <= 23 || player == null)) {
            initPlayer();
        }
        // Re-attaches a newly built player to the item that was playing: the cover is shown and
        // the video hidden until READY, then the item is prepared again; since the view equals
        // mPlayingView, playVideo keeps the position restored in initPlayer.
        if (mPlayingView != null) {
            resetPlaybackViews(mPlayingView);
            PlayerView playerView = mPlayingView.findViewById(R.id.video_view);
            playerView.setPlayer(player);
            playVideo(mPlayingView);
        }
        if (player != null) {
            // Undoes the muting done in onPause.
            player.setVolume(1f);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
        mRewardedVideoAd.pause(mContext);
        // On API above 23 the player is not released here, so it is muted instead to stop sound
        // while the fragment is paused.
        if (player != null) {
            player.setVolume(0f);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRewardedVideoAd.destroy(mContext);
    }

    /**
     * The factory returns the same mDataSource object on every call, so all media sources read
     * through that one DataSource.
     */
    private MediaSource createMediaSource(Uri uri) {
        DataSource.Factory factory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return mDataSource;
            }
        };
        return new ProgressiveMediaSource.Factory(factory).createMediaSource(uri);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void playVisibleVideo(RecyclerView recyclerView, boolean scrollingUp) {
        // Returns the item the snap helper aligns, or null when the layout manager has no child
        // views.
        View contentView = snapHelper.findSnapView(recyclerView.getLayoutManager());
        if (contentView == null) {
            return;
        }

        // The last adapter position is treated as a refresh trigger, not a video; with 10 items,
        // settling on position 9 refreshes instead of playing.
        int currPos = recyclerView.getChildAdapterPosition(contentView);
        // Reaching the last item loads more videos; non-subscribers see an ad first.
        if (currPos == recyclerView.getAdapter().getItemCount() - 1) {
            if (!SubscriptionPrefs.isSubscribed(mContext)) {
                // Playback stops while waiting; after 1000 ms the rewarded ad is shown if loaded,
                // else the interstitial if loaded, and the list is refreshed either way.
                if (player != null) {
                    player.setPlayWhenReady(false);
                }
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mRewardedVideoAd.isLoaded()) {
                            mRewardedVideoAd.show();
                        } else if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }
                        mViewModel.refresh();
                        autoPlayAllowed = true;
                    }
                }, 1000);
            } else {
                mViewModel.refresh();
            }

            // Returning here keeps the player from being attached to the last item.
            return;
        }

        PlayerView playerView = contentView.findViewById(R.id.video_view);
        ImageButton playIcon = contentView.findViewById(R.id.playIcon);

        // Position 0 resumes only when autoPlayAllowed is set and it is not already the playing
        // item; any later position always resumes.
        if (currPos == 0) {
            if (contentView != mPlayingView && autoPlayAllowed) {
                if (player != null) {
                    player.setPlayWhenReady(true);
                }
            }
        } else if (currPos > 0) {
            if (player != null) {
                player.setPlayWhenReady(true);
            }
        }
        // The listener is set again each time an item is handled; a single tap, recognised by
        // mGestureDetector, toggles play and pause only in the READY state, and pausing drops the
        // keep-screen-on flag set while buffering. Returning true consumes the tap.
        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mGestureDetector.onTouchEvent(event)) {
                    if (player != null && player.getPlaybackState() == Player.STATE_READY) {
                        boolean isPlaying = player.getPlayWhenReady();
                        player.setPlayWhenReady(!isPlaying);
                        if (isPlaying) {
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        // Settling again on the same item leaves playback untouched.
        if (!contentView.equals(mPlayingView)) {
            // A transparent shutter lets the cover image under the player show until the first
            // frame.
            playerView.setShutterBackgroundColor(ContextCompat.getColor(mContext, R.color.colorTransparent));
            playerView.setVisibility(View.VISIBLE);

            // The first time the player is simply attached; after that switchTargetView moves its
            // output from the old view to the new one, and the old item goes back to showing its
            // cover.
            if (mPlayingView == null) {
                playerView.setPlayer(player);
            } else {
                PlayerView previousPlayerView = mPlayingView.findViewById(R.id.video_view);
                PlayerView.switchTargetView(player, previousPlayerView, playerView);

                resetPlaybackViews(mPlayingView);
            }

            // playVideo runs before mPlayingView is updated, so it sees a new item and prepares
            // from the beginning.
            playVideo(contentView);
            mPlayingView = contentView;
            playWhenReady = true;
        }
    }

    /**
     * Preloads the given URLs into Glide's cache; updateVideos passes the cover URLs so covers
     * appear at once when scrolled to.
     */
    private void cacheVideos(List<String> urls) {
        for (String url : urls) {
            GlideHelper.getGlide(mContext).load(url).preload();
        }
    }

    /**
     * Returns true at once when already granted; otherwise it starts the permission request and
     * returns false, so the caller drops its action and the user has to repeat it after granting.
     */
    private boolean hasStoragePermission() {
        int permissionStatus = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean permissionGranted = true;
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1997);
            permissionGranted = false;
        }
        return permissionGranted;
    }

    private void initAds() {
        // The interstitial only gets its unit id here; loading starts in updateVideos.
        mInterstitialAd = new InterstitialAd(mContext);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

        MobileAds.initialize(mContext, getString(R.string.app_id));
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mContext);
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                Log.d("FeedFragment", "Ad loaded.");
                // A rewarded ad that finishes loading is shown at once to a non-subscriber sitting
                // on the last item, which covers the case where the delayed runnable found nothing
                // loaded.
                if (!SubscriptionPrefs.isSubscribed(mContext)) {
                    View lastContentView = snapHelper.findSnapView(mRecyclerView.getLayoutManager());
                    int currPos = mRecyclerView.getChildAdapterPosition(lastContentView);
                    if (currPos == mRecyclerView.getAdapter().getItemCount() - 1) {
                        mRewardedVideoAd.show();
                    }
                }
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                Log.d("FeedFragment", "Ad failed to load.");
            }

            @Override
            public void onRewardedVideoAdOpened() {
                Log.d("FeedFragment", "Ad opened.");
            }

            @Override
            public void onRewardedVideoStarted() { }

            @Override
            public void onRewardedVideoAdClosed() {
                // Loads the next rewarded ad so one is ready for the next time the end of the list
                // is reached.
                loadRewardedAd();
                // Every fifth closed ad offers the subscription instead.
                int shownCount = AdCounterPrefs.getShownAdsCount(mContext);
                // The counter lives in AdCounterPrefs, so it survives restarts; after closes one
                // to four it reads 1, 2, 3 and 4, the fifth close sees 4, shows the dialog and
                // stores 0.
                if (shownCount >= 4) {
                    showSubscribeDialog();
                    AdCounterPrefs.setShownAdsCount(mContext, 0);
                } else {
                    AdCounterPrefs.setShownAdsCount(mContext, ++shownCount);
                }
            }

            @Override
            public void onRewardedVideoCompleted() { }

            @Override
            public void onRewardedVideoAdLeftApplication() { }

            @Override
            public void onRewarded(RewardItem rewardItem) { }
        });
    }

    /**
     * Starts a load and sets a listener that loads again when the ad is closed, so a new ad is
     * requested after each one shown; updateVideos also calls this on every list update.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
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
     * Requests a rewarded ad for the rewarded unit id; called on each list update and after each
     * rewarded ad closes.
     */
    private void loadRewardedAd() {
        mRewardedVideoAd.loadAd(getString(R.string.rewarded_ad_unit_id),
                new AdRequest.Builder().build());
    }

    /**
     * Saves where playback was so initPlayer can continue there, removes the listener so no state
     * change reaches the views after release, and clears player so onResume knows to build a new
     * one.
     */
    private void releasePlayer() {
        if (player != null) {
            playbackPosition = player.getCurrentPosition();
            playbackWindow = player.getCurrentWindowIndex();
            playWhenReady = player.getPlayWhenReady();
            player.removeListener(mPlayerListener);
            player.release();
            player = null;
        }
    }

    private void setUpViews(View fragmentView) {
        setUpToolbar(fragmentView);
        mProgressBar = fragmentView.findViewById(R.id.feedProgressBar);
        mPremiumFrame = fragmentView.findViewById(R.id.premiumFrame);
        // The premium frame is hidden for subscribers when the view is built;
        // onSubscriptionSuccessful hides it after a purchase.
        if (SubscriptionPrefs.isSubscribed(mContext)) {
            mPremiumFrame.setVisibility(View.GONE);
        }
        mPremiumButton = fragmentView.findViewById(R.id.btPremium);
        mPremiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("toolbar_subscribe_clicked", null);
                showSubscribeDialog();
            }
        });
        mNextFab = fragmentView.findViewById(R.id.fab_next);
        // Scrolls to the item after the snapped one; when the smooth scroll ends, the scroll
        // listener reaches the idle state and playVisibleVideo handles the new item.
        mNextFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View currentView = snapHelper.findSnapView(mRecyclerView.getLayoutManager());
                if (currentView == null) {
                    return;
                }
                int currPos = mRecyclerView.getChildAdapterPosition(currentView);
                int nextPos = currPos + 1;
                mRecyclerView.smoothScrollToPosition(nextPos);
            }
        });
        mRecyclerView = fragmentView.findViewById(R.id.rv_videos);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setHasFixedSize(true);

        mVideoAdapter = new VideoAdapter(mContext);
        mRecyclerView.setAdapter(mVideoAdapter);
        // Attached after the adapter so snapping applies to the feed's items.
        snapHelper.attachToRecyclerView(mRecyclerView);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Direction of the latest onScrolled call, handed to playVisibleVideo when scrolling
            // stops.
            boolean scrollingUp = false;

            // Only handle the visible video once scrolling has stopped.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    playVisibleVideo(recyclerView, scrollingUp);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollingUp = (dy < 0);
            }
        });
        // Created here in onCreateView, which runs before onStart and onResume, so initPlayer
        // always has a listener to add.
        mPlayerListener = new PlayerStateListener();
    }

    private void logEvent(String event) {
        Bundle bundle = new Bundle();
        bundle.putString("action", event);
        mFirebaseAnalytics.logEvent(event, bundle);
    }

    private void updateFavorites(List videos) {
        // Favorite updates that arrive before the adapter exists are skipped.
        if (mVideoAdapter == null) return;

        // Converts the raw list from the LiveData with VideoMapper and marks those videos as
        // selected in the adapter.
        List<Video> currentVideos = VideoMapper.toVideos(videos);
        mVideoAdapter.setSelectedVideos(currentVideos);
    }

    private void setUpToolbar(View fragmentView) {
        Toolbar toolbar = fragmentView.findViewById(R.id.feed_toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The toolbar from this fragment's layout becomes the activity's action bar, which is
        // where onCreateOptionsMenu's items appear.
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Each list update refills the adapter, requests both ad types, hides the feed's progress bar,
     * stores the list that playVideo indexes by tag and preloads the covers; without an adapter
     * the list is still stored.
     */
    private void updateVideos(List videos) {
        if (mVideoAdapter != null) {
            mVideoAdapter.setVideos(videos);
            loadRewardedAd();
            loadInterstitialAd();
        }

        if (mProgressBar != null) {
            hideProgressBar();
        }

        mVideos = videos;

        if (mVideos != null) {
            cacheVideos(VideoCoverMapper.getCoverUrls(mVideos));
        }
    }

    /**
     * One dialog instance is reused and shown only when not already added, pausing playback first;
     * the tag dialog_tag is how onSubscriptionSuccessful finds it again.
     */
    private void showSubscribeDialog() {
        if (mSubscribeDialog == null) {
            mSubscribeDialog = new SubscribeFragment();
        }
        if (!mSubscribeDialog.isAdded()) {
            if (player != null) {
                player.setPlayWhenReady(false);
            }
            mSubscribeDialog.show(getFragmentManager(), "dialog_tag");
        }
    }

    private void playVideo(View playbackControlView) {
        // The view's tag must be an Integer index into mVideos. A new item starts from the
        // beginning; the playing item, prepared again on resume, keeps the restored position.
        if (mRecyclerView.getChildAdapterPosition(playbackControlView) != mRecyclerView.getAdapter().getItemCount() - 1) {
            int currentPos = (int) playbackControlView.getTag();
            Uri uri = Uri.parse(mVideos.get(currentPos).getVideoUrl());
            if (player != null) {
                // The second argument resets the position only for an item other than
                // mPlayingView.
                player.prepare(createMediaSource(uri), !playbackControlView.equals(mPlayingView), false);
            }
        }
    }

    /**
     * Builds a fresh player and applies the play flag, window and position saved by releasePlayer;
     * repeat-one mode loops the current video.
     */
    private void initPlayer() {
        DefaultRenderersFactory renderersFactory =
                new DefaultRenderersFactory(mContext);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        DefaultLoadControl loadControl = new DefaultLoadControl();
        player = new SimpleExoPlayer.Builder(mContext, renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        player.addListener(mPlayerListener);
        player.setPlayWhenReady(playWhenReady);
        player.seekTo(playbackWindow, playbackPosition);
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
    }

    /**
     * Called when the player reaches READY: reveals the video and fades out the cover.
     */
    private void showVideo(View playingView) {
        showVideoView(playingView);
        hideCover(playingView);
    }

    /**
     * Puts an item back to its idle look, cover visible and video hidden, for an item the player
     * leaves or is about to be prepared again.
     */
    private void resetPlaybackViews(View view) {
        showCover(view);
        hideVideoView(view);
    }

    private void showVideoView(View fragmentView) {
        PlayerView videoView = fragmentView.findViewById(R.id.video_view);
        if (videoView != null) {
            videoView.setVisibility(View.VISIBLE);
        }
    }

    private void showCover(View fragmentView) {
        ImageView cover = fragmentView.findViewById(R.id.video_cover);
        // The visibility checks make showCover and hideCover safe to repeat; the fade only runs
        // when the cover is still visible.
        if (cover != null && cover.getVisibility() == View.INVISIBLE) {
            cover.setVisibility(View.VISIBLE);
        }
    }

    private void hideVideoView(View fragmentView) {
        PlayerView videoView = fragmentView.findViewById(R.id.video_view);
        if (videoView != null) {
            videoView.setVisibility(View.INVISIBLE);
        }
    }

    private void hideCover(View fragmentView) {
        ImageView cover = fragmentView.findViewById(R.id.video_cover);
        if (cover != null && cover.getVisibility() == View.VISIBLE) {
            Animation hideCoverAnim = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
            cover.startAnimation(hideCoverAnim);
            cover.setVisibility(View.INVISIBLE);
        }
    }

    private void hideLoading(View fragmentView) {
        // A null check is needed because mPlayingView is null until the first item starts playing.
        if (fragmentView != null) {
            RotateLoading loading = fragmentView.findViewById(R.id.loadingBuffering);
            loading.stop();
            loading.setVisibility(View.INVISIBLE);
        }
    }

    private void showLoading(View fragmentView) {
        if (fragmentView != null) {
            RotateLoading loading = fragmentView.findViewById(R.id.loadingBuffering);
            loading.start();
            loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps player states to the playing item's UI: buffering shows the spinner and keeps the
     * screen on, READY reveals the video, stops the spinner and sets the shadow background; IDLE
     * and ENDED are only logged.
     */
    private class PlayerStateListener implements Player.EventListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            String stateString;
            switch (playbackState) {
                case Player.STATE_IDLE:
                    stateString = "ExoPlayer.STATE_IDLE      -";
                    break;
                case Player.STATE_BUFFERING:
                    stateString = "ExoPlayer.STATE_BUFFERING -";
                    showLoading(mPlayingView);
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case Player.STATE_READY:
                    stateString = "ExoPlayer.STATE_READY     -";
                    showVideo(mPlayingView);
                    hideLoading(mPlayingView);
                    FrameLayout playerBackground = mPlayingView.findViewById(R.id.playerBackground);
                    playerBackground.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_for_layout_shadow));
                    break;
                case Player.STATE_ENDED:
                    stateString = "ExoPlayer.STATE_ENDED     -";
                    break;
                default:
                    stateString = "UNKNOWN_STATE             -";
                    break;
            }
            Log.d("FeedFragment", "changed state to " + stateString
                    + " playWhenReady: " + playWhenReady);
        }
    }

    /**
     * New data moves the feed back to the first item.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataLoaded(DataLoadedEvent dataLoadedEvent) {
        Log.d("FeedFragment", "Data is here");
        mRecyclerView.scrollToPosition(0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActionTriggered(ActionEvent actionEvent) {
        Log.d("FeedFragment", "ActionEvent triggered");
        if (hasStoragePermission()) {
            Fragment previous = mFragmentManager.findFragmentByTag(DownloadDialogFragment.TAG);
            if (previous != null) {
                mFragmentManager.beginTransaction().remove(previous);
            }

            String currentUrl = actionEvent.getUrl();
            int actionType = actionEvent.getActionType();

            // Action 3 toggles the favorite state; the others open the download dialog.
            if (actionType == 3) {
                Video favoriteVideo = actionEvent.getVideo();
                VideoEntity favoriteVideoEntity = new VideoEntity(
                        favoriteVideo.getId(),
                        favoriteVideo.getCoverUrl(),
                        favoriteVideo.getVideoUrl()
                );
                // The event's position tells the current choice: 0 stores the video as favorite, 1
                // deletes it, and any other value changes nothing.
                if (actionEvent.getPosition() == 0) {
                    mDatabase.insert(favoriteVideoEntity);
                } else if (actionEvent.getPosition() == 1) {
                    mDatabase.delete(favoriteVideoEntity);
                }
            } else {
                previous = mFragmentManager.findFragmentByTag(DownloadDialogFragment.TAG);
                if (previous != null) {
                    mFragmentManager.beginTransaction().remove(previous).commit();
                }
                // The download dialog receives the URL and action type and cannot be dismissed by
                // the user while it runs.
                DownloadDialogFragment downloadDialog = DownloadDialogFragment.newInstance(currentUrl, actionType);
                downloadDialog.setCancelable(false);
                mFragmentManager.beginTransaction()
                        .add(downloadDialog, DownloadDialogFragment.TAG).commit();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubscribe(SubscribeEvent subscribeEvent) {
        showSubscribeDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubscriptionSuccessful(PurchaseCompletedEvent purchaseCompletedEvent) {
        mPremiumFrame.setVisibility(View.GONE);
        SubscribeFragment subscribeDialog = (SubscribeFragment) getFragmentManager()
                .findFragmentByTag("dialog_tag");
        if (subscribeDialog.isAdded()) {
            subscribeDialog.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadFinished(DownloadFinishedEvent downloadFinishedEvent) {
        Log.d("FeedFragment", "DOWNLOAD FINISHED");
        // Status 0 means saved: a snackbar appears, a media scan makes the file visible to other
        // apps and the action is logged; status 1 shares the file; other values are ignored.
        // Non-subscribers see a loaded interstitial in both cases.
        int successCode = downloadFinishedEvent.getStatus();
        switch (successCode) {
            case 0: {
                SnackbarHelper.showSuccessSnackbar(mContext, getView(), R.string.saved_successfully);
                VideoFileUtils.broadcastMediaScan(mContext,
                        downloadFinishedEvent.getPath());
                logEvent("action_download");

                if (!SubscriptionPrefs.isSubscribed(mContext)) {
                    if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                        break;
                    }
                }
                break;
            }
            case 1:
                VideoFileUtils.shareVideo(mContext, downloadFinishedEvent.getPath());
                logEvent("action_share");

                if (!SubscriptionPrefs.isSubscribed(mContext)) {
                    if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFbShare(ShareAppEvent shareAppEvent) {
        mShareDialog = ShareAppDialog.newInstance();
        mShareDialog.show(getFragmentManager(), "share_app");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecyclerDataUpdated(RecyclerDataUpdatedEvent recyclerDataUpdatedEvent) {
        Log.d("FeedFragment", "Recycler data updated");
        // A one-pixel scroll makes the list scroll and settle again, so the idle state runs
        // playVisibleVideo on the updated data; the next button is also shown if it was hidden.
        mRecyclerView.smoothScrollBy(0, 1);
        if (mNextFab.getVisibility() == View.INVISIBLE) {
            mNextFab.show();
        }
    }
}
