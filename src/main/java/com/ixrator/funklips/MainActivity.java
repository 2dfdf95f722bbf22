/*
 * Hosts the app's tab screens in containerMain and swaps them from the bottom navigation bar,
 * supplies a BillingManager through BillingProvider, and turns a NavigationBackEvent into a back
 * press. onCreate sets the theme, shows the feed on a fresh start, wires navigation and the rating
 * prompt, creates the billing manager, starts a video count fetch, deletes empty video files, then
 * opens the latest tab when the launch intent carries the cloud_new extra. The event subscription
 * lives only between onStart and onStop.
 */
package com.ixrator.funklips;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixrator.funklips.billing.BillingManager;
import com.ixrator.funklips.billing.BillingProvider;
import com.ixrator.funklips.downloads.DownloadsFragment;
import com.ixrator.funklips.event.NavigationBackEvent;
import com.ixrator.funklips.favorites.FavoritesFragment;
import com.ixrator.funklips.feed.FeedFragment;
import com.ixrator.funklips.latest.LatestFragment;
import com.ixrator.funklips.tv.TvFragment;
import com.ixrator.funklips.util.VideoFileUtils;
import com.ixrator.funklips.util.VideosCounter;

import hotchemi.android.rate.AppRate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main activity.
 */
public class MainActivity extends AppCompatActivity implements BillingProvider {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Null until onCreate builds it, so getBillingManager returns null before then.
     */
    private BillingManager billingManager;
    private BottomNavigationView bottomNav;

    private void setupBottomNavigation() {

        bottomNav = findViewById(R.id.bottom_nav);
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                Fragment fragment;

                // An unknown item id returns false, leaving the selection and the shown fragment
                // unchanged.
                switch (item.getItemId()) {
                    case R.id.navigation_feed:
                        fragment = new FeedFragment();
                        break;
                    case R.id.navigation_favorite:
                        fragment = new FavoritesFragment();
                        break;
                    case R.id.navigation_new:
                        fragment = new LatestFragment();
                        break;
                    case R.id.navigation_downloads:
                        fragment = new DownloadsFragment();
                        break;
                    case R.id.navigation_tv:
                        fragment = new TvFragment();
                        break;
                    default:
                        return false;
                }

                // Tab switches are not put on the back stack, and each selection builds a fresh
                // fragment.
                showFragment(fragment, false);

                return true;
            }
        });
    }

    private void configureRateDialog() {
        AppRate.with(getApplicationContext())
                .setInstallDays(3)
                .setLaunchTimes(1)
                .setRemindInterval(1)
                .setShowLaterButton(false)
                .monitor();
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * Replaces whatever fragment occupies containerMain; with addToBack the swap can be undone by
     * back navigation. commit schedules the change rather than running it at once.
     */
    public void showFragment(Fragment frag, boolean addToBack) {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction().replace(R.id.containerMain, frag);
        if (addToBack) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commit();
    }

    @Override
    public BillingManager getBillingManager() {
        return billingManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate and the layout inflation so the views pick it up.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_immersive);

        // After recreation the fragment manager restores the fragment it had, so adding the feed
        // again would put a second one in the container.
        if (savedInstanceState == null) {

            getSupportFragmentManager().beginTransaction().add(R.id.containerMain, new FeedFragment()).commit();
        }
        // Must run before the cloud_new branch below, which uses bottomNav.
        setupBottomNavigation();
        configureRateDialog();
        billingManager = new BillingManager(this);

        new VideosCounter(getApplicationContext()).fetchTotalVideosCount();

        VideoFileUtils.deleteEmptyFiles();

        if (getIntent().hasExtra("cloud_new")) {
            getSupportFragmentManager().beginTransaction().add(R.id.containerMain, new LatestFragment()).commit();
            // Besides highlighting the tab, selecting the item goes through the listener set
            // above, which replaces the container with another LatestFragment.
            bottomNav.setSelectedItemId(R.id.navigation_new);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, where onBackPressed must run, whatever
     * thread posted it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNavigationBack(NavigationBackEvent event) {
        onBackPressed();
    }
}
