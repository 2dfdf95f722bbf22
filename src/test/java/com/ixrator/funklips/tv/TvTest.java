/*
 * Checks the TV tab, which plays the whole feed from FeedViewModel as one playlist, one timeline
 * window per video. An ad is shown and loading for a user who is not subscribed. After buffering,
 * the loaders are hidden and the player is shown. At the end of the playlist a new feed list
 * arrives and the playlist is rebuilt to its size. The rebuilt playlist is also present after a
 * leave and return. Once the user is subscribed, selecting the tab again hides the ad.
 */
package com.ixrator.funklips.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdView;
import com.ixrator.funklips.Host;
import com.ixrator.funklips.MainActivity;
import com.ixrator.funklips.R;
import com.ixrator.funklips.billing.SubscriptionPrefs;
import com.ixrator.funklips.feed.FeedViewModel;
import com.ixrator.funklips.model.Video;
import com.ixrator.funklips.start.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TvTest {

    @Test
    public void playsTheFeedAsOnePlaylistWithAnAdAndAsksForMoreAtTheEnd() throws Exception {
        MainActivity activity = Host.start();
        MediaServer.REQUESTS.clear();
        TvFragment tv = (TvFragment) Host.selectTab(activity, R.id.navigation_tv);
        LiveData<List<Video>> feed = ViewModelProviders.of(tv).get(FeedViewModel.class).getVideos(activity);
        List<Video> videos = feed.getValue();
        Player player = ((PlayerView) tv.getView().findViewById(R.id.video_view)).getPlayer();
        assertEquals(videos.size(), player.getCurrentTimeline().getWindowCount());
        assertTrue(Host.await(() -> MediaServer.REQUESTS.contains(name(videos.get(0)))));
        AdView ad = tv.getView().findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(ad.isLoading());

        // Past buffering the loaders are hidden and the player shown; at the playlist's end the app asks for more.
        View screen = tv.getView();
        assertTrue(Host.await(() -> screen.findViewById(R.id.loadingBuffering).getVisibility() == View.INVISIBLE
                && screen.findViewById(R.id.tvProgressBar).getVisibility() == View.GONE
                && screen.findViewById(R.id.video_view).getVisibility() == View.VISIBLE));
        MediaServer.REQUESTS.clear();
        // The comparison is by reference, so the loop waits for a new list object. Each of at most
        // 60 rounds moves the main looper one second ahead and sleeps 50 ms of real time so that
        // background work can progress.
        for (int i = 0; i < 60 && feed.getValue() == videos; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        Host.settle();
        List<Video> more = feed.getValue();
        // A list equal by content to the old one would fail here, so the new list must actually
        // differ.
        assertNotEquals(videos, more);
        assertEquals(more.size(), player.getCurrentTimeline().getWindowCount());
        assertTrue(Host.await(() -> MediaServer.REQUESTS.contains(name(more.get(0)))));

        // Back from another app, the new player has the playlist again.
        Host.leaveAndReturn(Host.controller);
        Player back = ((PlayerView) tv.getView().findViewById(R.id.video_view)).getPlayer();
        assertEquals(more.size(), back.getCurrentTimeline().getWindowCount());

        // The tab is left and selected again after subscribing, so the ad visibility is read from
        // the fragment returned by that selection.
        SubscriptionPrefs.setSubscribed(activity, true);
        Host.selectTab(activity, R.id.navigation_feed);
        tv = (TvFragment) Host.selectTab(activity, R.id.navigation_tv);
        assertEquals(View.GONE, tv.getView().findViewById(R.id.adView).getVisibility());
    }

    /**
     * Takes the text after the last '/', e.g. a URL ending in "/video519.mp4" gives
     * "video519.mp4"; a URL with no '/' is returned whole, because lastIndexOf gives -1.
     */
    private static String name(Video video) {
        return video.getVideoUrl().substring(video.getVideoUrl().lastIndexOf('/') + 1);
    }
}
