/*
 * Drives RecentIdGenerator.generateUniqueIds under Robolectric: each test seeds the default
 * SharedPreferences with a JSON id list under recentIds, and once with a long under
 * total_videos_count. It then calls the generator and decodes recentIds with Gson to check both
 * the returned ids and the saved history.
 */
package com.ixrator.funklips.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecentIdGeneratorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * A missing key decodes as an empty list.
     */
    private List<Integer> history() {
        return new Gson().fromJson(prefs.getString("recentIds", "[]"), new TypeToken<List<Integer>>(){}.getType());
    }

    @Test
    public void givesTenDistinctIdsOutsideTheHistoryAndSavesThem() {
        List<Integer> recent = new ArrayList<>();
        for (int i = 0; i < 15; i++) {
            recent.add(i);
        }
        // commit writes synchronously, so the generator sees these values when it runs.
        prefs.edit().putLong("total_videos_count", 27).putString("recentIds", new Gson().toJson(recent)).commit();

        List<Integer> ids = RecentIdGenerator.generateUniqueIds(context);

        // With ids 0 to 14 taken and a count of 27, ten distinct ids are expected, each new and
        // within 15 to 25.
        assertEquals(10, new HashSet<>(ids).size());
        for (int id : ids) {
            assertFalse(recent.contains(id));
            assertEquals(true, id >= 15 && id <= 25);
        }
        // The saved history must be the old list with the new ids appended in returned order.
        recent.addAll(ids);
        assertEquals(recent, history());
    }

    @Test
    public void historyOfFiveHundredKeepsItsNewerHalf() {
        List<Integer> recent = new ArrayList<>();
        for (int i = 0; i < 500; i++) {
            recent.add(i);
        }
        prefs.edit().putString("recentIds", new Gson().toJson(recent)).commit();

        List<Integer> ids = RecentIdGenerator.generateUniqueIds(context);

        // Only entries 250 to 499 of the old history are expected to survive, with the new ids
        // appended after them.
        List<Integer> expected = new ArrayList<>(recent.subList(250, 500));
        for (int id : ids) {
            assertFalse(expected.contains(id));
        }
        expected.addAll(ids);
        assertEquals(expected, history());
    }
}
