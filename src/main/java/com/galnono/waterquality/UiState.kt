/*
 * Holds one immutable snapshot of connection, scanning, sensor, persistence, temperature-alarm and
 * polling state; fields change only by copying.
 */
package com.galnono.waterquality

/**
 * Defaults give a fresh start: disconnected, no devices or reading, alarm off at 25 °C, polling
 * every 240 seconds.
 */
data class UiState(
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
    val scannedDevices: List<ScannedDevice> = emptyList(),
    val sensorData: WaterQualityData? = null,
    val isScanning: Boolean = false,
    val bluetoothEnabled: Boolean = true,
    val persistIntervalMinutes: Long = 60,
    val lastPersistTime: Long = 0,
    // Temperature alarm
    val targetTempEnabled: Boolean = false,
    val targetTemp: Float = 25.0f,
    val tempAlertFired: Boolean = false,
    // Collection frequency (seconds)
    val pollIntervalSeconds: Long = 240
)
