/*
 * Defines one stored sensor reading row; id 0 lets Room assign the key on insert, and timestamp
 * defaults to construction time in epoch ms.
 */
package com.galnono.waterquality.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "readings")
data class ReadingEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long = System.currentTimeMillis(), // epoch ms
    val ph: Float,
    val ec: Int,            // µS/cm
    val tds: Int,           // ppm
    val orp: Int,           // mV
    val chlorine: Float,    // mg/L (ppm)
    val temperature: Float, // °C
    val batteryPercent: Int
)
