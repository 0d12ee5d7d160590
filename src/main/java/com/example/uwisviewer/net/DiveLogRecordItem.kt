package com.example.uwisviewer.net

import com.example.uwisviewer.export.DeviceLogExporter.ExportLogItem
import com.example.uwisviewer.export.DeviceLogExporter.ExportLogItem.Type
import com.example.uwisviewer.util.TimeFix
import java.nio.ByteBuffer
import java.time.Instant

/** Turns one dive-log record (entry layouts in PacketRouter's KDoc) into an export item; undefined values become null. */
internal fun exportLogItem(tsUtc: Instant, entryType: Int, payload: ByteArray): ExportLogItem {
    // ByteBuffer reads big-endian by default, so every multi-byte field is read in that order.
    val b = ByteBuffer.wrap(payload)
    fun u8() = b.get().toInt() and 0xFF
    fun u16() = b.short.toInt() and 0xFFFF
    // Int.MIN_VALUE marks an undefined coordinate. Other values are 1e-7 degrees, e.g. 123456789 →
    // 12.3456789.
    fun coord() = b.int.let { if (it == Int.MIN_VALUE) null else it / 1e7 }
    // deviceUnix is the UTC epoch second shifted by TimeFix.GPS_MINUS_UTC_SECONDS.
    val item = ExportLogItem(Type.Other, tsUtc, msgTypeId = entryType, deviceUnix = tsUtc.epochSecond + TimeFix.GPS_MINUS_UTC_SECONDS)
    // An unknown entry type keeps Type.Other with only the timestamps set.
    return when (entryType) {
        144 -> item.copy(type = Type.DeviceOn)
        145 -> item.copy(type = Type.DeviceOff)
        157 -> item.copy(type = Type.DiveEnded)
        156 -> item.copy(type = Type.DiveStarted, meta = mapOf("reason" to u8().toString()))
        158 -> u8().let { item.copy(type = Type.DiverStartTime, diverId = it, meta = mapOf("diverId" to "$it")) }
        148 -> {
            // Fields are read in payload order, so reordering these calls shifts every later
            // field.
            val lon = coord(); val lat = coord()
            // Undefined support-buoy coordinates are left out of meta, not stored as null.
            val meta = listOf("s1_lon", "s1_lat", "s2_lon", "s2_lat")
                .mapNotNull { key -> coord()?.let { key to it.toString() } }.toMap() +
                mapOf("water_temp_x100" to u16().toString(), "conn" to u8().toString())
            item.copy(type = Type.BuoyInfo, lon = lon, lat = lat, meta = meta)
        }
        150 -> {
            val diverId = u8(); val lon = coord(); val lat = coord()
            // 0xFFFF means undefined. Depth is in 1/100 m, e.g. 1234 → 12.34 m.
            val depth = u16().takeIf { it != 0xFFFF }?.let { it / 100f }
            // Temperature is signed, so it is read as a short, with Short.MIN_VALUE meaning
            // undefined.
            val temp = b.short.takeIf { it != Short.MIN_VALUE }?.let { it / 100f }
            val pressure = u16().takeIf { it != 0xFFFF }?.let { it / 100f }
            item.copy(type = Type.DivePosition, diverId = diverId, lon = lon, lat = lat,
                depthM = depth, temperatureC = temp, pressure = pressure)
        }
        else -> item
    }
}
