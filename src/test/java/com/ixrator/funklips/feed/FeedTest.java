/*
 * Exercises the feed tab through MainActivity: batch loading with its one-second retry, playback
 * of the snapped item from the local media server, the next button, resume after leaving the app,
 * and the refresh on the loading row. It also covers the item buttons gated by subscription or a
 * share. The test object subscribes to the bus through `Host.start(this)`, and `onQueue` counts
 * delivered batches. Playback is confirmed by the requested clip names in `MediaServer.REQUESTS`
 * and by the visibility state `Host.ready` reads. Clock advances through `idleFor` release the
 * delayed retry and the refresh.
 */
package com.ixrator.funklips.feed;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.ixrator.funklips.Host;
import com.ixrator.funklips.MainActivity;
import com.ixrator.funklips.R;
import com.ixrator.funklips.billing.SubscriptionPrefs;
import com.ixrator.funklips.database.FavoriteRepository;
import com.ixrator.funklips.database.VideoEntity;
import com.ixrator.funklips.event.DataLoadedEvent;
import com.ixrator.funklips.fragment.DownloadDialogFragment;
import com.ixrator.funklips.fragment.ShareAppDialog;
import com.ixrator.funklips.fragment.SubscribeFragment;
import com.ixrator.funklips.start.MediaServer;
import com.ixrator.funklips.util.SharePrefs;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/** Feed tab, its item buttons and the share-app dialog, all through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * Counts delivered batches; it is only meaningful in the test that registers this instance.
     */
    private int queues;

    @Subscribe
    public void onQueue(DataLoadedEvent queue) {
        queues++;
    }

    private static int shownId(RecyclerView list) {
        // Takes the id label of the first visible row, drops its first four characters and parses
        // the rest as an int; any other text throws `NumberFormatException`.
        return Integer.parseInt(((TextView) list.getChildAt(0).findViewById(R.id.tvVideoId)).getText().toString().substring(4));
    }

    /**
     * Queries the favourites through a fresh repository and reports whether any row carries the
     * server id.
     */
    private static boolean favourite(MainActivity activity, int serverId) throws Exception {
        LiveData<List<VideoEntity>> data = new FavoriteRepository(activity).getFavorites();
        // Without an observer the LiveData is never loaded and the scan finds nothing.
        data.observeForever(rows -> { });
        Host.settle();
        List<VideoEntity> rows = data.getValue();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            if (rows.get(i).getServerId() == serverId) return true;
        }
        return false;
    }

    // The first ten ids, drawn from the default count of 2000, mostly find too few posts; the batch is
    // fetched again a second later.
    private static MainActivity startWithFeed() throws Exception {
        MainActivity activity = Host.start();
        // One second of clock is what lets the delayed retry of the first batch run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.settle();
        return activity;
    }

    @Test
    public void showsTenPlaysTheSnappedVideoNextScrollsAndTheLastRowRefreshes() throws Exception {
        // Cleared so that only requests made by this test are checked below.
        MediaServer.REQUESTS.clear();
        // A saved count far above the posts' (520): the first ten ids find (almost) no post, and that short
        // batch is never delivered; the retry a second later, with the count that VideosCounter saves, is.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("total_videos_count", 1000000).commit();
        MainActivity activity = Host.start(this);
        RecyclerView list = activity.findViewById(R.id.rv_videos);
        // Ten ids have been drawn and saved, but the batch was not delivered: no event yet.
        assertEquals(10, PreferenceManager.getDefaultSharedPreferences(activity).getString("recentIds", "").split(",").length);
        assertEquals(0, queues);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.settle();
        // The retry draws ten more ids, appended to the first ten for 20, and this batch is
        // delivered as one event.
        assertEquals(20, PreferenceManager.getDefaultSharedPreferences(activity).getString("recentIds", "").split(",").length);
        assertEquals(1, queues);
        // Ten videos plus one trailing row of view type 2 at position 10, the loading row.
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals(2, list.getAdapter().getItemViewType(10));
        int first = shownId(list);
        // The clip is requested as video + id + .mp4, which the media server maps to its sample
        // file.
        assertTrue(Host.await(() -> MediaServer.REQUESTS.contains("video" + first + ".mp4")));
        assertTrue(Host.await(() -> Host.ready(list.getChildAt(0), R.id.video_view)));

        activity.findViewById(R.id.fab_next).performClick();
        Host.settle();
        // The next button moves the snapped item on by exactly one.
        assertEquals(1, list.getChildAdapterPosition(list.getChildAt(0)));
        assertTrue(Host.await(() -> MediaServer.REQUESTS.contains("video" + shownId(list) + ".mp4")));

        // Moved on to 1.5 s and back from another app, the video goes on from there.
        ((PlayerView) list.getChildAt(0).findViewById(R.id.video_view)).getPlayer().seekTo(1500);
        Host.leaveAndReturn(Host.controller);
        // A position at or beyond 1500 shows the player was not restarted from zero.
        assertTrue(((PlayerView) list.getChildAt(0).findViewById(R.id.video_view)).getPlayer().getCurrentPosition() >= 1500);

        // The loading row: no ad is ever loaded here, so after the delay the feed refreshes without one.
        list.smoothScrollToPosition(10);
        Host.settle();
        // Two seconds of clock let the loading row's delayed refresh fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Host.settle();
        // Unregistered before counting so the count cannot change during the asserts.
        EventBus.getDefault().unregister(this);
        assertEquals(2, queues);
        assertEquals(11, list.getAdapter().getItemCount());
        // The refresh replaces the list with a new ten-plus-loading batch and scrolls back to the
        // top, so the first id changes.
        assertEquals(0, list.getChildAdapterPosition(list.getChildAt(0)));
        assertNotEquals(first, shownId(list));
        assertTrue(Host.await(() -> MediaServer.REQUESTS.contains("video" + shownId(list) + ".mp4")));
    }

    @Test
    public void itemButtonsAreLockedUnlessSubscribedThenBookmarkToggles() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        MainActivity activity = startWithFeed();
        FragmentManager fragments = activity.getSupportFragmentManager();
        RecyclerView list = activity.findViewById(R.id.rv_videos);
        View bookmark = list.getChildAt(0).findViewById(R.id.btBookmark);
        int id = shownId(list);

        // Unsubscribed, a bookmark tap opens the share-app dialog and neither selects the button
        // nor stores a favourite.
        bookmark.performClick();
        Host.settle();
        assertTrue(fragments.findFragmentByTag("share_app") instanceof ShareAppDialog);
        assertFalse(bookmark.isSelected());
        assertFalse(favourite(activity, id));

        SubscriptionPrefs.setSubscribed(activity, true);
        bookmark.performClick();
        // Once subscribed, the same tap stores the favourite.
        assertTrue(favourite(activity, id));
        bookmark.setSelected(false); // the next bind takes the state from the favourites
        list.getAdapter().notifyDataSetChanged();
        Host.settle();
        // Looked up again because the rebind may have attached a different row view.
        bookmark = list.getChildAt(0).findViewById(R.id.btBookmark);
        assertTrue(bookmark.isSelected());
        // A second tap on a selected bookmark removes the favourite.
        bookmark.performClick();
        assertFalse(favourite(activity, id));

        list.getChildAt(0).findViewById(R.id.btShare).performClick();
        Host.settle();
        Fragment dialog = fragments.findFragmentByTag(DownloadDialogFragment.TAG);
        // Share opens the download dialog with action type 1.
        assertEquals(1, dialog.getArguments().getInt("action_type"));
        list.getChildAt(0).findViewById(R.id.btDownload).performClick();
        Host.settle();
        // Download shows a new dialog under the same tag, replacing the share one, with action
        // type 0.
        assertNotEquals(dialog, fragments.findFragmentByTag(DownloadDialogFragment.TAG));
        assertEquals(0, fragments.findFragmentByTag(DownloadDialogFragment.TAG).getArguments().getInt("action_type"));
    }

    @Test
    public void shareAppDialogSharesToUnlockAndSubscribeOpensTheSubscription() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        MainActivity activity = startWithFeed();
        FragmentManager fragments = activity.getSupportFragmentManager();
        RecyclerView list = activity.findViewById(R.id.rv_videos);
        // Without a subscription or a share, download is locked: the share-app dialog appears and
        // no download dialog does.
        list.getChildAt(0).findViewById(R.id.btDownload).performClick();
        Host.settle();
        ShareAppDialog dialog = (ShareAppDialog) fragments.findFragmentByTag("share_app");
        assertNull(fragments.findFragmentByTag(DownloadDialogFragment.TAG));

        // The touch reaches the button, which shares (the listener stands for its share), and the share counts once lifted.
        View share = dialog.getView().findViewById(R.id.fb_share_button);
        boolean[] shared = {false};
        share.setOnClickListener(v -> shared[0] = true);
        // Down at time 0 and up at 50 ms, both at (1,1), form a tap; after only the down, nothing
        // counts as shared yet.
        share.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(SharePrefs.isShared(activity));
        share.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.settle();
        assertTrue(shared[0]);
        assertTrue(SharePrefs.isShared(activity));
        // Subscribe swaps the share-app dialog for the subscription dialog.
        dialog.getView().findViewById(R.id.btSubscribe).performClick();
        Host.settle();
        assertTrue(fragments.findFragmentByTag("dialog_tag") instanceof SubscribeFragment);
        assertNull(fragments.findFragmentByTag("share_app"));

        // After the recorded share, download is unlocked and opens the download dialog with action
        // type 0.
        list.getChildAt(0).findViewById(R.id.btDownload).performClick();
        Host.settle();
        assertEquals(0, fragments.findFragmentByTag(DownloadDialogFragment.TAG).getArguments().getInt("action_type"));
    }
}
