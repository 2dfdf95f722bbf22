/*
 * Opens PlayerActivity with the "play_online" action and a Video for id 9701 served by
 * MediaServer. It checks that the stream is requested and that playback gets past buffering and
 * resumes near 1.5 s after a leave and return. The bookmark button takes the favourite row for id
 * 9701 away and back through the favourites repository. The download and share buttons open the
 * download dialog only once storage permission is granted, with action types 0 and 1.
 */
package com.ixrator.funklips.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;

import com.google.android.exoplayer2.ui.PlayerView;
import com.ixrator.funklips.Host;
import com.ixrator.funklips.PlayerActivity;
import com.ixrator.funklips.R;
import com.ixrator.funklips.database.FavoriteRepository;
import com.ixrator.funklips.database.VideoEntity;
import com.ixrator.funklips.model.Video;
import com.ixrator.funklips.start.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest {

    // Waits until the favourites hold `expected` rows of serverId 9701.
    private static void assertRows(LiveData<List<VideoEntity>> favorites, int expected) throws Exception {
        int n = -1;
        for (int i = 0; i < 20 && n != expected; i++) {
            Host.settle();
            n = 0;
            for (VideoEntity e : favorites.getValue() == null ? List.<VideoEntity>of() : favorites.getValue()) {
                n += e.getServerId() == 9701 ? 1 : 0;
            }
        }
        assertEquals(expected, n);
    }

    /**
     * Finds the single dialog by its tag and checks its action_type argument. It then removes the
     * dialog at once, so the next button press is seen creating a new one.
     */
    private static void assertDialog(FragmentManager fm, int type) throws Exception {
        Host.settle();
        Fragment dialog = fm.findFragmentByTag(DownloadDialogFragment.TAG);
        assertEquals(type, dialog.getArguments().getInt("action_type"));
        fm.beginTransaction().remove(dialog).commitNow();
    }

    @Test
    public void playsOnlineTogglesBookmarkAndOpensDownloadDialog() throws Exception {
        MediaServer.start();
        String url = System.getProperty("funklips.media.url");
        FavoriteRepository repository = new FavoriteRepository(RuntimeEnvironment.getApplication());
        LiveData<List<VideoEntity>> favorites = repository.getFavorites();
        // The empty observer keeps the LiveData active, since an inactive LiveData may not refresh
        // the value that assertRows reads.
        favorites.observeForever(list -> { });
        // The favourite exists before the activity starts, so the first bookmark click removes it
        // (0 rows) and the second adds it back (1 row).
        repository.insert(new VideoEntity(9701, url + "/cover.png", url + "/video9701.mp4"));
        assertRows(favorites, 1);

        Intent intent = new Intent("play_online").putExtra("video_item",
                new Video(9701, 720, 1280, url + "/cover.png", url + "/video9701.mp4", 5.5));
        Host.reset();
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity activity = controller.get();
        Host.settle();
        // MediaServer records the file names it is asked for, which proves the player fetched this
        // video's URL.
        assertTrue(Host.await(() -> MediaServer.REQUESTS.contains("video9701.mp4")));
        // The video gets past buffering, which kept the screen on.
        assertTrue(Host.await(() -> Host.ready(activity.getWindow().getDecorView(), R.id.player_view)));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Moved on to 1.5 s and back from another app, the video goes on from there.
        ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer().seekTo(1500);
        Host.leaveAndReturn(controller);
        assertTrue(((PlayerView) activity.findViewById(R.id.player_view)).getPlayer().getCurrentPosition() >= 1500);

        activity.findViewById(R.id.btBookmark).performClick();
        assertRows(favorites, 0);
        activity.findViewById(R.id.btBookmark).performClick();
        assertRows(favorites, 1);

        FragmentManager fm = activity.getSupportFragmentManager();
        activity.findViewById(R.id.btDownload).performClick();
        Host.settle();
        // Without the permission no dialog appears; the activity instead asks for
        // WRITE_EXTERNAL_STORAGE.
        assertNull(fm.findFragmentByTag(DownloadDialogFragment.TAG));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.btDownload).performClick();
        // The download button opens the dialog with action type 0 and the share button with action
        // type 1.
        assertDialog(fm, 0);
        activity.findViewById(R.id.btShare).performClick();
        assertDialog(fm, 1);
    }
}
