/*
 * Implements FavoriteDao with prepared Room statements: insert binds a VideoEntity through an
 * insertion adapter inside a transaction, deleteByServerId reuses one shared delete statement, and
 * getAll wraps a query in LiveData from the invalidation tracker. Writes made by insert and
 * deleteByServerId are seen by that tracker, so any active getAll LiveData runs its query again
 * and emits fresh lists. The constructor builds all statement holders once, tied to the database
 * it is given.
 */
package com.ixrator.funklips.database;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class FavoriteDaoImpl implements FavoriteDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<VideoEntity> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<VideoEntity> deletionAdapter;

  private final SharedSQLiteStatement deleteByServerIdStatement;

  public FavoriteDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<VideoEntity>(database) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the next key; a new entity
        // with id 0 gets a fresh id, while a nonzero id is stored as given and OR ABORT makes the
        // insert throw if that id already exists.
        return "INSERT OR ABORT INTO `favorites`(`id`,`coverUrl`,`videoUrl`,`serverId`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoEntity value) {
        // Binding indices 1 to 4 follow the column order in the query above; null URLs are bound
        // as NULL because those columns allow it.
        stmt.bindLong(1, value.getId());
        if (value.getCoverUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCoverUrl());
        }
        if (value.getVideoUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getVideoUrl());
        }
        stmt.bindLong(4, value.getServerId());
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<VideoEntity>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `favorites` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.deleteByServerIdStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Matches every row with that serverId, so if the same video was saved twice, both rows
        // are removed.
        final String query = "DELETE FROM favorites WHERE serverId = ?";
        return query;
      }
    };
  }

  @Override
  public void insert(VideoEntity video) {
    // If the insert throws, setTransactionSuccessful is skipped, endTransaction rolls back, and
    // the exception reaches the caller.
    this.database.beginTransaction();
    try {
      insertionAdapter.insert(video);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void deleteByServerId(int id) {
    // acquire hands back the shared compiled statement, or a new one when another thread holds it;
    // releasing in finally returns it even if the update fails.
    final SupportSQLiteStatement stmt = deleteByServerIdStatement.acquire();
    int _argIndex = 1;
    stmt.bindLong(_argIndex, id);
    // Ending the transaction is the point at which the invalidation tracker picks up the change,
    // so getAll observers run their query again.
    this.database.beginTransaction();
    try {
      stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      deleteByServerIdStatement.release(stmt);
    }
  }

  @Override
  public LiveData<List<VideoEntity>> getAll() {
    // Descending id puts the newest favorite first, since keys assigned on insert only grow.
    final String _sql = "SELECT * FROM favorites ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return this.database.getInvalidationTracker().createLiveData(new String[]{"favorites"}, new Callable<List<VideoEntity>>() {
      @Override
      public List<VideoEntity> call() throws Exception {
        // The Callable runs off the main thread each time the LiveData becomes active or
        // `favorites` changes, so one query object serves many runs.
        final Cursor _cursor = androidx.room.util.DBUtil.query(FavoriteDaoImpl.this.database, _statement, false);
        try {
          // Column positions are found by name, so the query's column order does not matter; a
          // missing column throws.
          final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCoverUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "coverUrl");
          final int _cursorIndexOfVideoUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "videoUrl");
          final int _cursorIndexOfServerId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          // An empty table yields an empty list, never null.
          final List<VideoEntity> _result = new ArrayList<VideoEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VideoEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpCoverUrl;
            _tmpCoverUrl = _cursor.getString(_cursorIndexOfCoverUrl);
            final String _tmpVideoUrl;
            _tmpVideoUrl = _cursor.getString(_cursorIndexOfVideoUrl);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            // The constructor takes id, serverId, coverUrl, videoUrl, which differs from the
            // table's column order.
            _item = new VideoEntity(_tmpId,_tmpServerId,_tmpCoverUrl,_tmpVideoUrl);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when reading a row throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query is released only when this Callable is finalized, because each LiveData run
        // reuses the same acquired statement.
        _statement.release();
      }
    });
  }
}
