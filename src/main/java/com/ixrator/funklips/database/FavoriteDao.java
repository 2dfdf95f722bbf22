/*
 * Favorites storage contract: insert one row, observe all rows, delete rows by server id.
 */
package com.ixrator.funklips.database;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface FavoriteDao {

    void insert(VideoEntity video);

    LiveData<List<VideoEntity>> getAll();

    void deleteByServerId(int id);
}
