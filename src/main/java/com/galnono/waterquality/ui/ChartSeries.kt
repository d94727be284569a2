/*
 * Describes one chart line: extractor maps each reading to a Float, and refMin and refMax default
 * to null.
 */
package com.galnono.waterquality.ui

import androidx.compose.ui.graphics.Color
import com.galnono.waterquality.db.ReadingEntity

data class ChartSeries(
    val label: String,
    val unit: String,
    val color: Color,
    val extractor: (ReadingEntity) -> Float,
    val refMin: Float? = null,
    val refMax: Float? = null
)
