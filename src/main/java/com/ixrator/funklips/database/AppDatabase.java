/*
 * Keeps one process-wide Room database named "klips_db" and hands out its favorites DAO;
 * getInstance builds it lazily with double-checked locking on LOCK, passing the application
 * context so no caller's Activity is held.
 */
package com.ixrator.funklips.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class AppDatabase extends RoomDatabase {

    private static final Object LOCK = new Object();
    /**
     * Volatile so the unlocked first check never sees a half-built instance published by another
     * thread.
     */
    private static volatile AppDatabase INSTANCE;

    public static AppDatabase getInstance(final Context context) {
        if (INSTANCE == null) {
            synchronized (LOCK) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "klips_db")
                            .build();
                }
            }
        }
        return INSTANCE;
    }

    public abstract FavoriteDao favoriteDao();
}
