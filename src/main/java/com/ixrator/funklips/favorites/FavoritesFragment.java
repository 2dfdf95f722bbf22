/*
 * Screen that lists saved favorites in a two-column grid under a toolbar menu. onCreate grabs the
 * context, analytics, fragment manager and a FeedViewModel; onCreateView then builds the toolbar,
 * grid and adapter and subscribes to the view model's saved videos, which are mapped to Video
 * items and pushed into the adapter. A tap opens PlayerActivity with the chosen video, and menu
 * items post a back event, show the about or privacy dialog, share a store link or open the store
 * page. onCreate must run before onCreateView, which uses the view model and context it sets.
 */
package com.ixrator.funklips.favorites;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixrator.funklips.PlayerActivity;
import com.ixrator.funklips.R;
import com.ixrator.funklips.event.NavigationBackEvent;
import com.ixrator.funklips.feed.FeedViewModel;
import com.ixrator.funklips.fragment.AboutDialogFragment;
import com.ixrator.funklips.fragment.PrivacyPolicyDialog;
import com.ixrator.funklips.model.Video;
import com.ixrator.funklips.util.VideoMapper;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class FavoritesFragment extends Fragment implements FavoritesAdapter.OnVideoClickListener {

    /**
     * Set in onCreate and used for the layout manager, adapter, analytics and the package name in
     * store links.
     */
    private Context context;
    private FirebaseAnalytics analytics;
    private FeedViewModel viewModel;
    private RecyclerView recyclerView;
    private FragmentManager fragmentManager;
    private GridLayoutManager layoutManager;
    private FavoritesAdapter adapter;

    /**
     * Runs on every emission of the favorites LiveData, which is observed once each view and its
     * adapter are built.
     */
    private void onVideosChanged(List videos) {
        if (adapter != null) {
            // The raw list from the view model goes through VideoMapper so the adapter receives
            // Video items.
            List<Video> result = VideoMapper.toVideos(videos);
            adapter.setVideos(result);
        }
    }

    private void setupViews(View view) {
        setupToolbar(view);
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);

        // Assumes the host activity is an AppCompatActivity; any other host throws
        // ClassCastException here.
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        // Making this toolbar the action bar is what places the options menu and home arrow on it
        // and routes their clicks to onOptionsItemSelected.
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            // The up arrow reports android.R.id.home, which onOptionsItemSelected turns into a
            // NavigationBackEvent.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The grid is built from here, so setupViews only needs to call setupToolbar.
        setupRecyclerView(view);
    }

    private void setupRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.rv_favorites);
        // Tells RecyclerView that item changes do not change its own size, so it can skip a full
        // re-layout on updates.
        recyclerView.setHasFixedSize(true);
        // Two columns: items fill left then right, so the fourth favorite sits in the second row,
        // right column.
        layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        // This fragment is the click listener, so taps arrive in onVideoClick.
        adapter = new FavoritesAdapter(this, context);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favorite_frag, container, false);
        setupViews(view);
        // The observer is bound to this view's lifecycle, so each new view gets the current
        // favorites and the observer stops once the view is destroyed.
        viewModel.getSavedVideos(getActivity().getApplicationContext()).observe(getViewLifecycleOwner(), videos -> onVideosChanged(videos));
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);

        context = getContext();

        analytics = FirebaseAnalytics.getInstance(context);
        analytics.setCurrentScreen(getActivity(), "FavoritesFragment", "FavoritesFragment");

        fragmentManager = getFragmentManager();

        // Scoped to this fragment, so the view model lives as long as the fragment and is not
        // shared with other fragments.
        viewModel = ViewModelProviders.of(this).get(FeedViewModel.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onVideoClick(List<Video> videos, int position) {
        Intent intent = new Intent(getActivity(), PlayerActivity.class);
        intent.setAction("play_online");
        // The chosen Video is put into the intent as an extra, so it must be Parcelable or
        // Serializable.
        intent.putExtra("video_item", videos.get(position));
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home does not pop anything here; it posts NavigationBackEvent on the default
                // EventBus for a subscriber to act on.
                EventBus.getDefault().post(new NavigationBackEvent());
                return true;
            case R.id.about:
                // Remove a previously shown dialog before showing it again
                Fragment prev = fragmentManager.findFragmentByTag("about");

                if (prev != null) {
                    fragmentManager.beginTransaction()
                            .remove(prev)
                            .commit();
                }

                AboutDialogFragment dialogFragment = new AboutDialogFragment();
                // Shown under the tag "about", which the lookup above finds on the next tap.
                dialogFragment.show(fragmentManager, "about");
                return true;
            case R.id.privacy_policy:
                Fragment prevFragment = fragmentManager.findFragmentByTag("privacy_policy");

                if (prevFragment != null) {
                    fragmentManager.beginTransaction()
                            .remove(prevFragment)
                            .commit();
                }

                PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog();
                // Same remove-then-show pattern as the about dialog, under the tag
                // "privacy_policy".
                privacyPolicyDialog.show(fragmentManager, "privacy_policy");
                return true;
            case R.id.share_app:
                // The package name completes the store link, so the shared text points at this
                // app's store page.
                String shareMessage = getString(R.string.share_app_message) + " http://play.google.com/store/apps/details?id=" + context.getPackageName();

                ShareCompat.IntentBuilder.from(getActivity())
                        .setChooserTitle("Share")
                        .setType("text/plain")
                        .setText(shareMessage)
                        .startChooser();

                return true;
            case R.id.rate_us:
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store out of the back stack once left, and NEW_DOCUMENT
                // with MULTIPLE_TASK opens it in its own task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // No store app installed, fall back to the web page
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }
                return true;
        }

        // Items not handled above go to the superclass, which returns false so other handlers may
        // take them.
        return super.onOptionsItemSelected(item);
    }
}
