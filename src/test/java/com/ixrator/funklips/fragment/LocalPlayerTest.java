/*
 * Plays a clip that was copied into the Funklips folder by starting PlayerActivity with the
 * "play_offline" action and the clip's absolute path as the "video_item" extra. It checks that the
 * player loads that path and keeps the screen on. It also checks that playback resumes near 1.5 s
 * after the app is left and reopened. The share button opens a chooser with a content URI, and the
 * delete button asks for confirmation first. Permissions and the file are set up before the
 * activity is built, because the activity reads both as soon as it starts.
 */
package com.ixrator.funklips.fragment;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.ixrator.funklips.Host;
import com.ixrator.funklips.PlayerActivity;
import com.ixrator.funklips.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class LocalPlayerTest {

    @Test
    public void playsFileSharesItAndDeletesAfterConfirmation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        File file = new File(Environment.getExternalStorageDirectory(), "Funklips/clip.mp4");
        file.getParentFile().mkdirs();
        // Files.copy throws if clip.mp4 already exists, so the folder has to start without it.
        Files.copy(Paths.get("stubs/media/video.mp4"), file.toPath());
        Intent start = new Intent("play_offline").putExtra("video_item", file.getAbsolutePath());
        Host.reset();
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, start).setup();
        PlayerActivity activity = controller.get();
        Host.settle();

        // The player got the file and is past buffering, which kept the screen on.
        Player player = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        assertEquals(Uri.parse(file.getAbsolutePath()), player.getCurrentMediaItem().playbackProperties.uri);
        assertTrue(Host.await(() -> Host.ready(activity.getWindow().getDecorView(), R.id.player_view)));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Moved on to 1.5 s and back from another app, the video goes on from there.
        player.seekTo(1500);
        Host.leaveAndReturn(controller);
        // At least 1500 ms is checked rather than an exact value, since playback may have moved on
        // after the return.
        assertTrue(((PlayerView) activity.findViewById(R.id.player_view)).getPlayer().getCurrentPosition() >= 1500);

        activity.findViewById(R.id.btShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share URI maps the file at Funklips/clip.mp4 on external storage to the path
        // funklips/clip.mp4 under the app's authority.
        assertEquals(Uri.parse("content://com.ixrator.funklips/funklips/clip.mp4"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The order matters: cancelling first keeps the file, so the second round still has
        // something to delete, and confirming last finishes the activity.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            activity.findViewById(R.id.btDelete).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Delete this video?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(button).performClick();
            Host.settle();
            // After cancel the file exists and the activity keeps running; after confirm the file
            // is gone and the activity is finishing.
            assertEquals(button == DialogInterface.BUTTON_NEGATIVE, file.exists());
            assertEquals(button == DialogInterface.BUTTON_POSITIVE, activity.isFinishing());
        }
    }
}
