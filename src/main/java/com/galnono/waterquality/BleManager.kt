/*
 * Wraps the platform BLE API for one sensor at a time. Scan results, connection changes and
 * service discovery arrive on binder threads and are posted to the main handler, where the
 * callbacks change gatt, dataCharacteristic and the poll chain. The expected order is to set
 * listeners, startScan, then connect. STATE_CONNECTED starts service discovery, discovery starts
 * polling, and each successful read hands its bytes to onData.
 */
package com.galnono.waterquality

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

/**
 * The BLE link to the sensor: scans, connects, then reads characteristic FF02 once at once and
 * then once every poll interval. Every callback is handed to its listener on the main thread.
 * The callers ask for the Bluetooth permissions first.
 */
@SuppressLint("MissingPermission")
class BleManager(private val context: Context) {

    companion object {
        private val SERVICE_UUID: UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb")
        private val DATA_UUID: UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb")
    }

    /**
     * Null on a device without the Bluetooth service; every call below then does nothing and
     * isBluetoothEnabled returns false.
     */
    private val adapter =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
    private val mainHandler = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    // Set once services are discovered; polling runs while it is not null.
    private var dataCharacteristic: BluetoothGattCharacteristic? = null
    private var pollIntervalMs = 240_000L

    /**
     * Each listener starts as a no-op and a setter replaces it, so there is one listener per
     * event.
     */
    private var onDeviceFound: (BluetoothDevice) -> Unit = {}
    private var onConnected: () -> Unit = {}
    private var onDisconnected: () -> Unit = {}
    private var onData: (ByteArray) -> Unit = {}

    fun setOnDeviceFound(callback: (BluetoothDevice) -> Unit) { onDeviceFound = callback }
    fun setOnConnected(callback: () -> Unit) { onConnected = callback }
    fun setOnDisconnected(callback: () -> Unit) { onDisconnected = callback }
    fun setOnData(callback: (ByteArray) -> Unit) { onData = callback }

    fun isBluetoothEnabled(): Boolean = adapter?.isEnabled == true

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Every advertisement is forwarded, so one device can be reported many times; nothing
            // here drops repeats.
            mainHandler.post { onDeviceFound(result.device) }
        }
    }

    fun startScan() {
        adapter?.bluetoothLeScanner?.startScan(scanCallback)
    }

    fun stopScan() {
        adapter?.bluetoothLeScanner?.stopScan(scanCallback)
    }

    fun connect(device: BluetoothDevice) {
        stopScan()
        // Closing the previous GATT first makes its late callbacks fail the identity check in
        // onConnectionStateChange.
        gatt?.close()
        gatt = device.connectGatt(context, false, gattCallback)
    }

    fun connectByAddress(address: String) {
        adapter?.getRemoteDevice(address)?.let { connect(it) }
    }

    fun setPollIntervalMs(ms: Long) {
        pollIntervalMs = ms
        // While polling, the next read waits the new interval.
        if (dataCharacteristic != null) {
            mainHandler.removeCallbacks(poll)
            // For example, during the 240 000 ms wait, setting 60 000 cancels the queued read and
            // the next one comes 60 s from now. While not polling, the value is only stored for
            // the next discovery.
            mainHandler.postDelayed(poll, pollIntervalMs)
        }
    }

    fun disconnect() {
        stopPolling()
        gatt?.disconnect()
        // gatt is cleared here, so a DISCONNECTED callback for this GATT fails the identity check
        // and an explicit disconnect never calls onDisconnected.
        gatt?.close()
        gatt = null
    }

    private val poll = object : Runnable {
        override fun run() {
            // Returning before the re-post ends the chain once stopPolling clears the field;
            // results arrive later through onCharacteristicRead.
            val characteristic = dataCharacteristic ?: return
            gatt?.readCharacteristic(characteristic)
            mainHandler.postDelayed(this, pollIntervalMs)
        }
    }

    private fun stopPolling() {
        mainHandler.removeCallbacks(poll)
        dataCharacteristic = null
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            mainHandler.post {
                // A GATT that was closed already hands on nothing, as on a device.
                if (gatt !== g) return@post
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        onConnected()
                        g.discoverServices()
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        // Polling stops before close, so no read is queued on a closed GATT, and
                        // gatt is null before the listener runs.
                        stopPolling()
                        g.close()
                        gatt = null
                        onDisconnected()
                    }
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            mainHandler.post {
                // Clearing first keeps a repeated discovery from starting a second chain; a
                // missing service or characteristic leaves the field null, so poll.run returns at
                // once and nothing is read.
                stopPolling()
                dataCharacteristic = g.getService(SERVICE_UUID)?.getCharacteristic(DATA_UUID)
                poll.run()
            }
        }

        override fun onCharacteristicRead(
            g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int
        ) {
            // API 33 and later hand the value in directly; failed reads are dropped while polling
            // goes on.
            if (status == BluetoothGatt.GATT_SUCCESS) mainHandler.post { onData(value) }
        }

        @Deprecated("Called below API 33")
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Older releases carry the value on the characteristic, so it is taken before posting
            // to the main thread.
            val value = characteristic.value
            if (status == BluetoothGatt.GATT_SUCCESS && value != null) mainHandler.post { onData(value) }
        }
    }
}
