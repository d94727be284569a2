/*
 * Draws a card with a title, an optional row of summary figures and a Canvas line chart that plots
 * one float per reading against its timestamp. The extractor is applied to every reading once for
 * the bounds and stats, then again for each point as it is drawn. The y-axis bounds are computed
 * once and shared by the grid labels, the dashed reference lines and the plotted points, so all
 * three use the same value-to-pixel mapping. The code treats the first and last readings as the
 * earliest and latest, so the list is expected in ascending timestamp order.
 */
package com.galnono.waterquality.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galnono.waterquality.db.ReadingEntity
import com.galnono.waterquality.ui.theme.phGreen
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun TimeSeriesChart(
    title: String,
    readings: List<ReadingEntity>,
    extractor: (ReadingEntity) -> Float,
    lineColor: Color,
    height: Dp = 150.dp,
    showStats: Boolean = true,
    // optional reference lines (min/max)
    refMin: Float? = null,
    refMax: Float? = null,
    // false leaves out the grid's value labels; yAxisMin/yAxisMax fix the axis instead of fitting it
    showYAxis: Boolean = true,
    yAxisMin: Float? = null,
    yAxisMax: Float? = null
) {
    val textColor = MaterialTheme.colorScheme.onSurface

    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = textColor)
            Spacer(Modifier.height(8.dp))

            // An empty list ends the column here, before min() and max(), which would throw on an
            // empty list.
            if (readings.isEmpty()) {
                Text("No data", style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                return@Column
            }

            val values = readings.map(extractor)
            val minVal = values.min()
            val maxVal = values.max()
            // The axis is widened to take in refMin and refMax, so their lines fall inside the
            // plot. For example, data from 6.8 to 7.4 with refMin 6.5 and refMax 8.5 gives an axis
            // from 6.5 to 8.5. yAxisMin and yAxisMax then replace these bounds outright.
            val calcMinY = minOf(minVal, refMin ?: minVal)
            val calcMaxY = maxOf(maxVal, refMax ?: maxVal)
            val minY = yAxisMin ?: calcMinY
            val maxY = yAxisMax ?: calcMaxY
            // A flat series, or a fixed yAxisMin above yAxisMax, would give a zero or negative
            // range. The range is then forced to 1, which avoids dividing by zero and places the
            // top grid line at minY + 1.
            val range = (maxY - minY).let { if (it < 0.001f) 1f else it }

            if (showStats) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Min and Max show the data alone, not the axis bounds or refMin and refMax.
                    ChartLabelValue("Min", "%.1f".format(minVal))
                    ChartLabelValue("Max", "%.1f".format(maxVal))
                    ChartLabelValue("Latest", "%.1f".format(values.last()))
                    ChartLabelValue("Points", readings.size.toString())
                }
                Spacer(Modifier.height(8.dp))
            }

            val density = LocalDensity.current
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height)
            ) {
                val w = size.width
                val h = size.height
                // The left 48dp holds the value labels and the bottom 24dp holds the time labels.
                // The plot spans x from pad to w and y from 0 down to chartH.
                val pad = 48.dp.toPx()
                val bottomPad = 24.dp.toPx()
                val chartW = w - pad
                val chartH = h - bottomPad

                // grid
                val gridColor = textColor.copy(alpha = 0.10f)
                val labelColor = textColor.copy(alpha = 0.60f)
                // Draws five grid lines, from i = 0 at the bottom (minY) to i = 4 at the top (minY
                // + range). Each label shows a quarter step of the range.
                for (i in 0..4) {
                    val y = chartH * (1 - i / 4f)
                    drawLine(gridColor, Offset(pad, y), Offset(w, y))
                    if (showYAxis) drawContext.canvas.nativeCanvas.drawText(
                        "%.1f".format(minY + range * i / 4f), 4.dp.toPx(), y + 4.dp.toPx(),
                        android.graphics.Paint().apply { color = labelColor.toArgb(); textSize = with(density) { 10.sp.toPx() } }
                    )
                }

                // reference lines (dashed)
                val refDash = floatArrayOf(8.dp.toPx(), 6.dp.toPx())
                val refColor = phGreen.copy(alpha = 0.70f)
                val refTextPaint = android.graphics.Paint().apply {
                    color = phGreen.copy(alpha = 0.85f).toArgb()
                    textSize = with(density) { 9.sp.toPx() }
                    textAlign = android.graphics.Paint.Align.RIGHT
                }
                refMin?.let { rm ->
                    val y = chartH * (1 - (rm - minY) / range)
                    drawLine(refColor, Offset(pad, y), Offset(w, y),
                        strokeWidth = 1.5f.dp.toPx(),
                        pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(refDash, 0f))
                    drawContext.canvas.nativeCanvas.drawText(
                        "min %.1f".format(rm), w - 4.dp.toPx(), y - 3.dp.toPx(), refTextPaint)
                }
                refMax?.let { rm ->
                    val y = chartH * (1 - (rm - minY) / range)
                    drawLine(refColor, Offset(pad, y), Offset(w, y),
                        strokeWidth = 1.5f.dp.toPx(),
                        pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(refDash, 0f))
                    drawContext.canvas.nativeCanvas.drawText(
                        "max %.1f".format(rm), w - 4.dp.toPx(), y - 3.dp.toPx(), refTextPaint)
                }

                // With a single reading, only the grid and reference lines appear; no point, line
                // or time label is drawn.
                if (readings.size < 2) return@Canvas

                // line + points
                val minTs = readings.first().timestamp
                val maxTs = readings.last().timestamp
                // Equal first and last timestamps would divide by zero, so tsRange is held at 1 ms
                // or more. In that case every point sits at x = pad.
                val tsRange = (maxTs - minTs).toFloat().let { if (it < 1f) 1f else it }

                val path = androidx.compose.ui.graphics.Path()
                // Each x is a linear map from minTs..maxTs onto pad..w. The path starts with
                // moveTo at the first reading and joins the rest in list order.
                readings.forEachIndexed { i, r ->
                    val x = pad + ((r.timestamp - minTs).toFloat() / tsRange) * chartW
                    val y = chartH * (1 - (extractor(r) - minY) / range)
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                drawPath(path, lineColor, style = Stroke(width = 2.dp.toPx()))

                // dots
                readings.forEach { r ->
                    val x = pad + ((r.timestamp - minTs).toFloat() / tsRange) * chartW
                    val y = chartH * (1 - (extractor(r) - minY) / range)
                    drawCircle(lineColor, 3.dp.toPx(), Offset(x, y))
                }

                // time labels
                val fmt = if (tsRange > 86_400_000f * 2) SimpleDateFormat("MM/dd", Locale.getDefault())
                else SimpleDateFormat("HH:mm", Locale.getDefault())
                val labelCount = minOf(5, readings.size)
                for (i in 0 until labelCount) {
                    // Label indices are spread evenly and always include the first and last
                    // readings. For example, 10 readings give indices 0, 2, 4, 6 and 9. Because
                    // size is at least 2 here, labelCount - 1 is at least 1.
                    val idx = (readings.size - 1) * i / (labelCount - 1).coerceAtLeast(1)
                    val r = readings[idx]
                    val x = pad + ((r.timestamp - minTs).toFloat() / tsRange) * chartW
                    // Each time label is centred on its point's x, with its baseline 2dp above the
                    // bottom edge.
                    drawContext.canvas.nativeCanvas.drawText(
                        fmt.format(Date(r.timestamp)), x, h - 2.dp.toPx(),
                        android.graphics.Paint().apply {
                            color = labelColor.toArgb()
                            textSize = with(density) { 9.sp.toPx() }
                            textAlign = android.graphics.Paint.Align.CENTER
                        }
                    )
                }
            }
        }
    }
}

/**
 * Shows one summary figure, with the value centred above a smaller, dimmer caption.
 */
@Composable
private fun ChartLabelValue(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
