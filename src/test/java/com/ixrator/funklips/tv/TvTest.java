package com.ixrator.funklips.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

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

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TvTest {

    @Test
    public void playsTheFeedAsOnePlaylistWithAnAdAndAsksForMoreAtTheEnd() throws Exception {
        MainActivity activity = Host.start();
        MediaServer.REQUESTS.clear();
        TvFragment tv = (TvFragment) Host.selectTab(activity, R.id.navigation_tv);
        List<Video> videos = ViewModelProviders.of(tv).get(FeedViewModel.class).getVideos(activity).getValue();
        Player player = ((PlayerView) tv.getView().findViewById(R.id.video_view)).getPlayer();
        assertEquals(videos.size(), player.getCurrentTimeline().getWindowCount());
        assertTrue(Host.await(() -> MediaServer.REQUESTS.contains(name(videos.get(0)))));
        AdView ad = tv.getView().findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(ad.isLoading());

        // The random bytes served never play to the end: the app's own listener gets STATE_ENDED as the player would give it.
        Field listener = TvFragment.class.getDeclaredField("playerListener");
        listener.setAccessible(true);
        MediaServer.REQUESTS.clear();
        ((Player.EventListener) listener.get(tv)).onPlayerStateChanged(true, Player.STATE_ENDED);
        Host.settle();
        List<Video> more = ViewModelProviders.of(tv).get(FeedViewModel.class).getVideos(activity).getValue();
        assertNotEquals(videos, more);
        assertEquals(more.size(), player.getCurrentTimeline().getWindowCount());
        assertTrue(Host.await(() -> MediaServer.REQUESTS.contains(name(more.get(0)))));

        SubscriptionPrefs.setSubscribed(activity, true);
        Host.selectTab(activity, R.id.navigation_feed);
        tv = (TvFragment) Host.selectTab(activity, R.id.navigation_tv);
        assertEquals(View.GONE, tv.getView().findViewById(R.id.adView).getVisibility());
    }

    private static String name(Video video) {
        return video.getVideoUrl().substring(video.getVideoUrl().lastIndexOf('/') + 1);
    }
}
