/*
 * Checks DataParser's offsets and scaling, the null for a short frame, and which fields are
 * signed.
 */
package com.galnono.waterquality

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DataParserTest {
    /**
     * Lets bytes above 0x7F be written as Int literals; toByte wraps 0xE9 to -23.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test fun fullFrame() {
        // pH 7.45, EC 1500, TDS 750, ORP 680, chlorine 2.5, 36.5 °C, battery 90 %
        val data = DataParser.parse(bytes(0x02, 0xE9, 0x05, 0xDC, 0x02, 0xEE, 0x02, 0xA8, 0x00, 0x19, 0x01, 0x6D, 90))
        assertEquals(WaterQualityData(7.45f, 1500, 750, 680, 2.5f, 36.5f, 90), data)
    }

    @Test fun shortFrameIsNull() {
        // Twelve bytes is one short of a full frame.
        assertNull(DataParser.parse(ByteArray(12)))
    }

    @Test fun signedAndUnsignedFields() {
        // ORP -120 mV and -2.5 °C are signed; EC 40000 and battery 200 read unsigned.
        val data = DataParser.parse(bytes(0, 0, 0x9C, 0x40, 0, 0, 0xFF, 0x88, 0, 0, 0xFF, 0xE7, 200))!!
        assertEquals(-120, data.orp)
        assertEquals(-2.5f, data.temperature)
        assertEquals(40000, data.ec)
        assertEquals(200, data.batteryPercent)
    }
}
