/*
 * Gives callers favorites without touching the DAO directly: the constructor opens the shared
 * database and starts one LiveData of all favorites, returned by every getFavorites call, while
 * insert and delete each run their DAO call on a new AsyncTask so the calling thread does not wait
 * on disk. Deletes go by the entity's server id, not its row id.
 */
package com.ixrator.funklips.database;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import java.util.List;

public class FavoriteRepository {

    private LiveData<List<VideoEntity>> favorites;
    private FavoriteDao favoriteDao;
    private Context context;

    public FavoriteRepository(Context context) {
        this.context = context;
        AppDatabase db = AppDatabase.getInstance(context);
        favoriteDao = db.favoriteDao();
        favorites = favoriteDao.getAll();
    }

    public LiveData<List<VideoEntity>> getFavorites() {
        return favorites;
    }

    public void insert(VideoEntity favorite) {
        // A new task is made each time because an AsyncTask instance can be executed only once.
        new InsertFavoriteTask(favoriteDao).execute(favorite);
    }

    public void delete(VideoEntity favorite) {
        new DeleteFavoriteTask(favoriteDao).execute(favorite);
    }

    private static class DeleteFavoriteTask extends AsyncTask<VideoEntity, Void, Void> {

        private FavoriteDao favoriteDao;

        DeleteFavoriteTask(FavoriteDao favoriteDao) {
            this.favoriteDao = favoriteDao;
        }

        @Override
        protected Void doInBackground(VideoEntity... videos) {
            // Only the first argument is read, so further entities passed to execute are ignored;
            // every stored row with this server id is removed.
            int serverId = videos[0].getServerId();
            favoriteDao.deleteByServerId(serverId);
            return null;
        }
    }

    private static class InsertFavoriteTask extends AsyncTask<VideoEntity, Void, Void> {

        private FavoriteDao favoriteDao;

        InsertFavoriteTask(FavoriteDao favoriteDao) {
            this.favoriteDao = favoriteDao;
        }

        @Override
        protected Void doInBackground(VideoEntity... videos) {
            // Only the first entity is inserted; see the insert query for how an id of 0 is
            // handled.
            favoriteDao.insert(videos[0]);
            return null;
        }

    }

}
