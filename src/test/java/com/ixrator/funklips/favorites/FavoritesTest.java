/*
 * Checks the favourites tab end to end: rows inserted through the repository show in the grid
 * newest first, and a tap opens PlayerActivity online with a Video built from the row. The view
 * survives being rebuilt, and the grid empties once every row is deleted. Deletion goes through
 * the repository's own LiveData, which is observed so that its value is loaded.
 */
package com.ixrator.funklips.favorites;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrator.funklips.Host;
import com.ixrator.funklips.MainActivity;
import com.ixrator.funklips.PlayerActivity;
import com.ixrator.funklips.R;
import com.ixrator.funklips.database.FavoriteRepository;
import com.ixrator.funklips.database.VideoEntity;
import com.ixrator.funklips.model.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Test
    public void gridShowsFavouritesNewestFirstAndTapOpensOnlinePlayer() throws Exception {
        MainActivity activity = Host.start();
        FavoriteRepository repository = new FavoriteRepository(activity);
        repository.insert(new VideoEntity(9601, "http://h/c1.png", "http://h/v1.mp4"));
        // Settling between the inserts makes 9602 the later row, so it should come first.
        Host.settle();
        repository.insert(new VideoEntity(9602, "http://h/c2.png", "http://h/v2.mp4"));
        Host.settle();
        Fragment tab = Host.selectTab(activity, R.id.navigation_favorite);

        RecyclerView grid = activity.findViewById(R.id.rv_favorites);
        // Recorded so the rebuilt view can be compared against it, whatever other rows the
        // database holds.
        int shown = grid.getAdapter().getItemCount();
        int[] expected = {9602, 9601};
        for (int position = 0; position < 2; position++) {
            grid.findViewHolderForAdapterPosition(position).itemView.performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("play_online", intent.getAction());
            Video video = intent.getParcelableExtra("video_item");
            assertEquals(expected[position], video.getId());
            // Position 0 expects v2 and position 1 expects v1, following 2 − position.
            assertEquals("http://h/v" + (2 - position) + ".mp4", video.getVideoUrl());
        }

        // A rebuilt view shows the favourites again, and removing the last one empties the grid.
        activity.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        Host.settle();
        RecyclerView rebuilt = activity.findViewById(R.id.rv_favorites);
        assertEquals(shown, rebuilt.getAdapter().getItemCount());
        LiveData<List<VideoEntity>> rows = repository.getFavorites();
        // Observed so that `getValue()` holds the current rows before the deletes.
        rows.observeForever(list -> { });
        Host.settle();
        // Every row is deleted, not just the two inserted here, so the grid must reach 0.
        for (VideoEntity row : rows.getValue()) repository.delete(row);
        Host.settle();
        assertEquals(0, rebuilt.getAdapter().getItemCount());
    }
}
