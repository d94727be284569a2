/*
 * Builds one shared Room database file holding the readings table on first request and returns
 * that same instance afterwards.
 */
package com.galnono.waterquality.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ReadingEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun readingDao(): ReadingDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // Rechecked under the lock so two threads that both saw null don't each build a
                // database.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "water_quality.db"
                ).build().also { INSTANCE = it }
            }
    }
}
