/*
 * Checks the New tab and the scroll trigger. The list starts with 30 items, newest first, from id
 * 519 down to 490. The next button scrolls one item on, and that item's video is fetched and
 * played. Playback resumes near 1.5 s after a leave and return. Reaching item 29 loads a page of
 * ten more, starting with 489. Because 489 was stored as a favourite before the tab was shown, it
 * is bound with its bookmark selected while 519 is not. The second test counts EveryNthTrigger
 * callbacks.
 */
package com.ixrator.funklips.latest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.ixrator.funklips.Host;
import com.ixrator.funklips.MainActivity;
import com.ixrator.funklips.R;
import com.ixrator.funklips.database.FavoriteRepository;
import com.ixrator.funklips.database.VideoEntity;
import com.ixrator.funklips.start.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LatestTest {

    @Test
    public void newTabPagesNewestFirstAndPlaysTheSnappedItem() throws Exception {
        MainActivity activity = Host.start();
        new FavoriteRepository(activity).insert(new VideoEntity(489, "c", "v"));
        // Requests from earlier setup are cleared, so only video fetches made by this tab are
        // counted.
        MediaServer.REQUESTS.clear();
        View tab = Host.selectTab(activity, R.id.navigation_new).getView();
        RecyclerView list = tab.findViewById(R.id.rv_videos);
        assertEquals(30, list.getAdapter().getItemCount());
        assertEquals("id: 519", idOf(list.getChildAt(0)));
        assertFalse(list.getChildAt(0).findViewById(R.id.btBookmark).isSelected());
        assertTrue(Host.await(() -> MediaServer.REQUESTS.contains("video519.mp4")));

        // The next button scrolls one item on; the settled item is bound and plays past buffering.
        tab.findViewById(R.id.fab_next).performClick();
        Host.settle();
        View second = list.getLayoutManager().findViewByPosition(1);
        assertEquals("id: 518", idOf(second));
        assertTrue(Host.await(() -> MediaServer.REQUESTS.contains("video518.mp4")));
        assertTrue(Host.await(() -> Host.ready(second, R.id.video_view)));

        // Moved on to 1.5 s and back from another app, the video goes on from there.
        PlayerView player = second.findViewById(R.id.video_view);
        player.getPlayer().seekTo(1500);
        Host.leaveAndReturn(Host.controller);
        assertTrue(player.getPlayer().getCurrentPosition() >= 1500);

        // Reaching the end loads the next page of ten; a favourite is bound bookmarked.
        list.scrollToPosition(29);
        Host.settle();
        assertEquals(40, list.getAdapter().getItemCount());
        list.scrollToPosition(30);
        Host.settle();
        // Counting down from 519, position 29 holds 490, so position 30, the first item of the new
        // page, is 489.
        View page2 = list.getLayoutManager().findViewByPosition(30);
        assertEquals("id: 489", idOf(page2));
        assertTrue(page2.findViewById(R.id.btBookmark).isSelected());
    }

    @Test
    public void everyThirteenthSettledScrollTriggers() {
        // A one-element array lets the lambda increment a counter the test can read.
        int[] fired = {0};
        EveryNthTrigger trigger = new EveryNthTrigger(() -> fired[0]++);
        for (int tick = 1; tick <= 39; tick++) {
            trigger.tick();
            // The callback count must equal tick / 13 after every tick: ticks 1 to 12 give 0, tick
            // 13 gives 1, tick 26 gives 2 and tick 39 gives 3.
            assertEquals(tick / 13, fired[0]);
        }
    }

    private static String idOf(View item) {
        return ((TextView) item.findViewById(R.id.tvVideoId)).getText().toString();
    }
}
