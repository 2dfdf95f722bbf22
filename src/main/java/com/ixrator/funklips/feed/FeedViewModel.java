/*
 * Builds the video feed by running one Firestore query per id from RecentIdGenerator against the
 * "posts" collection and keeping the first match of each. The results go out through a LiveData
 * and an EventBus DataLoadedEvent. getVideos stores the context and the Firestore instance that
 * fetchVideos and buildPostQueries read, so it must run before refresh. A batch is published only
 * when it yields more than five videos; otherwise a new batch is scheduled. getSavedVideos
 * separately exposes the favorites held by FavoriteRepository.
 */
package com.ixrator.funklips.feed;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.ixrator.funklips.database.FavoriteRepository;
import com.ixrator.funklips.database.FirestoreHolder;
import com.ixrator.funklips.database.VideoEntity;
import com.ixrator.funklips.event.DataLoadedEvent;
import com.ixrator.funklips.util.RecentIdGenerator;
import com.ixrator.funklips.model.Video;

import java.util.ArrayList;
import java.util.List;

public class FeedViewModel extends ViewModel {

    private MutableLiveData<List<Video>> videos;
    private LiveData<List<VideoEntity>> dbVideos;
    private Context context;
    private static final String TAG = "c";

    private FirebaseFirestore db;

    /**
     * Each query matches posts whose "id" field equals one id, and it starts running as soon as
     * get() is called; an empty id list gives an empty task list, and db must already be set.
     */
    private List<Task<QuerySnapshot>> buildPostQueries(List<Integer> ids){
        List<Task<QuerySnapshot>> tasks = new ArrayList<>();
        for (int i : ids){
            tasks.add(
                    db.collection("posts")
                            .whereEqualTo("id", i)
                            .get()
            );
        }
        return tasks;
    }

    private void fetchVideos(){
        List<Integer> ids = RecentIdGenerator.generateUniqueIds(context);
        Log.d(TAG, "IDs -> " + ids.toString());
        final List<Task<QuerySnapshot>> queries = buildPostQueries(ids);
        // whenAllSuccess fails if any single query fails, but onComplete runs either way, so the
        // loop below reads each query on its own instead of using the combined result.
        com.google.android.gms.tasks.Tasks
                .whenAllSuccess(queries)
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<List<Object>>(){

                    @Override
                    public void onComplete(Task<List<Object>> task) {
                        List<Video> videos = new ArrayList<>();
                        try {
                            for (Task<QuerySnapshot> query: queries) {
                                // Stays null when getResult throws for a failed query or toObjects
                                // throws, and the check below treats that the same as no match.
                                List<Video> video_list = null;
                                try {
                                    QuerySnapshot document = query.getResult();
                                    video_list = document.toObjects(Video.class);
                                }catch (Exception e){
                                    Log.e(TAG, "Error Serializing: "+e.toString());
                                }

                                if (video_list == null || video_list.size() == 0) {
                                    Log.d(TAG, "EMPTY PIC LIST");
                                }
                                else{
                                    Log.d(TAG, "URL IS:" + video_list.get(0).getCoverUrl());
                                    // Only the first document per id is kept; for example, 8 ids
                                    // where 2 match nothing give 6 videos, which is enough to
                                    // publish.
                                    videos.add(video_list.get(0));
                                }
                            }
                        }catch (Exception e){
                            Log.e(TAG, "DAMN ERROR >>" + e);
                        }
                        // retry a second later until more than five videos were loaded
                        if(videos.size() > 5) {
                            org.greenrobot.eventbus.EventBus.getDefault().post(new DataLoadedEvent(videos));
                            // setValue must run on the main thread, which is where a listener
                            // added without an executor is called.
                            FeedViewModel.this.videos.setValue(videos);
                        }else{
                            // Handler() binds to the looper of the current thread, here the
                            // listener's main thread. Each retry generates a fresh set of ids.
                            new Handler().postDelayed(() -> fetchVideos(), 1000);
                        }
                    }
                });

    }

    public LiveData<List<Video>> getVideos(Context context) {
        this.context = context;
        db = FirestoreHolder.getInstance().getFirestore();

        // The LiveData is created and filled only on the first call, so later calls return the
        // same instance without querying again; refresh is the way to re-fetch.
        if(videos == null){
            videos = new MutableLiveData<>();
            fetchVideos();
        }
        return videos;
    }

    /**
     * Every call builds a new repository and replaces dbVideos with its favorites LiveData.
     */
    public LiveData<List<VideoEntity>> getSavedVideos(Context context) {
        this.context = context;
        FavoriteRepository repository = new FavoriteRepository(context);
        dbVideos = repository.getFavorites();
        return dbVideos;
    }

    public void refresh(){
        fetchVideos();
    }
}
