/*
 * Fetches the total video count from the count field of the counter document in the counter
 * Firestore collection and caches it in the default shared preferences under total_videos_count.
 * The fetch is asynchronous: fetchTotalVideosCount returns at once and the value is saved later,
 * and only if the read succeeds. RecentIdGenerator reads this key and uses 2000 until a count has
 * been saved.
 */
package com.ixrator.funklips.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.ixrator.funklips.database.FirestoreHolder;

public class VideosCounter {

    /**
     * Kept so the completion callback can reach shared preferences after the fetch finishes.
     */
    private Context context;

    public VideosCounter(Context context) {
        this.context = context;
    }

    private void saveTotalVideosCount(long totalVideosCount) {
        // Get SharedPreferences instance
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Save total videos count
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("total_videos_count", totalVideosCount);
        editor.apply();
    }

    public void fetchTotalVideosCount() {
        // Initialize firestore
        CollectionReference colRef = FirestoreHolder.getInstance().getFirestore().collection("counter");

        // Fetch videos count from Firestore
        colRef.document("counter").get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        // A failed read is dropped without logging and leaves any previously saved
                        // count unchanged.
                        if (task.isSuccessful()) {
                            // Get total videos count from returned task
                            long totalVideosCount = (Long) task.getResult().get("count");

                            // Save total videos count into Shared Preferences
                            saveTotalVideosCount(totalVideosCount);
                        }
                    }
                });
    }
}
