/*
 * Shows the settings screen as a Compose AlertDialog and keeps the user's edits as text and unit
 * state until OK or Cancel. The stored poll interval in seconds and the save interval in minutes
 * are each split into a number plus a unit for display. Each text field writes back into its own
 * state, and the state holders are handed to small action objects that the buttons, switch and
 * temperature field call. Only the OK action receives onConfirm, together with every edited value.
 * Disconnect and Forget each raise a flag that composes a second confirmation dialog next to the
 * main one.
 */
package com.galnono.waterquality.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * onDisconnect and onForgetDevice default to empty lambdas, so a caller may leave them out. The
 * confirmation handlers are still built with them.
 */
@Composable
fun SettingsDialog(
    settings: SettingsState,
    onDismiss: () -> Unit,
    onConfirm: (Long, Boolean, Float, Long) -> Unit,
    onDisconnect: () -> Unit = {},
    onForgetDevice: () -> Unit = {},
) {
    // persistIntervalMinutes is a Long, which is why the remainder test below compares against 0L.
    val mins = settings.persistIntervalMinutes
    // A whole number of hours, at least 60 minutes and divisible by 60, is shown in hours: 120
    // becomes "2" Hours, 60 becomes "1" Hours, while 90 stays "90" Minutes. The >= 60 check keeps
    // 0 from showing as "0" Hours.
    val initialUnit          = if (mins >= 60 && mins % 60 == 0L) IntervalUnit.HOURS else IntervalUnit.MINUTES
    val initialIntervalValue = when (initialUnit) {
        IntervalUnit.HOURS   -> (mins / 60).toString()
        IntervalUnit.MINUTES -> mins.toString()
    }
    val initialPollSecs  = settings.pollIntervalSeconds
    // The poll interval follows the same rule in seconds: 240 becomes "4" Minutes, 60 becomes "1"
    // Minutes, and 295 stays "295" Seconds because 295 % 60 is 55.
    val initialPollUnit  = if (initialPollSecs >= 60 && initialPollSecs % 60 == 0L) PollUnit.MINUTES else PollUnit.SECONDS
    val initialPollValue = when (initialPollUnit) {
        PollUnit.MINUTES -> (initialPollSecs / 60).toString()
        PollUnit.SECONDS -> initialPollSecs.toString()
    }

    // These states are created with remember and no keys. They are seeded from settings once,
    // while the dialog is in composition. If settings changes while the dialog is open, the user's
    // edits are not reset.
    // The states that the action classes read or set are held as MutableState values.
    val intervalUnitState = remember { mutableStateOf(initialUnit) }
    // The var delegates write into the same holders that are later passed to ConfirmAction, so the
    // OK action reads the latest text and units without any copying.
    var intervalUnit by intervalUnitState
    val intervalValueState = remember { mutableStateOf(initialIntervalValue) }
    var intervalValue by intervalValueState
    // The two menu-open flags are local to this function and go to no action object; both start
    // closed.
    var expanded by remember { mutableStateOf(false) }
    val tempEnabledState = remember { mutableStateOf(settings.targetTempEnabled) }
    // tempEnabled and tempValue are read-only delegates here. They change only through the holders
    // given to TempEnabledSetter and TempValueFilter.
    val tempEnabled by tempEnabledState
    val tempValueState = remember { mutableStateOf(settings.targetTemp.toString()) }
    val tempValue by tempValueState
    val pollUnitState = remember { mutableStateOf(initialPollUnit) }
    var pollUnit by pollUnitState
    val pollValueState = remember { mutableStateOf(initialPollValue) }
    var pollValue by pollValueState
    var pollExpanded by remember { mutableStateOf(false) }

    // Each flag goes to the opener on its Connection button and again to the confirm and cancel
    // handlers of its confirmation dialog.
    val showDisconnectConfirmState = remember { mutableStateOf(false) }
    val showDisconnectConfirm by showDisconnectConfirmState
    val showForgetConfirmState = remember { mutableStateOf(false) }
    val showForgetConfirm by showForgetConfirmState

    // While the flag is true, this dialog is composed in addition to the settings dialog, which
    // stays in composition. Its confirm handler receives onDismiss as well as onDisconnect and the
    // flag.
    if (showDisconnectConfirm) {
        AlertDialog(
            onDismissRequest = DisconnectConfirmDismisser(showDisconnectConfirmState),
            title = { Text("Disconnect Device") },
            text = {
                Text(
                    "The sensor will stop updating until you reconnect. " +
                    "Saved history is kept. You can reconnect anytime from the main screen."
                )
            },
            confirmButton = {
                TextButton(onClick = DisconnectConfirmedHandler(onDismiss, onDisconnect, showDisconnectConfirmState)) {
                    Text("Disconnect")
                }
            },
            dismissButton = {
                TextButton(onClick = DisconnectConfirmDismisser(showDisconnectConfirmState)) { Text("Cancel") }
            },
        )
    }

    // Same pattern as the disconnect confirmation, with onForgetDevice as the callback given to
    // the confirm handler.
    if (showForgetConfirm) {
        AlertDialog(
            onDismissRequest = ForgetConfirmDismisser(showForgetConfirmState),
            title = { Text("Forget Device") },
            text = {
                Text(
                    "The device address and name will be deleted. The app will return " +
                    "to startup mode and require BLE pairing again."
                )
            },
            confirmButton = {
                TextButton(onClick = ForgetConfirmedHandler(onDismiss, onForgetDevice, showForgetConfirmState)) {
                    Text("Forget")
                }
            },
            dismissButton = {
                TextButton(onClick = ForgetConfirmDismisser(showForgetConfirmState)) { Text("Cancel") }
            },
        )
    }

    // A back press or a tap outside calls onDismiss directly, as Cancel does. ConfirmAction is not
    // invoked, so no edited value reaches onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Settings") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                // The enclosing Column scrolls vertically, so all four sections stay reachable
                // when they are taller than the dialog.
                Text("Sensor Poll Interval", style = MaterialTheme.typography.titleMedium)
                Text(
                    "How often to read from the BLE device. Longer = better battery life. " +
                    "Max 4min 55s — the device auto-powers-off after 5 min without a read.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The text is stored exactly as typed. KeyboardType.Number only chooses the
                    // keyboard layout, so letters or an empty string can reach pollValueState and
                    // are left for the OK action to handle.
                    OutlinedTextField(
                        value = pollValue,
                        onValueChange = { pollValue = it },
                        label = { Text("Every") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    // The Box anchors the dropdown to the unit button, which shows the current
                    // unit and opens the menu.
                    Box {
                        OutlinedButton(onClick = { pollExpanded = true }) { Text(pollUnit.label) }
                        DropdownMenu(
                            expanded = pollExpanded,
                            onDismissRequest = { pollExpanded = false },
                        ) {
                            // Picking a unit changes only the unit and never the typed number: "4"
                            // under Minutes means 4 seconds after Seconds is chosen.
                            DropdownMenuItem(
                                text = { Text(PollUnit.SECONDS.label) },
                                onClick = { pollUnit = PollUnit.SECONDS; pollExpanded = false },
                            )
                            DropdownMenuItem(
                                text = { Text(PollUnit.MINUTES.label) },
                                onClick = { pollUnit = PollUnit.MINUTES; pollExpanded = false },
                            )
                        }
                    }
                }

                HorizontalDivider()

                Text("Save Interval", style = MaterialTheme.typography.titleMedium)
                Text(
                    "How often should readings be saved to history? Must be ≥ poll interval.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Like the poll field, this stores raw text with no filtering.
                    OutlinedTextField(
                        value = intervalValue,
                        onValueChange = { intervalValue = it },
                        label = { Text("Every") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    Box {
                        OutlinedButton(onClick = { expanded = true }) { Text(intervalUnit.label) }
                        DropdownMenu(
                            expanded = expanded,
                            onDismissRequest = { expanded = false },
                        ) {
                            // Switching units here also keeps the number: "2" under Hours becomes
                            // 2 minutes after Minutes is chosen, not 120.
                            DropdownMenuItem(
                                text = { Text(IntervalUnit.MINUTES.label) },
                                onClick = { intervalUnit = IntervalUnit.MINUTES; expanded = false },
                            )
                            DropdownMenuItem(
                                text = { Text(IntervalUnit.HOURS.label) },
                                onClick = { intervalUnit = IntervalUnit.HOURS; expanded = false },
                            )
                        }
                    }
                }

                HorizontalDivider()

                Text("Temperature Alert", style = MaterialTheme.typography.titleMedium)
                // The label takes weight 1f, which pushes the switch to the row's end.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        "Alert when target reached",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // Through TempEnabledSetter the switch writes tempEnabledState. That state
                    // both shows or hides the field below and is read by ConfirmAction.
                    Switch(
                        checked = tempEnabled,
                        onCheckedChange = TempEnabledSetter(tempEnabledState),
                    )
                }
                // When the alert is off, only the field is hidden. tempValue is kept and still
                // sent on OK.
                if (tempEnabled) {
                    // Unlike the two interval fields, edits here are not assigned directly. They
                    // go to TempValueFilter, which holds tempValueState.
                    OutlinedTextField(
                        value = tempValue,
                        onValueChange = TempValueFilter(tempValueState),
                        label = { Text("Target Temperature") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        suffix = { Text("°C") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                HorizontalDivider()

                Text("Connection", style = MaterialTheme.typography.titleMedium)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each Connection button only raises its confirmation flag through an opener.
                    // onDisconnect and onForgetDevice are passed only to the confirmation dialogs'
                    // handlers.
                    OutlinedButton(
                        onClick = DisconnectConfirmOpener(showDisconnectConfirmState),
                        modifier = Modifier.weight(1f),
                    ) { Text("Disconnect") }
                    // Forget Device uses the theme's error color for its content, which sets it
                    // apart from Disconnect.
                    OutlinedButton(
                        onClick = ForgetConfirmOpener(showForgetConfirmState),
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = MaterialTheme.colorScheme.error,
                        ),
                    ) { Text("Forget Device") }
                }
            }
        },
        confirmButton = {
            // ConfirmAction keeps the poll at 295 s at most and the save interval at one poll at least.
            TextButton(
                onClick = ConfirmAction(
                    onConfirm, intervalValueState, tempValueState, pollValueState,
                    pollUnitState, intervalUnitState, tempEnabledState,
                )
            ) { Text("OK") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}
