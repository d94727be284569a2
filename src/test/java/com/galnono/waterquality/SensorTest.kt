/*
 * Base class for the UI tests. Each test starts with Bluetooth on and the scan, connect and
 * notification permissions granted, then launches MainActivity through ActivityScenario. The
 * helpers play the sensor and run in order: sensor and advertise before launch, a Scan tap, a tap
 * on the address, then linkUp, which connectedSensor bundles. advance moves the main looper's
 * clock, and closeApp clears what would leak into the next test.
 */
package com.galnono.waterquality

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.SharedPreferences
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galnono.waterquality.db.AppDatabase
import com.galnono.waterquality.db.ReadingEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.nio.ByteBuffer
import java.time.Duration
import java.util.UUID

/**
 * Runs MainActivity under Robolectric with its Bluetooth shadows playing the BLE-YC01 sensor.
 */
@RunWith(AndroidJUnit4::class)
// At 600dp the framework's preferred dialog width (580dp) holds the settings dialog: at 320dp
// Robolectric re-measures the wider dialog window without end.
@Config(qualifiers = "sw600dp-w600dp-h1000dp")
abstract class SensorTest {
    /**
     * An empty rule, because ActivityScenario starts the activity, not the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    val app: Application = ApplicationProvider.getApplicationContext()
    val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * Mode 0 is MODE_PRIVATE; the name must be the app's own file, since the tests read
     * last_device_address from it.
     */
    val prefs: SharedPreferences = app.getSharedPreferences("ble_prefs", 0)
    var scenario: ActivityScenario<MainActivity>? = null

    @Before fun bluetoothOnAndGranted() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS
        )
    }

    @After fun closeApp() {
        scenario?.close()
        // Robolectric keeps static state between tests: the database and the factory that hands
        // the Application to MainViewModel are made anew for each test.
        (clearStatic(AppDatabase::class.java, "INSTANCE") as AppDatabase?)?.close()
        // clearStatic acts on the static field through get(null) and set(null, null), returning
        // the old value so the database can be closed.
        clearStatic(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance")
    }

    /** Sets a static field to null and returns what it held. */
    private fun clearStatic(type: Class<*>, field: String): Any? =
        type.getDeclaredField(field).apply { isAccessible = true }.let { it.get(null).also { _ -> it.set(null, null) } }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits for the first composition so the first assertion sees the screen.
        compose.waitForIdle()
    }

    fun sensor(address: String, name: String?): BluetoothDevice =
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    /** A scan result that reaches the app once Scan is tapped. */
    fun advertise(device: BluetoothDevice, rssi: Int = -60) =
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, rssi, 0L))

    /** The sensor's frame: pH x100, EC, TDS, ORP, chlorine x10, temperature x10, battery. */
    fun frame(ph: Int = 745, ec: Int = 1200, tds: Int = 250, orp: Int = 700, cl: Int = 20, temp: Int = 365, battery: Int = 87): ByteArray =
        ByteBuffer.allocate(13).putShort(ph.toShort()).putShort(ec.toShort()).putShort(tds.toShort())
            .putShort(orp.toShort()).putShort(cl.toShort()).putShort(temp.toShort()).put(battery.toByte()).array()

    /** Brings the link to [device] up, with FF02 holding [value]; returns the characteristic. */
    fun linkUp(device: BluetoothDevice, value: ByteArray): BluetoothGattCharacteristic {
        // The last GATT is the one the app opened most recently, since each connect opens a new
        // one.
        val gatt = shadowOf(device).bluetoothGatts.last()
        // These UUIDs must equal BleManager's, or discovery leaves the characteristic null and
        // nothing is read.
        val data = BluetoothGattCharacteristic(
            UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ
        )
        data.value = value
        val service = BluetoothGattService(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(data)
        shadowOf(gatt).addDiscoverableService(service)
        // The connected change makes the app discover services, which finds the service added
        // above and starts the first read.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        compose.waitForIdle()
        return data
    }

    /** Launches, scans, taps the sensor and brings its link up: the dashboard shows the frame. */
    fun connectedSensor(value: ByteArray = frame()): Pair<BluetoothDevice, BluetoothGattCharacteristic> {
        val device = sensor("AA:BB:CC:00:00:01", "BLE-YC01")
        advertise(device)
        launch()
        compose.onNodeWithText("Scan").performClick()
        compose.onNodeWithText("AA:BB:CC:00:00:01").performClick()
        val data = linkUp(device, value)
        // "Last saved" appearing shows the first reading reached the dashboard and the database.
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("Last saved", substring = true) > 0 }
        return device to data
    }

    /** Moves the test's clock on, running the polls and saves that fall due. */
    fun advance(duration: Duration) {
        // idleFor runs every main-looper task due within the duration, such as the delayed poll
        // and save runnables.
        shadowOf(Looper.getMainLooper()).idleFor(duration)
        compose.waitForIdle()
    }

    fun savedReadings(): List<ReadingEntity> = runBlocking { AppDatabase.getInstance(app).readingDao().getAll().first() }

    fun dropLink(device: BluetoothDevice) {
        // The disconnected change takes the app through its link-lost cleanup.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        compose.waitForIdle()
    }
}

/**
 * Counts matches instead of asserting, so it returns 0 when none exist and can serve as a
 * waitUntil condition.
 */
fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String, substring: Boolean = false) =
    onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().size
