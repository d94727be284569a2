/*
 * Checks the dashboard's save timer and the history screen's range chips, building on the
 * connected sensor from SensorTest.
 */
package com.galnono.waterquality

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import com.galnono.waterquality.db.AppDatabase
import com.galnono.waterquality.db.ReadingEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.Duration

class HistoryTest : SensorTest() {

    /** The stats row of the chart with this title: value, label, value, label... */
    private fun stats(title: String) = compose.onNodeWithText(title).onParent().onChildren()
        .fetchSemanticsNodes().map { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }.drop(1)

    @Test fun firstReadingSavedAtOnceThenEachSaveInterval() {
        connectedSensor()
        compose.onNodeWithText("Last saved:", substring = true).assertExists()
        assertEquals(1, savedReadings().size)
        // The first frame is saved on connecting; after 59 minutes there is still one row, and the
        // second save falls due at 60.
        advance(Duration.ofMinutes(59))
        assertEquals(1, savedReadings().size)
        advance(Duration.ofMinutes(1))
        // The save reaches the database asynchronously, so the test waits for it instead of
        // asserting at once.
        compose.waitUntil(5_000) { savedReadings().size == 2 }
    }

    @Test fun historyChartsShowTheChosenRange() {
        connectedSensor(frame(temp = 360))
        val now = System.currentTimeMillis()
        runBlocking {
            // Readings 6, 7 and 8 hours old go straight into the database, all at 30.0 °C.
            for (hoursAgo in 6L..8L) AppDatabase.getInstance(app).readingDao().insert(
                ReadingEntity(timestamp = now - hoursAgo * 3_600_000, ph = 7f, ec = 900, tds = 200, orp = 700, chlorine = 2f, temperature = 30f, batteryPercent = 80)
            )
        }
        compose.onNodeWithText("History").performClick()
        // Eight entries means the stats row is rendered: four values, each followed by its label.
        compose.waitUntil(5_000) { stats("Temperature (°C)").size == 8 }

        // 5h leaves out the three older readings at 30.0 °C; Min and Max are the data's, not the axis's.
        assertEquals(listOf("36.0", "Min", "36.0", "Max", "36.0", "Latest", "1", "Points"), stats("Temperature (°C)"))
        compose.onNodeWithText("10h").performClick()
        // With 10h all four readings count: min 30.0 from the inserted rows, max and latest 36.0
        // from the live frame.
        assertEquals(listOf("30.0", "Min", "36.0", "Max", "36.0", "Latest", "4", "Points"), stats("Temperature (°C)"))

        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("Water Temperature (last 5h)") == 1 }
    }

    @Test fun settingsOpenFromHistory() {
        connectedSensor()
        compose.onNodeWithText("History").performClick()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Sensor Poll Interval").assertExists()
    }
}
