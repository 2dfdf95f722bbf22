/*
 * Checks FavoriteRepository against the real database: inserts appear newest first, the same
 * server id can be stored more than once, and a delete removes every row with that server id. Rows
 * arrive asynchronously through LiveData, so `await` polls the main looper until the expected
 * count shows.
 */
package com.ixrator.funklips.database;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.lifecycle.LiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoriteRepositoryTest {

    // Rows of these two server ids only, in the order the LiveData gives them, once there are n.
    private static List<VideoEntity> await(LiveData<List<VideoEntity>> data, int n) throws InterruptedException {
        List<VideoEntity> ours = new ArrayList<>();
        // Up to 500 polls of 10 ms, about 5 s. The filtered list is rebuilt on every poll, so it
        // reflects only the latest value.
        for (int i = 0; i < 500 && ours.size() != n; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
            ours.clear();
            List<VideoEntity> all = data.getValue();
            for (int j = 0; all != null && j < all.size(); j++) {
                // Across all rows, not just this test's, ids must strictly fall, which is the
                // newest-first order.
                assertTrue(j == 0 || all.get(j - 1).getId() > all.get(j).getId());
                if (all.get(j).getServerId() == 9101 || all.get(j).getServerId() == 9102) {
                    ours.add(all.get(j));
                }
            }
        }
        // Fails if the count never reached n within the polling limit.
        assertEquals(n, ours.size());
        return ours;
    }

    @Test
    public void listsNewestFirstAndDeletesEveryRowOfAServerId() throws InterruptedException {
        FavoriteRepository repository = new FavoriteRepository(RuntimeEnvironment.getApplication());
        LiveData<List<VideoEntity>> favorites = repository.getFavorites();
        // An observer is required; without one, the LiveData never runs its query and `getValue()`
        // stays null.
        favorites.observeForever(list -> { });
        repository.insert(new VideoEntity(9101, "c1", "v1"));
        repository.insert(new VideoEntity(9102, "c2", "v2"));
        // A second row with server id 9101 is kept alongside the first, and its null video URL is
        // stored as null.
        repository.insert(new VideoEntity(9101, "c3", null));

        List<VideoEntity> ours = await(favorites, 3);
        assertEquals("c3", ours.get(0).getCoverUrl());
        assertEquals(null, ours.get(0).getVideoUrl());
        assertEquals("c2", ours.get(1).getCoverUrl());
        assertEquals("c1", ours.get(2).getCoverUrl());
        assertEquals("v1", ours.get(2).getVideoUrl());

        // Only the server id is filled, yet both 9101 rows go, so the delete matches on server id
        // rather than row id.
        repository.delete(new VideoEntity(9101, null, null));
        ours = await(favorites, 1);
        assertEquals(9102, ours.get(0).getServerId());
        assertEquals("v2", ours.get(0).getVideoUrl());
    }
}
