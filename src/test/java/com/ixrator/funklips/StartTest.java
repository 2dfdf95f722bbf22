/*
 * Launch-time behaviour of MainActivity: the default tab and the notification channel, the saved
 * counts and subscription state, cleanup of empty downloaded files, the rate prompt after enough
 * days, and a push that opens the new-videos tab. Billing state is fed through the client's test
 * hooks and reset after each test, so purchases never leak between tests.
 */
package com.ixrator.funklips;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.ixrator.funklips.feed.FeedFragment;
import com.ixrator.funklips.latest.LatestFragment;
import com.ixrator.funklips.start.MediaServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        // Clears purchases added with `addPurchaseForTest`, which would otherwise reach the next
        // test in the same JVM.
        BillingClient.resetForTest();
    }

    /**
     * The app-wide default preferences, where the app keeps its counts and subscription flag.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startOpensFeedAndRecordsState() throws Exception {
        // Files are placed before launch because the start-up cleanup runs once: the zero-length
        // file must be gone afterwards and the three-byte one kept.
        File dir = new File(Environment.getExternalStorageDirectory(), "Funklips");
        dir.mkdirs();
        File empty = new File(dir, "empty.mp4");
        File full = new File(dir, "full.mp4");
        empty.createNewFile();
        Files.write(full.toPath(), new byte[]{1, 2, 3});

        MainActivity activity = Host.start();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.containerMain) instanceof FeedFragment);
        BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);
        assertTrue(nav.isShown());
        assertEquals(R.id.navigation_feed, nav.getSelectedItemId());
        // The channel exists only if start-up created it on this API level.
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("new_channel"));
        // The 520 total comes from the sample data loaded at start.
        assertEquals(520L, prefs().getLong("total_videos_count", 0));
        // The default of true would expose a missing write, so false means the app stored it.
        assertFalse(prefs().getBoolean("subscription_state", true));
        assertFalse(empty.exists());
        assertTrue(full.exists());
        // Launch counted, but the app is not yet three days old: no rate prompt.
        assertEquals(1, activity.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void oldInstallPromptsRatingAndPurchaseIsRecorded() throws Exception {
        // An install date four days back, 4 × 24 × 3600 × 1000 = 345,600,000 ms, past the
        // three-day limit the first test relies on; it is committed synchronously before launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        // A purchase of the monthly product makes start-up record the subscription as true.
        BillingClient.addPurchaseForTest(new Purchase("{\"productId\":\"gold_monthly\"}", "sig"));

        MainActivity activity = Host.start();

        assertTrue(prefs().getBoolean("subscription_state", false));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Rate this app", shadowOf(dialog).getTitle().toString());
        // The positive button sends the user to the store's web page, because no market handler is
        // registered in this test.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.ixrator.funklips", store.getDataString());
    }

    @Test
    public void pushIsTakenAndCloudNewOpensLatestTab() throws Exception {
        // The data bundle mimics a message on the new-topic feed.
        Bundle data = new Bundle();
        data.putString("from", "/topics/new");
        data.putString("title", "New clips");
        // The service is created through Robolectric and handed the message directly, with no real
        // messaging transport.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));

        // This test builds the activity itself in order to pass an extra, so it starts the media
        // server by hand and skips `Host.reset`.
        MediaServer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("cloud_new", true);
        // The `cloud_new` extra is what selects the new-videos tab in place of the feed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Host.settle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.containerMain) instanceof LatestFragment);
        assertEquals(R.id.navigation_new, ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).getSelectedItemId());
    }
}
