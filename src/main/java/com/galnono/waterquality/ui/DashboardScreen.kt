/*
 * Renders a water-quality dashboard in Jetpack Compose: a scaffold with a bottom bar for history,
 * battery level and settings, above a scrolling column of reading cards filled from one
 * WaterQualityData snapshot. DashboardScreen keeps only the settings-dialog flag in its own state,
 * so every setting change leaves through onUpdateSettings and the caller owns the stored values.
 * Each ReadingCard gets its value as preformatted text, plus a colour and status label picked by
 * the private threshold functions at the end of the file. Each card also derives a percent-change
 * badge from the shared history list through its own extractor. While data is null, a spinner
 * takes the place of the cards.
 */
package com.galnono.waterquality.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Battery1Bar
import androidx.compose.material.icons.filled.Battery3Bar
import androidx.compose.material.icons.filled.Battery5Bar
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.ElectricBolt
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Opacity
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.Waves
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galnono.waterquality.WaterQualityData
import com.galnono.waterquality.db.ReadingEntity
import com.galnono.waterquality.ui.theme.phGreen
import com.galnono.waterquality.ui.theme.phRed
import com.galnono.waterquality.ui.theme.phYellow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Stateless apart from showSettings: every value shown comes from the parameters on each
 * recomposition. onUpdateSettings receives persist minutes, target-temperature flag, target
 * temperature and poll seconds, in that order, which matches the order SettingsDialog's onConfirm
 * passes them.
 */
@Composable
fun DashboardScreen(
    data: WaterQualityData?,
    persistIntervalMinutes: Long,
    lastPersistTime: Long,
    targetTempEnabled: Boolean,
    targetTemp: Float,
    tempAlertFired: Boolean,
    pollIntervalSeconds: Long,
    temperatureHistory: List<ReadingEntity>,
    onDisconnect: () -> Unit,
    onForgetDevice: () -> Unit = {},
    onShowHistory: () -> Unit = {},
    onUpdateSettings: (Long, Boolean, Float, Long) -> Unit = { _, _, _, _ -> }
) {
    // Kept with remember so the dialog stays open across recompositions but resets to closed if
    // this composable leaves the composition.
    var showSettings by remember { mutableStateOf(false) }
    // With no snapshot yet, the battery reads 0, so the bar shows "0%" with the lowest,
    // phRed-tinted icon until data arrives.
    val battery = data?.batteryPercent ?: 0

    // The dialog is composed before the Scaffold but still appears above it, because
    // AlertDialog-style dialogs open in their own window.
    if (showSettings) {
        // SettingsState is rebuilt from the current parameters on every recomposition, so the
        // dialog always starts from the caller's values, not from edits made earlier.
        SettingsDialog(
            settings = SettingsState(
                persistIntervalMinutes = persistIntervalMinutes,
                targetTempEnabled = targetTempEnabled,
                targetTemp = targetTemp,
                pollIntervalSeconds = pollIntervalSeconds
            ),
            onDismiss = { showSettings = false },
            onConfirm = { persistMin, tempOn, temp, pollSec ->
                onUpdateSettings(persistMin, tempOn, temp, pollSec)
                showSettings = false
            },
            onDisconnect = onDisconnect,
            onForgetDevice = onForgetDevice
        )
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                NavigationBarItem(
                    selected = false,
                    onClick = onShowHistory,
                    icon = { Icon(Icons.Filled.History, "History") },
                    label = { Text("History") }
                )
                // The battery entry is display only; NoOpAction is passed because
                // NavigationBarItem requires an onClick.
                NavigationBarItem(
                    selected = false,
                    onClick = NoOpAction,
                    icon = { BatteryIcon(battery) },
                    label = { Text("${battery}%") }
                )
                // All three items pass selected = false, so none is ever drawn as the active tab.
                NavigationBarItem(
                    selected = false,
                    onClick = { showSettings = true },
                    icon = { Icon(Icons.Filled.Settings, "Settings") },
                    label = { Text("Settings") }
                )
            }
        }
    ) { padding ->
        if (data == null) {
            // The Scaffold padding is applied here and in the data branch so neither the spinner
            // nor the cards are covered by the bottom bar.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator()
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "Waiting for sensor data...",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
        } else {
            // The scaffold padding comes before the horizontal padding and the scroll modifier, so
            // the scrollable area is inset from the bar and the screen edges. spacedBy puts 12.dp
            // between every child, including the leading and trailing spacers.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 16.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Spacer(modifier = Modifier.height(4.dp))

                // The target appears in the label only while the target is enabled; for example,
                // 38 gives "Temperature (target: 38.0°C)".
                val tempLabel = if (targetTempEnabled) {
                    "Temperature (target: %.1f°C)".format(targetTemp)
                } else {
                    "Temperature"
                }
                // Three cases: alert fired gives "Reached!", target enabled gives the remaining
                // gap, otherwise empty text (which hides the badge). The gap is clamped at zero:
                // target 38.0 and reading 36.4 give "1.6°C away", while a reading of 39 before the
                // alert fires gives "0.0°C away".
                val tempStatus = if (targetTempEnabled && tempAlertFired) "Reached!"
                    else if (targetTempEnabled) "%.1f°C away".format((targetTemp - data.temperature).coerceAtLeast(0f))
                    else ""
                ReadingCard(
                    label = tempLabel,
                    value = "%.1f".format(data.temperature),
                    unit = "°C",
                    icon = Icons.Filled.Thermostat,
                    statusColor = when {
                        targetTempEnabled && tempAlertFired -> phRed
                        targetTempEnabled -> phYellow
                        else -> MaterialTheme.colorScheme.secondary
                    },
                    statusText = tempStatus,
                    history = temperatureHistory,
                    extractor = { it.temperature }
                )

                // The chart is skipped entirely when there is no history, instead of drawing an
                // empty plot; its y-axis is fixed to PoolRanges bounds rather than scaled to the
                // data.
                if (temperatureHistory.isNotEmpty()) {
                    TimeSeriesChart(
                        title = "Water Temperature (last 5h)",
                        readings = temperatureHistory,
                        extractor = { it.temperature },
                        lineColor = phRed,
                        height = 160.dp,
                        showYAxis = true,
                        yAxisMin = PoolRanges.TEMP_MIN,
                        yAxisMax = PoolRanges.TEMP_MAX
                    )
                }

                // Every card below receives the same history list; only the extractor differs, so
                // each card's change badge measures its own field across the same set of readings.
                ReadingCard(
                    label = "pH",
                    value = "%.2f".format(data.ph),
                    unit = "",
                    icon = Icons.Filled.Science,
                    statusColor = phColor(data.ph),
                    statusText = phStatus(data.ph),
                    history = temperatureHistory,
                    extractor = { it.ph },
                    infoText = "pH measures how acidic or alkaline the water is.\n\n" +
                        "Hot tub target: 7.2 – 7.8\n\n" +
                        "Low pH (<7.2) is acidic — causes skin/eye irritation and corrodes equipment. " +
                        "High pH (>7.8) is alkaline — reduces sanitizer effectiveness and causes scale buildup."
                )

                // orp is an Int, so it is shown without decimals, and the extractor converts it to
                // Float for the change calculation.
                ReadingCard(
                    label = "ORP",
                    value = "${data.orp}",
                    unit = "mV",
                    icon = Icons.Filled.ElectricBolt,
                    statusColor = orpColor(data.orp),
                    statusText = orpStatus(data.orp),
                    history = temperatureHistory,
                    extractor = { it.orp.toFloat() },
                    infoText = "ORP (Oxidation-Reduction Potential) measures the water’s ability to oxidize contaminants.\n\n" +
                        "Hot tub target: 650 – 750 mV\n\n" +
                        "Higher ORP means better sanitization. Below 650 mV, bacteria and algae are not killed effectively."
                )

                // EC gets no thresholds: its colour is always the theme primary and its status
                // text is empty, so no status badge is drawn.
                ReadingCard(
                    label = "EC",
                    value = "${data.ec}",
                    unit = "µS/cm",
                    icon = Icons.Filled.Waves,
                    statusColor = MaterialTheme.colorScheme.primary,
                    statusText = "",
                    history = temperatureHistory,
                    extractor = { it.ec.toFloat() },
                    infoText = "EC (Electrical Conductivity) measures the total dissolved ions in the water.\n\n" +
                        "Hot tub typical range: 2,000 – 4,000 µS/cm\n\n" +
                        "Rising EC indicates increasing mineral or chemical buildup. Very high EC suggests it’s time to drain and refill."
                )

                ReadingCard(
                    label = "TDS",
                    value = "${data.tds}",
                    unit = "ppm",
                    icon = Icons.Filled.WaterDrop,
                    statusColor = tdsColor(data.tds),
                    statusText = tdsStatus(data.tds),
                    history = temperatureHistory,
                    extractor = { it.tds.toFloat() },
                    infoText = "TDS (Total Dissolved Solids) measures everything dissolved in the water — minerals, salts, chemicals.\n\n" +
                        "Hot tub target: below 1,500 ppm\n\n" +
                        "High TDS makes sanitizers less effective, causes cloudy water, and can leave residue. " +
                        "Drain and refill when TDS gets too high."
                )

                ReadingCard(
                    label = "Chlorine",
                    value = "%.1f".format(data.chlorine),
                    unit = "mg/L",
                    icon = Icons.Filled.Opacity,
                    statusColor = clColor(data.chlorine),
                    statusText = clStatus(data.chlorine),
                    history = temperatureHistory,
                    extractor = { it.chlorine },
                    infoText = "Free Chlorine measures the active sanitizer available to kill bacteria and algae.\n\n" +
                        "Hot tub target: 1.0 – 3.0 mg/L (some recommend up to 5.0)\n\n" +
                        "Below 1.0 mg/L, bacteria can grow. Above 5.0 mg/L, it can cause skin and eye irritation. " +
                        "Hot tubs need more chlorine than pools because warm water breaks it down faster."
                )

                // Whole hours are shown in hours and everything else in minutes: 120 gives "2h",
                // 60 gives "1h", 90 gives "90min", and 30 gives "30min".
                val displayInterval = if (persistIntervalMinutes >= 60 && persistIntervalMinutes % 60 == 0L) {
                    "${persistIntervalMinutes / 60}h"
                } else {
                    "${persistIntervalMinutes}min"
                }
                // lastPersistTime is read as epoch milliseconds, as Date(Long) expects; 0 or a
                // negative value means nothing has been saved. The time is formatted in the
                // device's default locale and time zone, without a date part.
                val saveInfo = if (lastPersistTime > 0) {
                    "Last saved: ${SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(lastPersistTime))}"
                } else {
                    "Not saved yet"
                }
                Text(
                    text = "$saveInfo  ·  Interval: $displayInterval",
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.labelLarge
                )

                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
}

/**
 * A single metric row: icon, label, large value with unit, an optional change badge, an optional
 * status pill and an optional info button. The info dialog's open state lives here, so each card
 * opens its own dialog independently.
 */
@Composable
private fun ReadingCard(
    label: String,
    value: String,
    unit: String,
    icon: ImageVector,
    statusColor: Color,
    statusText: String,
    history: List<ReadingEntity> = emptyList(),
    extractor: ((ReadingEntity) -> Float)? = null,
    infoText: String? = null
) {
    var showInfo by remember { mutableStateOf(false) }

    // The dialog needs both the flag and text; with null infoText the info button is never drawn,
    // so the flag cannot be set.
    if (showInfo && infoText != null) {
        AlertDialog(
            onDismissRequest = { showInfo = false },
            title = { Text(label) },
            text = { Text(infoText) },
            confirmButton = { TextButton(onClick = { showInfo = false }) { Text("Got it") } }
        )
    }

    // The change compares the extractor's value on the first and last entries of history, whatever
    // order the caller supplies them in. It needs at least two entries and an extractor; otherwise
    // there is no badge.
    val changeText = if (history.size >= 2 && extractor != null) {
        val first = extractor(history.first())
        val latest = extractor(history.last())
        // A first value of 0 would divide by zero, so it yields no badge at all rather than an
        // infinite percentage.
        if (first != 0f) {
            // Dividing by abs(first) keeps the sign tied to the direction of change even for
            // negative values. For example, 30.0 to 31.5 gives +5.0, and -10 to -5 gives +50.0.
            val pctChange = ((latest - first) / kotlin.math.abs(first)) * 100
            // Changes within ±0.1 percent produce no badge. Only positive changes get an explicit
            // "+", and the badge colour below relies on that prefix.
            when {
                pctChange > 0.1f -> "+%.1f%%".format(pctChange)
                pctChange < -0.1f -> "%.1f%%".format(pctChange)
                else -> null
            }
        } else null
    } else null

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = statusColor
            )
            Spacer(modifier = Modifier.width(16.dp))
            // weight(1f) lets the text column take all remaining width, pushing the status pill
            // and info button to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge
                )
                Row(
                    verticalAlignment = Alignment.Bottom
                ) {
                    Text(
                        text = value,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // An empty unit (as for pH) skips both the spacer and the text, so no stray
                    // gap follows the value.
                    if (unit.isNotEmpty()) {
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            text = unit,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier.padding(bottom = 2.dp)
                        )
                    }
                    if (changeText != null) {
                        Spacer(modifier = Modifier.width(8.dp))
                        // Direction is read back from the formatted text. A rise is tinted phRed
                        // and a fall phGreen for every metric, whether or not a rise is bad for
                        // that metric.
                        val isUp = changeText.startsWith("+")
                        Text(
                            text = changeText,
                            color = if (isUp) phRed else phGreen,
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(bottom = 2.dp)
                        )
                    }
                }
            }
            // Empty status text hides the pill; the pill's background is the status colour at 15%
            // alpha, with the text in the full colour.
            if (statusText.isNotEmpty()) {
                Surface(
                    shape = MaterialTheme.shapes.small,
                    color = statusColor.copy(alpha = 0.15f)
                ) {
                    Text(
                        text = statusText,
                        color = statusColor,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
            }
            if (infoText != null) {
                IconButton(onClick = { showInfo = true }, modifier = Modifier.size(32.dp)) {
                    Icon(
                        imageVector = Icons.Filled.Info,
                        contentDescription = "Info about $label",
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                    )
                }
            }
        }
    }
}

// ---- Battery Icon ----
@Composable
internal fun BatteryIcon(percent: Int) {
    // Bands are exclusive at their lower bound: 81 shows full, 80 and 51 show five bars, 50 and 21
    // show three bars, and 20 or below (including the 0 default) shows one bar in phRed.
    val (icon, contentColor) = when {
        percent > 80 -> Icons.Filled.BatteryFull to MaterialTheme.colorScheme.onSurfaceVariant
        percent > 50 -> Icons.Filled.Battery5Bar to MaterialTheme.colorScheme.onSurfaceVariant
        percent > 20 -> Icons.Filled.Battery3Bar to MaterialTheme.colorScheme.onSurfaceVariant
        else -> Icons.Filled.Battery1Bar to phRed
    }
    Icon(icon, contentDescription = "Battery $percent%", tint = contentColor)
}

// ---- Color Logic ----
private fun phColor(ph: Float) = when {
    // when takes the first matching branch, so the shared bounds 6.5 and 8.5 count as phGreen. For
    // example, 6.0 or 9.0 give phYellow, while 4.9 and 9.6 give phRed.
    ph in 6.5f..8.5f -> phGreen
    ph in 5.0f..6.5f || ph in 8.5f..9.5f -> phYellow
    else -> phRed
}

private fun orpColor(orp: Int) = when {
    // Because the green range is tested first, 200 is phGreen and the yellow band is effectively
    // 100 to 199. Anything below 100 or above 800 falls through to phRed.
    orp in 200..800 -> phGreen
    orp in 100..200 -> phYellow
    else -> phRed
}

private fun tdsColor(tds: Int) = when {
    // Upper bounds are exclusive: 299 is phGreen, 300 to 599 is phYellow, and 600 or more is
    // phRed.
    tds < 300 -> phGreen
    tds < 600 -> phYellow
    else -> phRed
}

private fun clColor(cl: Float) = when {
    // Both ends are inclusive, so 0.2 and 4.0 are phGreen. The branches mirror clStatus exactly,
    // so phGreen pairs with "Safe", phYellow with "Low" and phRed with "High".
    cl in 0.2f..4.0f -> phGreen
    cl < 0.2f -> phYellow
    else -> phRed
}

private fun clStatus(cl: Float) = when {
    cl in 0.2f..4.0f -> "Safe"
    cl < 0.2f -> "Low"
    else -> "High"
}

private fun orpStatus(orp: Int) = when {
    // The status bands are separate from orpColor's: 700 gives "Sanitized", 300 gives "OK", and
    // 150 gives "Low".
    orp >= 650 -> "Sanitized"
    orp in 200..649 -> "OK"
    else -> "Low"
}

private fun phStatus(ph: Float) = when {
    // The same bounds as phColor decide "Normal", so 6.5 and 8.5 both read "Normal". Anything
    // outside is split only by direction, whatever its colour: 6.0 gives "Acidic" and 9.0 gives
    // "Alkaline".
    ph in 6.5f..8.5f -> "Normal"
    ph < 6.5f -> "Acidic"
    else -> "Alkaline"
}

private fun tdsStatus(tds: Int) = when {
    // Four bands against tdsColor's three. For example, 700 gives "Fair" with phRed, and 900 or
    // more gives "Poor".
    tds < 300 -> "Excellent"
    tds < 600 -> "Good"
    tds < 900 -> "Fair"
    else -> "Poor"
}
