package com.ixrator.funklips.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
  private volatile FavoriteDao daoCache;

  @Override
  protected androidx.l.a.c_2 createOpenHelper(DatabaseConfiguration config) {
    // Schema version 1. The two hashes passed at the end are checked against what is stored in the
    // database file when it is opened.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void a(androidx.l.a.b_2 _db) {
        // Drops favorites, the only table, along with all of its rows.
        _db.c("DROP TABLE IF EXISTS `favorites`");
      }

      @Override
      public void b(androidx.l.a.b_2 _db) {
        // These columns must match the expected shape built in the validation method below, or
        // opening throws IllegalStateException.
        _db.c("CREATE TABLE IF NOT EXISTS `favorites` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `coverUrl` TEXT, `videoUrl` TEXT, `serverId` INTEGER NOT NULL)");
        _db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must equal the first hash passed to the delegate below. Change both together
        // whenever the schema changes.
        _db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"0ffe032e437bb2ebf0818e81f9e3e2da\")");
      }

      @Override
      public void c(androidx.l.a.b_2 _db) {
        AppDatabase_Impl.this.a = _db;
        AppDatabase_Impl.this.a(_db);
        // The callback list is null when none were registered. Each callback receives the opened
        // database in list order.
        if (AppDatabase_Impl.this.c != null) {
          final int _size = AppDatabase_Impl.this.c.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.c.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void d(androidx.l.a.b_2 _db) {
        if (AppDatabase_Impl.this.c != null) {
          final int _size = AppDatabase_Impl.this.c.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.c.get(_i).a(_db);
          }
        }
      }

      @Override
      protected void e(androidx.l.a.b_2 _db) {
        // Expected shape of favorites: id is NOT NULL and the only primary key column, serverId is
        // NOT NULL, the two URL columns are nullable, and there are no foreign keys or indices.
        final HashMap<String, androidx.room.b.c_2.a_2> _columnsFavorites = new HashMap<String, androidx.room.b.c_2.a_2>(4);
        _columnsFavorites.put("id", new androidx.room.b.c_2.a_2("id", "INTEGER", true, 1));
        _columnsFavorites.put("coverUrl", new androidx.room.b.c_2.a_2("coverUrl", "TEXT", false, 0));
        _columnsFavorites.put("videoUrl", new androidx.room.b.c_2.a_2("videoUrl", "TEXT", false, 0));
        _columnsFavorites.put("serverId", new androidx.room.b.c_2.a_2("serverId", "INTEGER", true, 0));
        final HashSet<androidx.room.b.c_2.b_2> _foreignKeysFavorites = new HashSet<androidx.room.b.c_2.b_2>(0);
        final HashSet<androidx.room.b.c_2.d_2> _indicesFavorites = new HashSet<androidx.room.b.c_2.d_2>(0);
        final androidx.room.b.c_2 _infoFavorites = new androidx.room.b.c_2("favorites", _columnsFavorites, _foreignKeysFavorites, _indicesFavorites);
        final androidx.room.b.c_2 _existingFavorites = androidx.room.b.c_2.a(_db, "favorites");
        // Any difference from the table on disk throws, with both shapes in the message to show
        // what differs.
        if (! _infoFavorites.equals(_existingFavorites)) {
          throw new IllegalStateException("Migration didn't properly handle favorites(com.ixrator.funklips.database.Favorite).\n"
                  + " Expected:\n" + _infoFavorites + "\n"
                  + " Found:\n" + _existingFavorites);
        }
      }

      @Override
      public void f(androidx.l.a.b_2 _db) {
        androidx.room.b.b_2.a(_db);
      }

      @Override
      public void g(androidx.l.a.b_2 _db) {
      }
    }, "0ffe032e437bb2ebf0818e81f9e3e2da", "4a23aafd6ba9cb8ecdc6c01fa39fad85");
    final androidx.l.a.c_2.b_2 _sqliteConfig = androidx.l.a.c_2.b_2.a(config.b)
        .a(config.c)
        .a(_openCallback)
        .a();
    final androidx.l.a.c_2 _helper = config.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // favorites is the only tracked table. The LiveData from getAll relies on this to refresh.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "favorites");
  }

  @Override
  public FavoriteDao favoriteDao() {
    // Lazy creation with double-checked locking on this database. The volatile field makes the
    // finished DAO visible to other threads.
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
