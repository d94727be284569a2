/*
 * Drives the scan, connect, link-loss and reconnect paths through the UI, with Robolectric's
 * Bluetooth shadows acting as the sensor. The tests assert on screen text, the scanner shadow, the
 * ViewModel and saved preferences.
 */
package com.galnono.waterquality

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScanConnectTest : SensorTest() {

    @Test fun startOpensOnScanScreen() {
        launch()
        compose.onNodeWithText("Scan").assertIsDisplayed()
        assertEquals(0, compose.onAllNodesWithTextCount("Connecting..."))
    }

    @Test fun scanListsEachSensorOnceAndStopEndsIt() {
        val named = sensor("AA:BB:CC:00:00:01", "Pool")
        // The same device advertises twice with different signal strengths and must still be
        // listed once.
        advertise(named, -60)
        advertise(named, -70)
        advertise(sensor("AA:BB:CC:00:00:02", null))
        launch()
        compose.onNodeWithText("Scan").performClick()

        assertEquals(1, compose.onAllNodesWithTextCount("AA:BB:CC:00:00:01"))
        assertEquals(1, compose.onAllNodesWithTextCount("Pool"))
        assertEquals(1, compose.onAllNodesWithTextCount("AA:BB:CC:00:00:02"))
        // The unnamed sensor appears under this default name.
        assertEquals(1, compose.onAllNodesWithTextCount("BLE-YC01"))
        compose.onNodeWithText("Stop").performClick()
        compose.onNodeWithText("Scan").assertIsDisplayed()
        // After Stop the scanner shadow holds no active scan, and the ViewModel agrees.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
        scenario!!.onActivity { assertFalse(ViewModelProvider(it)[MainViewModel::class.java].uiState.value.isScanning) }
    }

    @Test fun scanWithBluetoothOffStaysIdle() {
        launch()
        // Bluetooth goes off after launch, so the tap finds it off and the button stays Scan.
        shadowOf(adapter).setEnabled(false)
        compose.onNodeWithText("Scan").performClick()
        compose.onNodeWithText("Scan").assertIsDisplayed()
    }

    @Test fun scanRunsWhenOnlyNotificationsAreRefused() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        advertise(sensor("AA:BB:CC:00:00:01", "BLE-YC01"))
        launch()
        compose.onNodeWithText("Scan").performClick()
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // Scan and connect are granted in setup, so only the notification permission is
            // requested.
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            // The denial is delivered by hand, and the scan must start anyway.
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        compose.waitForIdle()
        compose.onNodeWithText("Stop").assertIsDisplayed()
        compose.onNodeWithText("AA:BB:CC:00:00:01").assertIsDisplayed()
    }

    @Test fun tappingSensorConnectsAndShowsItsFrame() {
        // 745 shows as 7.45 and 365 as 36.5; the temperature appears more than once, hence
        // onFirst.
        connectedSensor(frame(ph = 745, temp = 365, battery = 87))
        compose.onNodeWithText("7.45").assertIsDisplayed()
        compose.onNodeWithText("Normal").assertIsDisplayed()
        compose.onAllNodesWithText("36.5").onFirst().assertIsDisplayed()
        compose.onNodeWithText("87%").assertIsDisplayed()
        // Connecting stores the address under the key the start-up reconnect reads.
        assertEquals("AA:BB:CC:00:00:01", prefs.getString("last_device_address", null))
    }

    @Test fun linkLostReturnsToScanScreen() {
        val (device, _) = connectedSensor()
        dropLink(device)
        compose.onNodeWithText("Scan").assertIsDisplayed()
        // Losing the link keeps the reading already saved.
        assertEquals(1, savedReadings().size)
    }

    @Test fun rememberedSensorReconnectsAtStart() {
        // commit writes synchronously, so the address is in place before the activity starts.
        prefs.edit().putString("last_device_address", "AA:BB:CC:00:00:09").commit()
        launch()
        compose.onNodeWithText("Connecting...").assertIsDisplayed()
        // The app connected by this address on start-up; linkUp answers on the GATT it opened, and
        // temp 281 shows as 28.1.
        linkUp(adapter.getRemoteDevice("AA:BB:CC:00:00:09"), frame(temp = 281))
        compose.onAllNodesWithText("28.1").onFirst().assertIsDisplayed()
    }
}
