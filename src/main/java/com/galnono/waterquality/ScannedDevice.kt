/*
 * One scan result: address identifies it, device is what gets connected.
 */
package com.galnono.waterquality

import android.bluetooth.BluetoothDevice

data class ScannedDevice(
    val name: String,
    val address: String,
    val device: BluetoothDevice
)
