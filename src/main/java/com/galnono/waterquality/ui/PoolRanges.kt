/*
 * Bounds are Float constants in ReadingEntity's units (mV for ORP, °C for temperature), and TDS
 * has only an upper bound.
 */
package com.galnono.waterquality.ui

/** Health-range constants for pool-relevant params. */
object PoolRanges {
    const val PH_MIN  = 7.2f
    const val PH_MAX  = 7.8f
    const val CL_MIN  = 1.0f   // mg/L
    const val CL_MAX  = 3.0f   // mg/L
    const val ORP_MIN = 650f
    const val ORP_MAX = 750f
    const val TEMP_MIN = 26f
    const val TEMP_MAX = 40f
    const val TDS_MAX = 1500f
}
