/*
 * Carries one set of water sensor readings, with units noted beside fields.
 */
package com.galnono.waterquality

/**
 * Every field defaults to zero.
 */
data class WaterQualityData(
    val ph: Float = 0f,
    val ec: Int = 0,           // μS/cm
    val tds: Int = 0,          // ppm
    val orp: Int = 0,          // mV
    val chlorine: Float = 0f,  // ppm
    val temperature: Float = 0f, // °C
    val batteryPercent: Int = 0
)
