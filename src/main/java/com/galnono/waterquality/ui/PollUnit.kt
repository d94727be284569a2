/*
 * Converts an entered count to seconds, e.g. 4 MINUTES gives 240.
 */
package com.galnono.waterquality.ui

enum class PollUnit(val label: String, val toSeconds: (Int) -> Long) {
    SECONDS("Seconds", { it.toLong() }),
    MINUTES("Minutes", { it.toLong() * 60L });
}
