/*
 * Checks the save and share flows of the download dialog, starting from the first item of the New
 * tab. A save streams the served file into the Funklips folder on external storage and shows
 * progress in bytes. It then broadcasts a media scan for that file and shows a "Video saved"
 * snackbar. A share copies the file into the external cache and opens a chooser carrying a content
 * URI. The second test checks that a missing file, the cancel button, a back press and a removed
 * dialog each leave no saved file, broadcast or snackbar. Both tests call newTabItem first,
 * because it sets the activity field that every later step reads.
 */
package com.ixrator.funklips.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrator.funklips.Host;
import com.ixrator.funklips.MainActivity;
import com.ixrator.funklips.R;
import com.ixrator.funklips.util.SharePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private MainActivity activity;

    /**
     * Starts the host activity and stores it in the activity field, then returns the first row of
     * the New tab's list. Storage permission is granted beforehand because the download button
     * only requests the permission and opens no dialog without it, as PlayerFragmentTest shows.
     */
    private View newTabItem() throws Exception {
        activity = Host.start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SharePrefs.markShared(activity);
        RecyclerView list = Host.selectTab(activity, R.id.navigation_new).getView().findViewById(R.id.rv_videos);
        // The first child is the newest item; LatestTest shows it as id 519, which is why the save
        // test fetches video519.mp4.
        return list.getChildAt(0);
    }

    /**
     * Builds a URL on the media server from the funklips.media.url system property, e.g.
     * media("video1.mp4") gives that base URL followed by "/video1.mp4".
     */
    private static String media(String name) {
        return System.getProperty("funklips.media.url") + "/" + name;
    }

    /**
     * Moves the main looper clock 2 seconds ahead so the dialog's delayed close can run; a close
     * delay longer than that would leave the dialog open.
     */
    private static void passDelayedClose() throws Exception {
        Host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void saveScansAndShareOpensChooser() throws Exception {
        View item = newTabItem();
        byte[] served;
        // The bytes are read straight from the server so they can serve as the expected progress
        // maximum and as the content of both the saved and the shared copy.
        try (InputStream in = new URL(media("video519.mp4")).openStream()) {
            served = in.readAllBytes();
        }
        FragmentManager fm = activity.getSupportFragmentManager();

        item.findViewById(R.id.btDownload).performClick();
        Host.settle();
        ProgressBar bar = fm.findFragmentByTag(DownloadDialogFragment.TAG).getView().findViewById(R.id.downloadProgressBar);
        // The result of the wait is not asserted; the two assertions below fail instead if
        // progress never reaches the byte count.
        Host.await(() -> bar.getProgress() == served.length);
        assertEquals(served.length, bar.getMax());
        assertEquals(served.length, bar.getProgress());
        passDelayedClose();
        assertNull(fm.findFragmentByTag(DownloadDialogFragment.TAG));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Funklips").listFiles();
        // Exactly one file is expected, so the folder must hold nothing but this download.
        assertEquals(1, saved.length);
        assertArrayEquals(served, Files.readAllBytes(saved[0].toPath()));
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The scan request is expected to be the most recent broadcast, so it must be sent after
        // any other broadcast from the save.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + saved[0].getAbsolutePath(), scan.getDataString());
        assertEquals("Video saved", ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());

        // Share reuses the same item; its dialog also closes after a delay, which passDelayedClose
        // covers before the chooser is read.
        item.findViewById(R.id.btShare).performClick();
        passDelayedClose();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is named by the last path segment of the content URI and lives directly
        // in the external cache directory, so that segment maps the URI back to a file for
        // comparison.
        assertTrue(stream.toString(), stream.toString().startsWith("content://com.ixrator.funklips/cache/FUNKLIPS_"));
        File shared = new File(activity.getExternalCacheDir(), stream.getLastPathSegment());
        assertArrayEquals(served, Files.readAllBytes(shared.toPath()));
    }

    @Test
    public void failedOrCancelledDownloadLeavesNoFileAndNoEvent() throws Exception {
        newTabItem();
        FragmentManager fm = activity.getSupportFragmentManager();
        // Counts the broadcasts already sent so the end of the test can show that none were added.
        int broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents().size();

        // Action type 0 is the save action, the one PlayerFragmentTest sees from the download
        // button; a URL the server cannot serve should end with no file.
        DownloadDialogFragment.newInstance(media("missing.mp4"), 0).show(fm, "missing");
        passDelayedClose();

        DownloadDialogFragment running = DownloadDialogFragment.newInstance(media("video1.mp4"), 0);
        running.show(fm, "running");
        // Pending transactions are run so the dialog's view exists before its cancel button is
        // clicked.
        fm.executePendingTransactions();
        running.getView().findViewById(R.id.btCancelDownload).performClick();
        passDelayedClose();
        assertNull(fm.findFragmentByTag("running"));

        // Closing the dialog with back cancels its download too (held until then, so it cannot finish first).
        List<Runnable> held = new ArrayList<>();
        // Each AsyncTask runnable is collected in held instead of being run, so nothing can start
        // before the dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        DownloadDialogFragment closed = DownloadDialogFragment.newInstance(media("video2.mp4"), 0);
        closed.show(fm, "closed");
        fm.executePendingTransactions();
        closed.getDialog().cancel();
        Host.settle();
        // The default executor is restored first, then the held work runs only after the cancel
        // has settled.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        passDelayedClose();
        assertNull(fm.findFragmentByTag("closed"));

        File dir = new File(Environment.getExternalStorageDirectory(), "Funklips");
        // All three cancelled or failed downloads leave the folder empty, add no broadcast and
        // show no snackbar.
        assertEquals(0, dir.list().length);
        assertEquals(broadcasts, shadowOf(activity.getApplication()).getBroadcastIntents().size());
        assertNull(activity.findViewById(R.id.snackbar_text));

        // A dialog taken away between its finished download and its delayed close neither closes nor reports.
        DownloadDialogFragment gone = DownloadDialogFragment.newInstance(media("video3.mp4"), 0);
        gone.show(fm, "gone");
        fm.executePendingTransactions();
        ProgressBar bar = gone.getView().findViewById(R.id.downloadProgressBar);
        // Requiring a maximum above zero stops 0 == 0 from passing before the download has begun.
        assertTrue(Host.await(() -> bar.getMax() > 0 && bar.getProgress() == bar.getMax()));
        Host.settle();
        // The removal is committed at once, so the dialog is gone before the clock passes its
        // delayed close.
        fm.beginTransaction().remove(gone).commitNow();
        passDelayedClose();
        // The finished download still leaves its file; only the scan broadcast and the snackbar
        // are withheld.
        assertEquals(1, dir.list().length);
        assertEquals(broadcasts, shadowOf(activity.getApplication()).getBroadcastIntents().size());
        assertNull(activity.findViewById(R.id.snackbar_text));
    }
}
