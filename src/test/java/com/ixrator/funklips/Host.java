/*
 * Shared harness for the app tests: `start()` clears JVM-wide singletons, subscribes the test's
 * listeners and launches MainActivity. `selectTab`, `leaveAndReturn` and `await` then drive it.
 * Every step ends in `settle()`, which pumps the main looper while real background threads post
 * back to it. `await` also advances Robolectric's clock, because the player's scheduled work needs
 * it. `controller` always points at the activity launched last.
 */
package com.ixrator.funklips;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixrator.funklips.start.MediaServer;

import hotchemi.android.rate.AppRate;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The host's part for the tests, as in AppStart: start MainActivity on the sample data, pick tabs, let work settle. */
public final class Host {

    /** The controller of the MainActivity that start launched last. */
    public static ActivityController<MainActivity> controller;

    /** Starts MainActivity with the given objects subscribed to the event bus from the first event on. */
    public static MainActivity start(Object... subscribers) throws Exception {
        // Started before the activity exists so that the sample data resolves media against this
        // server.
        MediaServer.start();
        // Reset comes before registering, so the subscribers land on the fresh default bus that
        // `getDefault()` builds after the field is nulled.
        reset();
        for (Object subscriber : subscribers) EventBus.getDefault().register(subscriber);
        // `setup()` takes the activity through create, start, resume and visible, so its first
        // events already reach the subscribers registered above.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    /** The user leaves the activity for another app and comes back to it. */
    public static void leaveAndReturn(ActivityController<?> activity) throws InterruptedException {
        // Pause then stop, and later start then resume, mirror the lifecycle order of a real app
        // switch; settling in between lets work triggered by stopping finish before the return.
        activity.pause().stop();
        settle();
        activity.start().resume();
        settle();
    }

    /**
     * Static state outlives a test in this JVM: activities of earlier tests are never destroyed and stay
     * subscribed to the default bus, FileProvider keeps the storage roots of the first test, and AppRate
     * its first application.
     */
    public static void reset() throws Exception {
        // The private field names are looked up by reflection; if a library renames one,
        // `getDeclaredField` throws `NoSuchFieldException` and every test that calls `start`
        // fails.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Field rate = AppRate.class.getDeclaredField("singleton");
        rate.setAccessible(true);
        rate.set(null, null);
    }

    /**
     * Returns the fragment shown after the switch, which is null if the container is empty.
     */
    public static Fragment selectTab(MainActivity activity, int tab) throws Exception {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(tab);
        settle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.containerMain);
    }

    /** Whether a player is past buffering as the app's own listener shows it: loader hidden, cover gone, player shown. */
    public static boolean ready(View screen, int player) {
        // All three must hold together; a screen missing any of these ids throws an NPE here
        // rather than reporting false.
        return screen.findViewById(R.id.loadingBuffering).getVisibility() == View.INVISIBLE
                && screen.findViewById(R.id.video_cover).getVisibility() == View.INVISIBLE
                && screen.findViewById(player).getVisibility() == View.VISIBLE;
    }

    /**
     * Settles until the condition holds, for half a minute at most, letting the clock move on 10 ms a round
     * (the player's work waits on it); gives the condition.
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // At most 20 rounds. Each advances the clock 10 ms and then settles for about 1.5 s of
        // wall time, so the clock moves at most 200 ms and the real wait is about 30 s.
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            settle();
        }
        // Checked once more after the loop so that the effect of the last round still counts.
        return condition.getAsBoolean();
    }

    /** Runs the main looper while background threads (tasks, player, downloads) post back to it. */
    public static void settle() throws InterruptedException {
        // 60 rounds × 25 ms is about 1.5 s of wall time; `idle()` runs only what is due now and
        // never moves the clock.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
