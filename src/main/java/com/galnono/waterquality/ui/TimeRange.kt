/*
 * Pairs a display label with a window length in milliseconds, e.g. DAYS_2 is 172,800,000 ms.
 */
package com.galnono.waterquality.ui

enum class TimeRange(val label: String, val millis: Long) {
    HOURS_5("5h",  5L  * 60 * 60 * 1_000),
    HOURS_10("10h", 10L * 60 * 60 * 1_000),
    DAYS_2("2d",   2L  * 24 * 60 * 60 * 1_000),
    DAYS_7("7d",   7L  * 24 * 60 * 60 * 1_000),
    DAYS_14("14d", 14L * 24 * 60 * 60 * 1_000)
}
