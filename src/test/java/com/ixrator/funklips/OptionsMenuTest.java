/*
 * Drives the toolbar menu of a started MainActivity: share, rate with and without a store handler,
 * the about and privacy dialogs, and the home arrow. Fake handler activities are registered with
 * the shadow package manager, so implicit VIEW intents resolve only for the schemes the test
 * chooses. Started intents are read back from `ShadowActivity` one at a time, in order.
 */
package com.ixrator.funklips;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

    /**
     * The assert fails if no handler took the item; settling lets any dialog or activity start
     * complete.
     */
    private static void tap(Menu menu, int id) throws Exception {
        assertTrue(menu.performIdentifierAction(id, 0));
        Host.settle();
    }

    /**
     * Registers a dummy activity whose filter accepts VIEW with the default category for one URI
     * scheme. The component name is derived from `name`, so each call needs a distinct name.
     */
    private static void handles(String scheme, String name) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(name, name + ".View");
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void menuSharesRatesAndShowsOneDialogEach() throws Exception {
        MainActivity activity = Host.start();
        ShadowActivity shadow = shadowOf(activity);
        Menu menu = ((Toolbar) activity.findViewById(R.id.feed_toolbar)).getMenu();

        tap(menu, R.id.share_app);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must hold the app's store link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=com.ixrator.funklips"));

        // No store app: rate us falls back to the web page; with one, it opens the store.
        Application app = RuntimeEnvironment.getApplication();
        // From here on, starting an activity that nothing resolves throws instead of being
        // recorded, which is what makes the app's fallback path observable.
        shadowOf(app).checkActivities(true);
        handles("http", "web");
        handles("https", "webs");
        // With only http and https handled, the store scheme cannot resolve, so the tap must end
        // on the web link; either http or https is accepted.
        tap(menu, R.id.rate_us);
        assertTrue(shadow.getNextStartedActivity().getDataString().matches("https?://play\\.google\\.com/store/apps/details\\?id=com\\.ixrator\\.funklips"));
        // The failed store attempt is not recorded, so exactly one intent was started.
        assertNull(shadow.getNextStartedActivity());
        handles("market", "store");
        tap(menu, R.id.rate_us);
        // Once the market scheme resolves, the same tap opens it directly.
        assertEquals("market://details?id=com.ixrator.funklips", shadow.getNextStartedActivity().getDataString());

        // About and privacy policy, on another tab: a second tap replaces the dialog.
        Fragment tab = Host.selectTab(activity, R.id.navigation_favorite);
        menu = ((Toolbar) tab.getView().findViewById(R.id.toolbar)).getMenu();
        FragmentManager fm = activity.getSupportFragmentManager();
        // Each menu item is tapped twice; the dialog it shows is looked up by tag.
        for (String tag : new String[]{"about", "privacy_policy"}) {
            int id = tag.equals("about") ? R.id.about : R.id.privacy_policy;
            tap(menu, id);
            tap(menu, id);
            DialogFragment shown = (DialogFragment) fm.findFragmentByTag(tag);
            assertTrue(shown.getDialog().isShowing());
            // Two taps still leave exactly one fragment with the tag, so the second tap replaced
            // the first dialog rather than stacking another.
            assertEquals(1, fm.getFragments().stream().filter(f -> tag.equals(f.getTag())).count());
        }
        // One showing dialog for about and one for privacy; any replaced dialog is no longer
        // showing.
        assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());

        // The tab's home arrow goes back as the back key does: no back stack, so the activity finishes.
        assertTrue(shadow.clickMenuItem(android.R.id.home));
        Host.settle();
        assertTrue(activity.isFinishing());
    }
}
