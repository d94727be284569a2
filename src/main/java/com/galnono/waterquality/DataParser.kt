/*
 * Reads fixed big-endian offsets of a sensor frame into WaterQualityData and scales the
 * fixed-point fields; bytes past the thirteenth are ignored.
 */
package com.galnono.waterquality

import java.nio.ByteBuffer

/**
 * Parses the frame read from characteristic FF02. This layout is the app's own definition of the
 * frame, big-endian: bytes 0-1 pH x100, 2-3 EC in µS/cm, 4-5 TDS in ppm, 6-7 ORP in mV (signed),
 * 8-9 free chlorine x10 in mg/L, 10-11 temperature x10 in °C (signed), 12 battery %.
 */
object DataParser {
    private const val FRAME_SIZE = 13

    /** Returns null for a frame shorter than 13 bytes. */
    fun parse(bytes: ByteArray): WaterQualityData? {
        if (bytes.size < FRAME_SIZE) return null
        val buffer = ByteBuffer.wrap(bytes)
        // The 0xFFFF mask reads a short as 0..65535: bytes 9C 40 give 40000, not -25536.
        fun unsigned(index: Int) = buffer.getShort(index).toInt() and 0xFFFF
        // ORP and temperature keep their sign: FF 88 gives -120 mV and FF E7 gives -2.5 °C.
        return WaterQualityData(
            ph = unsigned(0) / 100f,
            ec = unsigned(2),
            tds = unsigned(4),
            orp = buffer.getShort(6).toInt(),
            chlorine = unsigned(8) / 10f,
            temperature = buffer.getShort(10) / 10f,
            batteryPercent = bytes[12].toInt() and 0xFF
        )
    }
}
