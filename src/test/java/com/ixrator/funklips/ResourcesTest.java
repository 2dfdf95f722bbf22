/*
 * Inflates the main layout outside any activity to check that the resources build and hold the
 * container and a five-item bottom bar. The inflater is given the app theme, because Material
 * views read theme attributes while they inflate.
 */
package com.ixrator.funklips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void inflatesTheMainLayoutWithItsBottomBar() {
        View root = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
                .inflate(R.layout.activity_immersive, null);

        assertNotNull(root.findViewById(R.id.containerMain));
        BottomNavigationView bottomNav = root.findViewById(R.id.bottom_nav);
        // Five items, matching the five tabs that AppStart visits.
        assertEquals(5, bottomNav.getMenu().size());
    }
}
