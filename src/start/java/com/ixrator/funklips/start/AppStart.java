/*
 * Launches the real MainActivity under Robolectric with native graphics, then visits the five
 * bottom tabs in a fixed order, screenshots each and prints one summary line per tab. The media
 * server must be started first, since it publishes the port that the sample data's media links
 * use. The `settle()` helper lets background work post back to the main looper between steps. At
 * the end it prints every media path the app asked for. The only check is the printed "tab
 * selected" flag; nothing is asserted.
 */
package com.ixrator.funklips.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixrator.funklips.MainActivity;
import com.ixrator.funklips.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Robolectric, as Android would, launches MainActivity on the sample data of stubs/ with its media
 * served on this machine, then selects each bottom tab, writes a PNG of each screen to target/ and prints what
 * the screen holds. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Must run before the activity is built, because `start()` is what sets
        // `funklips.media.url`; a second call in the same JVM returns at once and keeps the first
        // port.
        MediaServer.start();
        // Granted up front so that screens touching external storage show their content rather
        // than asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // `setup()` drives the activity through create, start, resume and visible, so its views
        // have been laid out and measured.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        BottomNavigationView bottomNav = activity.findViewById(R.id.bottom_nav);
        // The two arrays run in parallel: `names[i]` labels the output and the PNG file for
        // `tabs[i]`, so both must keep the same length and order.
        String[] names = {"feed", "new", "favourites", "downloads", "tv"};
        int[] tabs = {R.id.navigation_feed, R.id.navigation_new, R.id.navigation_favorite, R.id.navigation_downloads,
                R.id.navigation_tv};
        for (int i = 0; i < tabs.length; i++) {
            bottomNav.setSelectedItemId(tabs[i]);
            settle();
            // Whatever fragment the tab put into `containerMain`; an NPE follows here if the tab
            // left the container empty.
            Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.containerMain);
            // Null when the screen holds no RecyclerView, and then the item count is simply left
            // out of the printed line.
            RecyclerView list = findList(screen.getView());
            System.out.println("screen " + names[i] + ": " + screen.getClass().getSimpleName()
                    + ", tab selected " + (bottomNav.getSelectedItemId() == tabs[i])
                    + (list == null ? "" : ", items " + list.getAdapter().getItemCount()));
            View root = activity.getWindow().getDecorView();
            // The bitmap is sized to the whole window, so the bottom bar is in the picture too; a
            // decor view with zero width or height would make `createBitmap` throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory and `target/` must already exist,
            // otherwise `FileOutputStream` throws.
            try (FileOutputStream out = new FileOutputStream("target/screen-" + names[i] + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        System.out.println("media requested: " + MediaServer.REQUESTS);
    }

    /**
     * Depth-first search in child order that returns the first RecyclerView found, which may be
     * the view itself.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * 40 rounds of draining the main looper and then sleeping 25 ms, about one second of wall
     * time, so that threads which post late still get their callbacks run. The Robolectric clock
     * is never advanced here, so delayed posts stay pending.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
