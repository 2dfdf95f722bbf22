/*
 * Shows a player fragment chosen by the intent action, compared ignoring case: play_online reads a
 * Video parcel and plays it with PlayerFragment, and play_offline reads a file name and uses
 * LocalPlayerFragment, both from the video_item extra. Any other action, or missing extras, leaves
 * the container empty.
 */
package com.ixrator.funklips;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ixrator.funklips.fragment.LocalPlayerFragment;
import com.ixrator.funklips.fragment.PlayerFragment;
import com.ixrator.funklips.model.Video;

/**
 * Activity to play a video offline or from the cloud.
 */
public class PlayerActivity extends AppCompatActivity {

    private static final String TAG = "PlayerActivity";
    private String videoFileName;
    private Video video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        String action = getIntent().getAction();
        Fragment fragment = null;

        Bundle data = getIntent().getExtras();

        if (action != null && action.equalsIgnoreCase("play_online")) {

            if (data == null) {
                return;
            }

            video = data.getParcelable("video_item");

            fragment = PlayerFragment.newInstance(video, false);

            // On recreation the fragment manager restores the earlier fragment, so the new one is
            // built but not added; the fields are still refreshed.
            if (savedInstanceState != null) {
                return;
            }

        } else if (action != null && action.equalsIgnoreCase("play_offline")) {

            if (data == null) {
                return;
            }

            videoFileName = data.getString("video_item");

            fragment = LocalPlayerFragment.newInstance(videoFileName);

            if (savedInstanceState != null) {
                return;
            }
        } else {
            return;
        }

        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment)
                .commit();
    }
}
