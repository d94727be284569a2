/*
 * Draws the scan screen purely from UiState and hands every user action to the caller's callbacks,
 * keeping no state of its own. The connection state decides the button's label and action and
 * whether a progress row appears. scannedDevices feeds a lazily built list of cards. Scanning,
 * stopping and connecting are all carried out by whoever supplies the callbacks.
 */
package com.galnono.waterquality.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galnono.waterquality.ConnectionState
import com.galnono.waterquality.ScannedDevice
import com.galnono.waterquality.UiState

/**
 * Finds sensors: Scan (Stop while scanning), "Connecting..." while a link is being made, and the
 * sensors found, a tap on one connecting to it.
 */
@Composable
fun ScanScreen(
    uiState: UiState,
    onScan: () -> Unit,
    onStopScan: () -> Unit,
    onConnect: (ScannedDevice) -> Unit
) {
    // Derived on each composition, so the button flips as soon as the caller's state leaves
    // SCANNING.
    val scanning = uiState.connectionState == ConnectionState.SCANNING
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Water Quality Monitor",
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(top = 16.dp)
            )
            // One button carries both actions: onStopScan is reachable only while SCANNING, onScan
            // in every other state.
            Button(onClick = if (scanning) onStopScan else onScan) {
                Text(if (scanning) "Stop" else "Scan")
            }
            // The progress row sits above the list, which stays on screen while connecting.
            if (uiState.connectionState == ConnectionState.CONNECTING) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    Spacer(modifier = Modifier.width(12.dp))
                    Text("Connecting...", style = MaterialTheme.typography.bodyLarge)
                }
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by address, and LazyColumn needs unique keys, so scannedDevices
                // must list each address once, as ScanConnectTest checks with a sensor advertising
                // twice. The whole card is the tap target and passes its ScannedDevice to
                // onConnect.
                items(uiState.scannedDevices, key = { it.address }) { device ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onConnect(device) },
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                    ) {
                        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The icon is decorative, so it has no content description and screen
                            // readers read only the name and address.
                            Icon(Icons.Filled.Bluetooth, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                            Spacer(modifier = Modifier.width(16.dp))
                            Column {
                                // name is a non-null String here; ScanConnectTest shows an unnamed
                                // advertiser listed under a default name.
                                Text(device.name, fontWeight = FontWeight.Bold)
                                Text(
                                    device.address,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
