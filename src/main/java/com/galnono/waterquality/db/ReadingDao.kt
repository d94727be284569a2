package com.galnono.waterquality.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ReadingDao {
    /**
     * Room re-emits the flows below after each insert. An id of 0 lets SQLite assign the key.
     */
    @Insert
    suspend fun insert(reading: ReadingEntity)

    /** All readings ordered oldest-first, as a live stream. */
    @Query("SELECT * FROM readings ORDER BY timestamp ASC")
    fun getAll(): Flow<List<ReadingEntity>>

    /** Readings since a given epoch-ms timestamp, oldest-first. */
    @Query("SELECT * FROM readings WHERE timestamp >= :since ORDER BY timestamp ASC")
    fun getSince(since: Long): Flow<List<ReadingEntity>>
}
