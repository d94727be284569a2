/*
 * Hosts the app's Compose UI and picks which screen to show from the view model's connection state
 * and two local flags for history and settings. The history flag takes priority. When it is off, a
 * connected device gets the dashboard and every other state gets the scan screen. Scanning is
 * gated on runtime permissions. The scan button calls requestPermissionsAndScan, which either runs
 * the action at once or stores it in pendingScanAction and launches a permission request. The
 * launcher callback then runs that stored action and clears it.
 */
package com.galnono.waterquality

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galnono.waterquality.ui.DashboardScreen
import com.galnono.waterquality.ui.HistoryScreen
import com.galnono.waterquality.ui.ScanScreen
import com.galnono.waterquality.ui.SettingsDialog
import com.galnono.waterquality.ui.SettingsState
import com.galnono.waterquality.ui.theme.WaterQualityTheme

class MainActivity : ComponentActivity() {

    // Action to run once the permissions that scanning needs have been granted
    private var pendingScanAction: (() -> Unit)? = null

    /**
     * Registered in a property initializer so the launcher exists before the activity starts, as
     * registerForActivityResult requires.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val granted = permissions.filterKeys { it != Manifest.permission.POST_NOTIFICATIONS }.values.all { it }
        if (granted) {
            pendingScanAction?.invoke()
        }
        // Cleared whether or not permission was granted, so a denied request cannot leave an
        // action that runs on some later result.
        pendingScanAction = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            WaterQualityTheme(darkTheme = false, dynamicColor = false) {
                val vm: MainViewModel = viewModel()
                val uiState by vm.uiState.collectAsState()
                // Uses remember rather than rememberSaveable, so both flags go back to false when
                // the activity is recreated.
                var showHistory by remember { mutableStateOf(false) }
                var showSettingsFromHistory by remember { mutableStateOf(false) }

                // While history is shown, the dashboard or scan screen is not drawn, even if the
                // connection state changes underneath.
                if (showHistory) {
                    // Readings are collected only while history is visible. Battery shows 0 when
                    // there is no sensor data yet.
                    val readings by vm.readings.collectAsState(initial = emptyList())
                    HistoryScreen(
                        readings = readings,
                        batteryPercent = uiState.sensorData?.batteryPercent ?: 0,
                        onBack = { showHistory = false },
                        onSettingsClick = { showSettingsFromHistory = true },
                    )
                    // The dialog is drawn over the history screen. Its SettingsState is rebuilt
                    // from the current uiState on each recomposition.
                    if (showSettingsFromHistory) {
                        SettingsDialog(
                            settings = SettingsState(
                                persistIntervalMinutes = uiState.persistIntervalMinutes,
                                targetTempEnabled = uiState.targetTempEnabled,
                                targetTemp = uiState.targetTemp,
                                pollIntervalSeconds = uiState.pollIntervalSeconds,
                            ),
                            onDismiss = { showSettingsFromHistory = false },
                            onConfirm = { interval, enabled, temp, pollSec ->
                                vm.updateSettings(interval, enabled, temp, pollSec)
                                showSettingsFromHistory = false
                            },
                            onDisconnect = {
                                showSettingsFromHistory = false
                                showHistory = false
                                vm.disconnect()
                            },
                            onForgetDevice = {
                                showSettingsFromHistory = false
                                showHistory = false
                                vm.forgetDevice()
                            },
                        )
                    }
                } else when (uiState.connectionState) {
                    // Only CONNECTED shows the dashboard. Any other state falls through to
                    // ScanScreen.
                    ConnectionState.CONNECTED -> {
                        // The temperature history flow is collected only while the dashboard is on
                        // screen.
                        val temperatureHistory by vm.temperatureHistory5h.collectAsState(initial = emptyList())
                        DashboardScreen(
                            data = uiState.sensorData,
                            persistIntervalMinutes = uiState.persistIntervalMinutes,
                            lastPersistTime = uiState.lastPersistTime,
                            targetTempEnabled = uiState.targetTempEnabled,
                            targetTemp = uiState.targetTemp,
                            tempAlertFired = uiState.tempAlertFired,
                            pollIntervalSeconds = uiState.pollIntervalSeconds,
                            temperatureHistory = temperatureHistory,
                            onDisconnect = { vm.disconnect() },
                            onForgetDevice = { vm.forgetDevice() },
                            onShowHistory = { showHistory = true },
                            onUpdateSettings = { interval, enabled, temp, pollSec -> vm.updateSettings(interval, enabled, temp, pollSec) },
                        )
                    }
                    else -> {
                        ScanScreen(
                            uiState = uiState,
                            onScan = { requestPermissionsAndScan { vm.startScan() } },
                            onStopScan = { vm.stopScan() },
                            onConnect = { vm.connectToDevice(it) },
                        )
                    }
                }
            }
        }
    }

    fun requestPermissionsAndScan(onGranted: () -> Unit) {
        val needed = mutableListOf<String>()

        // On API 31 and above, scanning and connecting need the Bluetooth-specific permissions.
        // Older versions need fine location for Bluetooth scans instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED
            ) needed.add(Manifest.permission.BLUETOOTH_SCAN)

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED
            ) needed.add(Manifest.permission.BLUETOOTH_CONNECT)

            // Notification permission exists only from API 33. It goes into the same request, but
            // denying it does not block the scan.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                ) needed.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            ) needed.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        // When nothing is missing, onGranted runs synchronously and pendingScanAction is left
        // untouched.
        if (needed.isEmpty()) {
            onGranted()
        } else {
            // Stored before the launch so the callback can find it. A second call before the
            // result arrives replaces the earlier action.
            pendingScanAction = onGranted
            permissionLauncher.launch(needed.toTypedArray())
        }
    }
}
