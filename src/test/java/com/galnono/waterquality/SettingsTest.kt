/*
 * Robolectric Compose tests for the settings dialog, built on helpers inherited from SensorTest
 * such as compose, prefs, connectedSensor, frame and advance. Each test seeds shared preferences
 * and connects a sensor, in that order. It then opens Settings, edits or dismisses the dialog, and
 * checks both the stored preferences and what the screen shows. The order of clicks matters,
 * because confirmation dialogs reuse the labels of the buttons that opened them.
 */
package com.galnono.waterquality

import android.app.NotificationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class SettingsTest : SensorTest() {

    private fun openSettings() = compose.onNodeWithText("Settings").performClick()

    /** The "Every" fields: 0 is the poll interval, 1 the save interval. */
    private fun every(index: Int) = compose.onAllNodesWithText("Every")[index]

    /**
     * commit() writes synchronously, so the 30-minute save interval is stored before
     * connectedSensor brings up the screen that reads it.
     */
    private fun savedAt30Minutes() = prefs.edit().putLong("persist_interval_minutes", 30).commit()

    @Test fun okSavesSettingsAndAppliesThemAtOnce() {
        savedAt30Minutes()
        val (_, data) = connectedSensor()
        compose.onNodeWithText("Interval: 30min", substring = true).assertExists()
        openSettings()
        // The poll field takes minutes here: "2" is stored as 120 seconds.
        every(0).performTextReplacement("2")
        every(1).performTextReplacement("1")
        // The second "Minutes" node is the save interval's unit selector; switching it to Hours
        // makes "1" mean 60 stored minutes.
        compose.onAllNodesWithText("Minutes")[1].performClick()
        compose.onNodeWithText("Hours").performClick()
        // The target-temperature switch is the only toggleable node, so one click enables it.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Target Temperature").performTextReplacement("30")
        compose.onNodeWithText("OK").performClick()

        assertEquals(120L, prefs.getLong("poll_interval_seconds", 0))
        assertEquals(60L, prefs.getLong("persist_interval_minutes", 0))
        assertTrue(prefs.getBoolean("target_temp_enabled", false))
        assertEquals(30f, prefs.getFloat("target_temp", 0f))
        compose.onNodeWithText("Interval: 1h", substring = true).assertExists()
        compose.onNodeWithText("Temperature (target: 30.0°C)").assertIsDisplayed()
        // The next read comes after the new 2-minute poll, not the old 4 minutes.
        data.value = frame(temp = 312)
        advance(Duration.ofSeconds(121))
        // Temperatures are given in tenths, so frame(temp = 312) shows as 31.2; onFirst is used
        // because the value can appear more than once.
        compose.onAllNodesWithText("31.2").onFirst().assertIsDisplayed()
    }

    @Test fun blankSaveIntervalIsRaisedToOnePoll() {
        savedAt30Minutes()
        connectedSensor()
        openSettings()
        // Ten minutes is 600 seconds, over the cap.
        every(0).performTextReplacement("10")
        every(1).performTextReplacement("")
        compose.onNodeWithText("OK").performClick()
        // The poll is capped at 295 s, and the save interval is at least that poll, in minutes.
        assertEquals(295L, prefs.getLong("poll_interval_seconds", 0))
        // The 295-second poll is 4.9 minutes, and the stored save interval is 5, so it is rounded
        // up.
        assertEquals(5L, prefs.getLong("persist_interval_minutes", 0))
        compose.onNodeWithText("Interval: 5min", substring = true).assertExists()
    }

    @Test fun cancelDiscardsEdits() {
        savedAt30Minutes()
        connectedSensor()
        openSettings()
        every(1).performTextReplacement("2")
        compose.onNodeWithText("Cancel").performClick()
        assertEquals(30L, prefs.getLong("persist_interval_minutes", 0))
        // The poll key stays absent, so Cancel wrote nothing at all.
        assertFalse(prefs.contains("poll_interval_seconds"))
        compose.onNodeWithText("Interval: 30min", substring = true).assertExists()
    }

    @Test fun disconnectAfterConfirmationKeepsHistoryAndSensor() {
        val (device, _) = connectedSensor()
        openSettings()
        compose.onNodeWithText("Disconnect").performClick()
        // The first Disconnect tap only opens a confirmation; onLast picks the dialog's Cancel,
        // not the one on the settings screen.
        compose.onAllNodesWithText("Cancel").onLast().performClick()
        compose.onNodeWithText("Disconnect Device").assertDoesNotExist()
        compose.onNodeWithText("Disconnect").performClick()
        // onLast picks the confirmation's Disconnect, not the settings button that opened it.
        compose.onAllNodesWithText("Disconnect").onLast().performClick()

        compose.onNodeWithText("Scan").assertIsDisplayed()
        // The most recent GATT connection for the device must be closed.
        assertTrue(shadowOf(shadowOf(device).bluetoothGatts.last()).isClosed)
        assertEquals(1, savedReadings().size)
        assertEquals("AA:BB:CC:00:00:01", prefs.getString("last_device_address", null))
    }

    @Test fun forgetDeletesSensorButKeepsSettings() {
        savedAt30Minutes()
        connectedSensor()
        openSettings()
        compose.onNodeWithText("Forget Device").performClick()
        // The confirmation's Forget button actually clears the sensor.
        compose.onNodeWithText("Forget").performClick()

        compose.onNodeWithText("Scan").assertIsDisplayed()
        assertFalse(prefs.contains("last_device_address"))
        assertFalse(prefs.contains("last_device_name"))
        assertEquals(30L, prefs.getLong("persist_interval_minutes", 0))
        // Relaunching with no stored address must land on Scan and never try to reconnect.
        scenario!!.close()
        launch()
        compose.onNodeWithText("Scan").assertIsDisplayed()
        assertEquals(0, compose.onAllNodesWithTextCount("Connecting..."))
    }

    @Test fun readingAtTargetPostsOneAlert() {
        prefs.edit().putBoolean("target_temp_enabled", true).putFloat("target_temp", 36.5f).commit()
        // 365 tenths matches the 36.5 target exactly.
        connectedSensor(frame(temp = 365))
        compose.onNodeWithText("Reached!").assertIsDisplayed()
        // After four more minutes there is still one notification, so a reading held at target
        // alerts only once.
        advance(Duration.ofMinutes(4))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, notifications.size)
    }
}
