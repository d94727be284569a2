/*
 * Filters the readings passed in to the chosen window and draws one TimeSeriesChart per measure,
 * all fed the same filtered list. The window choice lives in remember, so it starts at HOURS_5
 * each time the screen enters composition. A chip tap changes it and the list is filtered again.
 * The screen keeps no readings of its own; the caller supplies them and handles back and settings.
 */
package com.galnono.waterquality.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galnono.waterquality.db.ReadingEntity
import com.galnono.waterquality.ui.theme.phGreen
import com.galnono.waterquality.ui.theme.phRed
import com.galnono.waterquality.ui.theme.phYellow

/**
 * Saved readings over the chosen time range, one chart per measure with its healthy range from
 * PoolRanges as dashed lines.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(
    readings: List<ReadingEntity>,
    batteryPercent: Int,
    onBack: () -> Unit,
    onSettingsClick: () -> Unit
) {
    var range by remember { mutableStateOf(TimeRange.HOURS_5) }
    // The cut-off is taken at composition time, so the window only moves when the screen
    // recomposes, such as after a chip tap or new readings.
    val since = System.currentTimeMillis() - range.millis
    // The bound is inclusive: a reading exactly range.millis old is still shown.
    val shown = readings.filter { it.timestamp >= since }
    // Reference lines come from PoolRanges; TDS passes only an upper line and EC none, leaving
    // those parameters at their defaults.
    val series = listOf(
        ChartSeries("Temperature", "°C", phRed, { it.temperature }, PoolRanges.TEMP_MIN, PoolRanges.TEMP_MAX),
        ChartSeries("pH", "", MaterialTheme.colorScheme.primary, { it.ph }, PoolRanges.PH_MIN, PoolRanges.PH_MAX),
        ChartSeries("ORP", "mV", phYellow, { it.orp.toFloat() }, PoolRanges.ORP_MIN, PoolRanges.ORP_MAX),
        ChartSeries("Chlorine", "mg/L", phGreen, { it.chlorine }, PoolRanges.CL_MIN, PoolRanges.CL_MAX),
        ChartSeries("TDS", "ppm", MaterialTheme.colorScheme.secondary, { it.tds.toFloat() }, refMax = PoolRanges.TDS_MAX),
        ChartSeries("EC", "µS/cm", MaterialTheme.colorScheme.tertiary, { it.ec.toFloat() }),
    )

    // BatteryIcon sits beside Settings in the bar, so the charge stays visible here too.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("History") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                actions = {
                    BatteryIcon(batteryPercent)
                    IconButton(onClick = onSettingsClick) { Icon(Icons.Filled.Settings, "Settings") }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per TimeRange entry in declaration order; the selected one equals
                // range.
                TimeRange.entries.forEach { choice ->
                    FilterChip(
                        selected = choice == range,
                        onClick = { range = choice },
                        label = { Text(choice.label) }
                    )
                }
            }
            // A unitless measure shows its bare label, so pH is titled "pH" and temperature
            // "Temperature (°C)", the text HistoryTest looks up.
            series.forEach { s ->
                TimeSeriesChart(
                    title = if (s.unit.isEmpty()) s.label else "${s.label} (${s.unit})",
                    readings = shown,
                    extractor = s.extractor,
                    lineColor = s.color,
                    refMin = s.refMin,
                    refMax = s.refMax
                )
            }
            // Leaves a gap below the last chart at the end of the scroll.
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}
