/*
 * Shows downloaded videos as a two-column grid of thumbnails and opens a tapped one in
 * PlayerActivity for offline play. The grid is built only when storage write permission is already
 * held. Otherwise the permission is requested, and the result handler either refreshes the adapter
 * or builds the grid then. onResume reloads the file list whenever an adapter exists. The options
 * menu opens the privacy and about dialogs, sends the user to the store page or to a share
 * chooser, and posts a NavigationBackEvent for the up button.
 */
package com.ixrator.funklips.downloads;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixrator.funklips.PlayerActivity;
import com.ixrator.funklips.R;
import com.ixrator.funklips.fragment.AboutDialogFragment;
import com.ixrator.funklips.fragment.PrivacyPolicyDialog;
import com.ixrator.funklips.event.NavigationBackEvent;
import com.ixrator.funklips.util.SnackbarHelper;
import com.ixrator.funklips.util.VideoFileUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.List;

public class DownloadsFragment extends Fragment implements VideoGridAdapter.OnVideoClickListener {
    
    private FirebaseAnalytics analytics;
    private Context context;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private VideoGridAdapter adapter;
    private FragmentManager fragmentManager;
    
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would
        // never be invoked.
        setHasOptionsMenu(true);
        // The context and fragment manager are captured once here and reused by the menu,
        // permission and grid code below.
        context = getContext();
        fragmentManager = getFragmentManager();
        
        analytics = FirebaseAnalytics.getInstance(context);
        analytics.setCurrentScreen(getActivity(), "DownloadsFragment", "DownloadsFragment");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.downloads_frag, container, false);
        setupViews(view);
        return view;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.privacy_policy:
                // Removing any earlier dialog under the same tag keeps repeated taps from leaving
                // two copies open.
                Fragment prevPrivacyPolicy = fragmentManager.findFragmentByTag("privacy_policy");
                if (prevPrivacyPolicy !=  null) {
                    fragmentManager.beginTransaction().remove(prevPrivacyPolicy).commit();
                }
                DialogFragment privacyPolicyDialog = new PrivacyPolicyDialog();
                privacyPolicyDialog.show(fragmentManager, "privacy_policy");
                return true;
            case R.id.about:
                Fragment prev = fragmentManager.findFragmentByTag("about");
                if (prev !=  null) {
                    fragmentManager.beginTransaction().remove(prev).commit();
                }
                DialogFragment aboutDialog = new AboutDialogFragment();
                aboutDialog.show(fragmentManager, "about");
                return true;
            case R.id.rate_us:
                // The market scheme opens the store app. If no activity handles it, the catch
                // falls back to the web page for the same package.
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store screen off the back stack, and NEW_DOCUMENT with
                // MULTIPLE_TASK opens it in a separate task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }
                return true;
            case R.id.share_app:
                // The localized message is followed by a space and the web store link for this
                // package.
                String text = getString(R.string.share_app_message) +
                        " http://play.google.com/store/apps/details?id=" + context.getPackageName();
                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
                builder.setChooserTitle("Share").
                        setType("text/plain").setText(text).startChooser();
                return true;
            // The up arrow enabled in setupToolbar is handled by posting an event for another
            // component to act on, not by finishing the activity here.
            case android.R.id.home:
                EventBus.getDefault().post(new NavigationBackEvent());
                return true;
            default:
                break;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    private void setupViews(View view) {
        setupToolbar(view);
        setupRecyclerView(view);
    }
    
    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // Requires the host activity to be an AppCompatActivity; any other host throws
        // ClassCastException on this cast.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // The title is hidden and the up arrow is shown, which is why the home item is handled
            // in onOptionsItemSelected.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupRecyclerView(View view) {
        // Without permission, recyclerView and adapter stay null; onRequestPermissionsResult and
        // onResume check for that.
        if (hasStoragePermission()) {
            recyclerView = view.findViewById(R.id.rv_downloads);
            recyclerView.setHasFixedSize(true);
            // Two columns per row.
            layoutManager = new GridLayoutManager(context, 2);
            recyclerView.setLayoutManager(layoutManager);

            List<File> videos = VideoFileUtils.listVideoFiles();
            adapter = new VideoGridAdapter(videos, this, context);
            recyclerView.setAdapter(adapter);
        }

    }
    
    /**
     * Returns the current grant state and, as a side effect, starts a request when the permission
     * is missing. The answer arrives in onRequestPermissionsResult under request code 1997.
     */
    private boolean hasStoragePermission() {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        boolean hasStoragePermission =
                ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        if (!hasStoragePermission) {
            requestPermissions(new String[] {permission},
                    1997);
        }
        return hasStoragePermission;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        if (requestCode == 1997) {
            // An empty result array, as from an interrupted request, counts as a denial. Only the
            // first entry is checked because only one permission is requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SnackbarHelper.showSuccessSnackbar(context, getView(),
                        R.string.permission_granted_message);

                // The adapter is null when permission was missing at creation, so the grid is
                // built now on the current view.
                if (adapter != null)
                    adapter.setVideos(VideoFileUtils.listVideoFiles());
                else
                    setupRecyclerView(getView());
            } else {
                SnackbarHelper.showErrorSnackbar(context, getView(),
                        R.string.permission_denied_message);
            }

        }
    }
    
    @Override
    public void onVideoClick(List<File> videos, int position){
        Intent playerIntent = new Intent(getActivity(), PlayerActivity.class);
        playerIntent.setAction("play_offline");
        // The player receives the file's absolute path under "video_item", with the action
        // "play_offline".
        playerIntent.putExtra("video_item", videos.get(position).getAbsolutePath());
        startActivity(playerIntent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Picks up files added while the fragment was away. An empty listing is ignored by
        // setVideos, so the previous list stays on screen.
        if (adapter != null)
            adapter.setVideos(VideoFileUtils.listVideoFiles());
    }
}
