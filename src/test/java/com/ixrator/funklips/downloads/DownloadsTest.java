/*
 * Tests the downloads tab against files written to the external `Funklips` folder. Only non-empty
 * mp4 files are listed, and tapping one opens PlayerActivity offline with the file's absolute
 * path. Without the storage permission, the tab requests it and answers the result with a
 * snackbar. The grid order is compared with `VideoFileUtils.listVideoFiles()` rather than fixed,
 * and the names are compared as a set.
 */
package com.ixrator.funklips.downloads;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrator.funklips.Host;
import com.ixrator.funklips.MainActivity;
import com.ixrator.funklips.PlayerActivity;
import com.ixrator.funklips.R;
import com.ixrator.funklips.util.VideoFileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    @Test
    public void gridListsNonEmptyMp4FilesAndTapOpensOfflinePlayer() throws Exception {
        // Granted before launch so that the downloads tab lists files instead of asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        MainActivity activity = Host.start();
        File dir = new File(Environment.getExternalStorageDirectory(), "Funklips");
        dir.mkdirs();
        // Four files: two two-byte mp4s, an empty mp4 and a text file. Only a.mp4 and b.mp4 should
        // be listed.
        for (String name : new String[] {"a.mp4", "b.mp4", "empty.mp4", "note.txt"}) {
            Files.write(new File(dir, name).toPath(), name.startsWith("empty") ? new byte[0] : new byte[] {1, 2});
        }
        Host.selectTab(activity, R.id.navigation_downloads);

        RecyclerView grid = activity.findViewById(R.id.rv_downloads);
        assertEquals(2, grid.getAdapter().getItemCount());
        List<String> opened = new ArrayList<>();
        for (int position = 0; position < 2; position++) {
            // Each tap must start exactly one activity, read here in tap order.
            grid.findViewHolderForAdapterPosition(position).itemView.performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("play_offline", intent.getAction());
            opened.add(intent.getStringExtra("video_item"));
        }
        List<String> listed = new ArrayList<>();
        for (File file : VideoFileUtils.listVideoFiles()) listed.add(file.getAbsolutePath());
        // The grid order follows the utility's listing order, whatever that order is.
        assertEquals(listed, opened);
        assertEquals(new HashSet<>(Arrays.asList(new File(dir, "a.mp4").getAbsolutePath(),
                new File(dir, "b.mp4").getAbsolutePath())), new HashSet<>(opened));
    }

    @Test
    public void withoutPermissionAsksAndAnswersWithSnackbar() throws Exception {
        // The two arrays run in parallel: launch 0 is denied and launch 1 is granted, each with
        // its expected snackbar text.
        String[] answers = {"Storage permission denied", "Storage permission granted"};
        int[] results = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        File dir = new File(Environment.getExternalStorageDirectory(), "Funklips");
        dir.mkdirs();
        Files.write(new File(dir, "a.mp4").toPath(), new byte[] {1, 2});
        for (int i = 0; i < 2; i++) {
            // A fresh launch each round; `Host.start` resets the bus and other singletons left
            // over from the previous round.
            MainActivity activity = Host.start();
            Host.selectTab(activity, R.id.navigation_downloads);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
            // The permission is granted in the shadow before the result is delivered, so the app's
            // own permission check agrees with the result it receives.
            if (i == 1) shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
            // The result is delivered by a direct call, since no system dialog exists under
            // Robolectric.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {results[i]});
            Host.settle();
            TextView text = activity.getWindow().getDecorView()
                    .findViewById(com.google.android.material.R.id.snackbar_text);
            assertEquals(answers[i], text.getText().toString());
            // Once granted, the grid lists the file at once.
            RecyclerView grid = activity.findViewById(R.id.rv_downloads);
            // The grid may have no adapter after a denial; a denial shows 0 items and a grant
            // shows the one file written above, so i is exactly the expected count.
            assertEquals(i, grid.getAdapter() == null ? 0 : grid.getAdapter().getItemCount());
        }
    }
}
