/*
 * Runs the water-quality screen by keeping one UiState flow filled first from the ble_prefs
 * settings and then from BleManager callbacks for found devices, connection changes and raw data
 * bytes. Each data packet is parsed by DataParser, shown, checked against the target temperature
 * and, if it is the first one, stored. While a device is connected, a repeating coroutine stores
 * the latest reading once per persist interval. init registers every callback before
 * tryAutoReconnect starts a connection, so events from that connection reach their handlers.
 */
package com.galnono.waterquality

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences

import androidx.core.app.NotificationCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.galnono.waterquality.db.AppDatabase
import com.galnono.waterquality.db.ReadingEntity
import com.galnono.waterquality.ui.TimeRange

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * The same id is used to create the channel and to build each alert, so every alert goes
         * into that channel.
         */
        private const val CHANNEL_ID = "temp_alert"
        /**
         * A fixed id means a new alert replaces one still on screen instead of stacking.
         */
        private const val NOTIFICATION_ID = 1001
    }

    private val bleManager = BleManager(application)
    private val prefs: SharedPreferences =
        application.getSharedPreferences("ble_prefs", Context.MODE_PRIVATE)
    private val db = AppDatabase.getInstance(application)
    private var persistJob: Job? = null
    private val notificationManager =
        application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * Every stored reading, as a flow built once from the DAO when this view model is created.
     */
    val readings: Flow<List<ReadingEntity>> = db.readingDao().getAll()

    // Readings from the last five hours, counted from each read of this property
    val temperatureHistory5h: Flow<List<ReadingEntity>> get() = db.readingDao()
        .getSince(System.currentTimeMillis() - TimeRange.HOURS_5.millis)

    /**
     * Set by the first parsed packet and never reset in this class, so only one reading per view
     * model life is stored on arrival; later storing comes from the persist timer.
     */
    private var hasPersistedOnOpen = false

    init {
        createNotificationChannel()
        // These defaults apply on first run: store every 60 minutes, alert off, target 25.0 °C,
        // poll every 240 seconds.
        val savedInterval = prefs.getLong("persist_interval_minutes", 60L)
        val tempEnabled = prefs.getBoolean("target_temp_enabled", false)
        val targetTemp = prefs.getFloat("target_temp", 25.0f)
        val pollSecs = prefs.getLong("poll_interval_seconds", 240L)
        _uiState.update {
            it.copy(
                persistIntervalMinutes = savedInterval,
                targetTempEnabled = tempEnabled,
                targetTemp = targetTemp,
                pollIntervalSeconds = pollSecs
            )
        }
        // BleManager takes milliseconds, so 240 s becomes 240000 ms.
        bleManager.setPollIntervalMs(pollSecs * 1000L)

        bleManager.setOnDeviceFound { device ->
            val scanned = ScannedDevice(
                name = device.name ?: "BLE-YC01",
                address = device.address,
                device = device
            )
            // A device can be reported more than once, but an address already in the list leaves
            // the state unchanged, so each address appears only once.
            _uiState.update { state ->
                if (state.scannedDevices.any { it.address == device.address }) state
                else state.copy(scannedDevices = state.scannedDevices + scanned)
            }
        }

        // A new connection re-arms the temperature alert and starts the store timer from zero.
        bleManager.setOnConnected {
            _uiState.update {
                it.copy(
                    connectionState = ConnectionState.CONNECTED,
                    tempAlertFired = false
                )
            }
            startPersistTimer()
        }

        bleManager.setOnDisconnected {
            // This stops periodic storing and clears sensorData, so no old reading is shown or
            // stored after the link drops.
            stopPersistTimer()
            _uiState.update {
                it.copy(
                    connectionState = ConnectionState.DISCONNECTED,
                    sensorData = null
                )
            }
        }

        bleManager.setOnData { bytes ->
            val data = DataParser.parse(bytes)
            // Packets that DataParser returns null for are dropped without changing any state.
            if (data != null) {
                _uiState.update { it.copy(sensorData = data) }
                if (!hasPersistedOnOpen) {
                    hasPersistedOnOpen = true
                    persistReading(data)
                }
                checkTemperatureAlert(data)
            }
        }

        tryAutoReconnect()
    }

    /**
     * Re-creating a channel with an existing id does not duplicate it, so this can run each time a
     * view model starts.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Temperature Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Alerts when water reaches target temperature"
        }
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * The alert fires at most once until a new connection or a settings change clears
     * tempAlertFired. For example, with a target of 25.0, readings of 24.8, 25.1 and 25.3 give one
     * alert, at 25.1.
     */
    private fun checkTemperatureAlert(data: WaterQualityData) {
        // This reads a single snapshot, and the target shown in the notification comes from it.
        val state = _uiState.value
        if (!state.targetTempEnabled || state.tempAlertFired) return
        if (data.temperature >= state.targetTemp) {
            _uiState.update { it.copy(tempAlertFired = true) }
            sendTempNotification(data.temperature, state.targetTemp)
        }
    }

    /**
     * The message shows one decimal, so 25.14 and 25.0 print as 25.1°C and 25.0°C.
     */
    private fun sendTempNotification(current: Float, target: Float) {
        val notification = NotificationCompat.Builder(getApplication(), CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Temperature Alert")
            .setContentText("Water reached %.1f°C (target: %.1f°C)".format(current, target))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun startPersistTimer() {
        // Any running loop is cancelled first, so only one timer stores readings at a time.
        stopPersistTimer()
        persistJob = viewModelScope.launch {
            while (true) {
                // The interval is read again each round, so 60 minutes gives a delay of 3,600,000
                // ms.
                val intervalMs = _uiState.value.persistIntervalMinutes * 60_000L
                delay(intervalMs)
                // When the delay ends, whatever reading is latest gets stored; nothing is stored
                // if no packet has arrived yet.
                val currentData = _uiState.value.sensorData
                if (currentData != null) {
                    persistReading(currentData)
                }
            }
        }
    }

    private fun stopPersistTimer() {
        persistJob?.cancel()
        persistJob = null
    }

    private fun persistReading(data: WaterQualityData) {
        // The insert runs in its own coroutine, so callers return at once, and lastPersistTime is
        // set only after the insert returns.
        viewModelScope.launch {
            db.readingDao().insert(
                ReadingEntity(
                    ph = data.ph, ec = data.ec, tds = data.tds,
                    orp = data.orp, chlorine = data.chlorine,
                    temperature = data.temperature,
                    batteryPercent = data.batteryPercent
                )
            )
            _uiState.update { it.copy(lastPersistTime = System.currentTimeMillis()) }
        }
    }

    /**
     * Saves and applies all four settings, re-arms the temperature alert and passes the poll rate
     * to BleManager right away.
     */
    fun updateSettings(minutes: Long, tempEnabled: Boolean, targetTemp: Float, pollSeconds: Long) {
        prefs.edit()
            .putLong("persist_interval_minutes", minutes)
            .putBoolean("target_temp_enabled", tempEnabled)
            .putFloat("target_temp", targetTemp)
            .putLong("poll_interval_seconds", pollSeconds)
            .apply()
        _uiState.update {
            it.copy(
                persistIntervalMinutes = minutes,
                targetTempEnabled = tempEnabled,
                targetTemp = targetTemp,
                tempAlertFired = false,
                pollIntervalSeconds = pollSeconds
            )
        }
        bleManager.setPollIntervalMs(pollSeconds * 1000L)
        // The timer restarts only when connected, so the new interval counts from now; when not
        // connected, the next connection starts it.
        if (_uiState.value.connectionState == ConnectionState.CONNECTED) {
            startPersistTimer()
        }
    }

    /**
     * Does nothing if no device was saved or Bluetooth is off, and leaves the state as it is.
     */
    private fun tryAutoReconnect() {
        val address = prefs.getString("last_device_address", null) ?: return
        if (!bleManager.isBluetoothEnabled()) return
        _uiState.update { it.copy(connectionState = ConnectionState.CONNECTING) }
        bleManager.connectByAddress(address)
    }

    private fun saveDevice(address: String, name: String) {
        prefs.edit()
            .putString("last_device_address", address)
            .putString("last_device_name", name)
            .apply()
    }

    fun startScan() {
        // When Bluetooth is off, only isScanning is cleared and connectionState stays as it was.
        if (!bleManager.isBluetoothEnabled()) {
            _uiState.update { it.copy(isScanning = false) }
            return
        }
        // The device list is emptied before each scan so results from an earlier scan are not
        // mixed in.
        _uiState.update {
            it.copy(
                connectionState = ConnectionState.SCANNING,
                scannedDevices = emptyList(),
                isScanning = true
            )
        }
        bleManager.startScan()
    }

    fun stopScan() {
        bleManager.stopScan()
        _uiState.update { it.copy(connectionState = ConnectionState.DISCONNECTED, isScanning = false) }
    }

    fun connectToDevice(device: ScannedDevice) {
        _uiState.update { it.copy(connectionState = ConnectionState.CONNECTING, isScanning = false) }
        // The device is saved before connecting, so tryAutoReconnect targets it next launch even
        // if this attempt fails.
        saveDevice(device.address, device.name)
        bleManager.connect(device.device)
    }

    fun disconnect() {
        bleManager.disconnect()
        stopPersistTimer()
        _uiState.update { it.copy(connectionState = ConnectionState.DISCONNECTED, sensorData = null) }
    }

    fun forgetDevice() {
        disconnect()
        // Only the remembered device is erased; the saved settings stay.
        prefs.edit().remove("last_device_address").remove("last_device_name").apply()
    }

    /**
     * When the view model is discarded, this stops the store timer, any scan and the connection.
     */
    override fun onCleared() {
        super.onCleared()
        stopPersistTimer()
        bleManager.stopScan()
        bleManager.disconnect()
    }
}
