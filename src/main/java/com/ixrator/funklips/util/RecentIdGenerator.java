package com.ixrator.funklips.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Picks ten random video ids that were not handed out recently, and keeps the history under
 * "recentIds".
 */
public class RecentIdGenerator {

    private static final String logTag = "e";

    private static long totalVideosCount;


    /**
     * total_videos_count defaults to 2000 until VideosCounter saves one. Ids fall in 0 to count
     * minus 2, e.g. 0 to 1998. The count must be at least 2, and at least ten such ids must be
     * missing from the history, or the loop never ends. Once the history holds 500 ids, its older
     * half is dropped first.
     */
    public static List<Integer> generateUniqueIds(Context context) {

        // Define random variable
        Random rand = new Random();

        // Get default shared preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Assign total videos count
        totalVideosCount = sharedPref.getLong("total_videos_count", 2000);

        // Create uniqueIds list
        List<Integer> uniqueList = new ArrayList<>();

        // load recentIds from shared preferences
        // create array list to store loaded list
        List<Integer> recentList = loadRecentIds(sharedPref);


        // Create sublist of recentIds
        // if length is 500 or more, keep the second half of recentList
        if (recentList.size() >= 500)
            recentList = recentList.subList(recentList.size()/2, recentList.size());

        // Generate random unique ids
        // Loop until generated unique ids equals desired count
        while (uniqueList.size() < 10) {

            // Generate a random int value
            int num = rand.nextInt((int) totalVideosCount - 1);

            // Check whether uniqueList doesn't has the num and the recentList doesn't has num as well
            if (!uniqueList.contains(num) && !recentList.contains(num))
                uniqueList.add(num);
        }

        Log.d(logTag, "GENERATED IDS ARE: " + uniqueList.toString());

        // Add new ids to recentList
        recentList.addAll(uniqueList);

        // Save recentList
        saveRecentIds(sharedPref, recentList);

        return uniqueList;
    }

    /**
     * "none" marks a history that was never saved, and the list then starts empty.
     */
    private static List<Integer> loadRecentIds(SharedPreferences sharedPref) {

        // Initialize list of type Integer to store recently generated ids
        List<Integer> recentList = new ArrayList<>();

        // load list from shared preferences
        String recentIds = sharedPref.getString("recentIds", "none");

        // Check whether recentIds have been saved before
        if (!recentIds.equals("none")) {
            // convert recentIds into list form
            recentList = new Gson().fromJson(recentIds, new TypeToken<List<Integer>>(){}.getType());

            Log.d(logTag, "ids are: " + recentList.toString());
        }

        Log.d(logTag, "NO RECENT ID AVAILABLE: " + recentList.toString());

        return recentList;
    }

    private static void saveRecentIds(SharedPreferences sharedPref, List<Integer> recentList) {

        // Save recentList into shared preferences
        SharedPreferences.Editor editor = sharedPref.edit();

        Gson gson = new Gson();
        String json = gson.toJson(recentList);

        editor.putString("recentIds", json);

        editor.apply();

        Log.d(logTag, "Recent IDs Successfully saved:");
    }
}
