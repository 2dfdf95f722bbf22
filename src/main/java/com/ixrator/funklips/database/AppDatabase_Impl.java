/*
 * Implements the abstract database: createOpenHelper supplies the callbacks that create, drop,
 * check and open the single `favorites` table, createInvalidationTracker registers that table so
 * observers learn of writes, and favoriteDao lazily builds one shared FavoriteDaoImpl. The two
 * hash strings passed with the delegate let Room compare the schema stored in the file with this
 * one on open. Room reaches the delegate methods through the open helper returned here, so every
 * table operation flows from that helper.
 */
package com.ixrator.funklips.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile so the unsynchronized first check in favoriteDao sees a fully built DAO created on
   * another thread.
   */
  private volatile FavoriteDao daoCache;

  @Override
  protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 1 given to the delegate is the schema version RoomOpenHelper works with.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Removes only `favorites`; Room calls this when it falls back to rebuilding the database
        // instead of migrating.
        _db.execSQL("DROP TABLE IF EXISTS `favorites`");
      }

      @Override
      public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Column names and order must agree with the insert query in FavoriteDaoImpl and with the
        // TableInfo in validateMigration; AUTOINCREMENT means an id sent as NULL gets a key never
        // used before in this table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `favorites` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `coverUrl` TEXT, `videoUrl` TEXT, `serverId` INTEGER NOT NULL)");
        // The master table holds the schema identity hash so a later open can detect a changed
        // schema; the fixed row id with INSERT OR REPLACE keeps it to a single row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"0ffe032e437bb2ebf0818e81f9e3e2da\")");
      }

      @Override
      public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // The handle is stored before the invalidation tracker is set up, since the tracker works
        // against it; registered callbacks are told last.
        AppDatabase_Impl.this.mDatabase = _db;
        AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (AppDatabase_Impl.this.mCallbacks != null) {
          final int _size = AppDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // mCallbacks stays null when the builder added none, and AppDatabase adds none.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          final int _size = AppDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      protected void validateMigration(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Describes the expected table: id and serverId are NOT NULL, id is primary key position
        // 1, and the two URL columns are nullable and not part of the key.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsFavorites = new HashMap<String, androidx.room.util.TableInfo.Column>(4);
        _columnsFavorites.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1));
        _columnsFavorites.put("coverUrl", new androidx.room.util.TableInfo.Column("coverUrl", "TEXT", false, 0));
        _columnsFavorites.put("videoUrl", new androidx.room.util.TableInfo.Column("videoUrl", "TEXT", false, 0));
        _columnsFavorites.put("serverId", new androidx.room.util.TableInfo.Column("serverId", "INTEGER", true, 0));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysFavorites = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesFavorites = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoFavorites = new androidx.room.util.TableInfo("favorites", _columnsFavorites, _foreignKeysFavorites, _indicesFavorites);
        final androidx.room.util.TableInfo _existingFavorites = androidx.room.util.TableInfo.read(_db, "favorites");
        // Any difference from the table read from disk, such as a missing column or a changed type
        // or nullability, throws here, so a migration that leaves the table in another shape fails
        // on open instead of failing later in queries.
        if (! _infoFavorites.equals(_existingFavorites)) {
          throw new IllegalStateException("Migration didn't properly handle favorites(com.ixrator.funklips.database.Favorite).\n"
                  + " Expected:\n" + _infoFavorites + "\n"
                  + " Found:\n" + _existingFavorites);
        }
      }

      @Override
      public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Clears FTS sync triggers before a migration runs; no FTS tables are declared here.
        androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
      }
    }, "0ffe032e437bb2ebf0818e81f9e3e2da", "4a23aafd6ba9cb8ecdc6c01fa39fad85");
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Deletes rows but keeps the table, and with AUTOINCREMENT the key counter is not reset, so
    // new ids keep climbing after a clear.
    getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `favorites`");
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No shadow or view tables, so `favorites` is the only name tracked, and it is the name
    // getAll's LiveData listens on.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "favorites");
  }

  @Override
  public FavoriteDao favoriteDao() {
    // Double-checked: the fast path skips the lock once the DAO exists, and the second check under
    // the lock stops two threads from each making one.
    if (daoCache != null) {
      return daoCache;
    } else {
      synchronized(this) {
        if(daoCache == null) {
          daoCache = new FavoriteDaoImpl(this);
        }
        return daoCache;
      }
    }
  }
}
