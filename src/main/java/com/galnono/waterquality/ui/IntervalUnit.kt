/*
 * Converts an entered count to minutes, e.g. 3 HOURS gives 180.
 */
package com.galnono.waterquality.ui

enum class IntervalUnit(val label: String, val toMinutes: (Int) -> Long) {
    MINUTES("Minutes", { it.toLong() }),
    HOURS("Hours", { it.toLong() * 60L });
}
