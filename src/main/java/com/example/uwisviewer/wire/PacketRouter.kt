package com.example.uwisviewer.wire

import android.util.Log
import com.example.uwisviewer.net.sum32SkipFirst4
import com.example.uwisviewer.util.TimeFix
import java.net.DatagramSocket
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Decodes the packets the buoy sends and hands them to the listeners.
 *
 * The UWIS protocol (UDP, all fields big-endian):
 * - The buoy listens on port 50000; the app listens on port 50001 (UwisForegroundService.APP_PORT).
 *   The buoy sends its replies and its stream to <address the app's packets came from>:50001.
 * - Header (16 bytes, buildPacket): checksum u32 = sum of bytes[4..end) truncated to 32 bit,
 *   unix time u32, nonce u32, payload length u16, flags u8 (bit 0 = ack requested), type u8.
 *   A packet whose length or checksum does not match is dropped.
 * - Encodings: coordinates i32 in 1e-7 degrees (0x80000000 = undefined); depth and pressure u16 in
 *   1/100 (m, mbar; 0xFFFF = undefined); temperature i16 in 1/100 °C (0x8000 = undefined);
 *   text Latin-1, zero-padded; device times u32 GPS-like (UTC + 18 s, TimeFix).
 *
 * App to buoy:
 * - 0x20 setup request (empty): the buoy answers with its setup items (0x21..0x25), then 0x2F.
 * - 0x26 setup upload begin (empty): the buoy forgets its setups; the items the app sends next
 *   (0x21..0x25, same layouts as below) are its new setups.
 * - 0x30 request start of dive, 0x31 request end of dive (empty): the buoy answers 0x32.
 * - 0x40 request alarm: alarm id u8, recipient mask 13 bytes (LSB of the first byte = diver 1,
 *   all bits set = all divers): the buoy answers 0x41.
 * - 0x81 dive-log request: start u32, end u32 (device times; 0 = from the start,
 *   0xFFFFFFFF = up to the latest), max packet size u16: the buoy answers 0x82, 0x83..., 0x84.
 * - 0xE0 auth request: level u8, password 16 bytes: the buoy answers 0xE1.
 *
 * Buoy to app:
 * - 0x10 diver info: diver id u8, lon i32, lat i32, depth u16, flags u8 (bit 0 = reliable).
 * - 0x11 buoy info: buoy index u8 (0 = main, 1..2 = support buoys), lon i32, lat i32.
 * - 0x12 dynamic mark position: mark id u8, lon i32, lat i32.
 * - 0x21 general setup (68 bytes, MasterSetupCodec); 0x22 diver setup (73 bytes, DiverSetupCodec).
 * - 0x23 static mark setup (27 bytes): id u8, lon i32, lat i32, depth u16, alias 16 bytes.
 * - 0x24 dynamic mark setup (31 bytes): as 0x23, then update interval u32 in ms.
 * - 0x25 alarm setup (51 bytes): id u8, priority u8, flags u8 (bit 0 = ack required),
 *   alias 16 bytes, description 32 bytes.
 * - 0x2F setup end: number of setup items sent u16.
 * - 0x32 dive status: u8 (1 = dive started, 0 = dive ended).
 * - 0x41 alarm sent: alarm id u8, sender diver id u8 (0 = the app), recipient mask 13 bytes.
 * - 0x82 dive-log header: device time u32, record count u32.
 * - 0x83 dive-log record: device time u32, entry type u8, entry payload:
 *   144 DeviceOn, 145 DeviceOff, 157 DiveEnded (empty); 156 DiveStarted: reason u8;
 *   158 DiverStartTime: diver id u8;
 *   148 BuoyInfo: lon, lat, support 1 lon, lat, support 2 lon, lat (i32 each),
 *   water temperature u16 (1/100 °C, 0xFFFF = undefined), connection code u8;
 *   150 DivePosition: diver id u8, lon i32, lat i32, depth u16, temperature i16, pressure u16.
 * - 0x84 dive-log end (empty).
 * - 0xE1 auth reply: ok u8 (1 = accepted), level u8.
 */
object PacketRouter {

    data class AlarmSetup(
        val alarmId: Int,
        val alias: String?,
        val description: String?,
        val priority: Int?,
        val requiresAck: Boolean
    )

    data class AlarmSentMsg(val alarmId: Int, val senderDiverId: Int, val recipientMask: ByteArray)

    /** Called on the receiving thread. */
    interface Listener {
        fun onDiverInfo(diverId: Int, lon: Double, lat: Double, depthMeters: Double?, reliable: Boolean) {}
        fun onBuoyInfo(buoyIndex: Int, lon: Double, lat: Double) {}
        fun onDynamicMarkPosition(markId: Int, lon: Double, lat: Double) {}
        fun onAlarmSetup(info: AlarmSetup) {}
        fun onAlarmSent(msg: AlarmSentMsg) {}
        /** A setup item (type 0x21..0x25) with its id (0 for the general setup) and a one-line summary. */
        fun onSetupItem(type: Int, id: Int, payload: ByteArray, summary: String) {}
        fun onSetupEnd(itemCount: Int) {}
        fun onAuthReply(ok: Boolean, level: Int) {}
        fun onDiveStatus(diving: Boolean) {}
    }

    const val HEADER_LEN = 16
    const val MASK_LEN = 13

    private val listeners = CopyOnWriteArrayList<Listener>()

    /** Receives the dive-log header, records and end. */
    @Volatile
    var diveLogListener: DiveLogListener? = null

    /** Binds send sockets to the buoy's Wi-Fi network when one is bound. */
    @Volatile
    var socketBinder: ((DatagramSocket) -> Unit)? = null

    fun addListener(l: Listener) {
        listeners.addIfAbsent(l)
    }

    fun removeListener(l: Listener) {
        listeners.remove(l)
    }

    /** Checks one received datagram and dispatches it; bad packets are dropped. */
    fun route(packet: ByteArray) {
        val b = ByteBuffer.wrap(packet)
        if (packet.size < HEADER_LEN || b.getInt(0) != sum32SkipFirst4(packet) ||
            (b.getShort(12).toInt() and 0xFFFF) != packet.size - HEADER_LEN
        ) {
            Log.w("UWIS/Router", "Dropped bad packet (${packet.size} bytes)")
            return
        }
        val type = packet[15].toInt() and 0xFF
        val p = ByteBuffer.wrap(packet, HEADER_LEN, packet.size - HEADER_LEN).slice()
        try {
            dispatch(type, p)
        } catch (e: RuntimeException) {
            Log.w("UWIS/Router", "Dropped packet of type $type: $e")
        }
    }

    private fun dispatch(type: Int, p: ByteBuffer) {
        when (type) {
            0x10 -> {
                val id = u8(p); val lon = coord(p); val lat = coord(p); val depth = u16x100(p)
                val reliable = (u8(p) and 1) == 1
                listeners.forEach { it.onDiverInfo(id, lon, lat, depth, reliable) }
            }
            0x11 -> { val i = u8(p); val lon = coord(p); val lat = coord(p); listeners.forEach { it.onBuoyInfo(i, lon, lat) } }
            0x12 -> { val i = u8(p); val lon = coord(p); val lat = coord(p); listeners.forEach { it.onDynamicMarkPosition(i, lon, lat) } }
            in 0x21..0x25 -> setupItem(type, ByteArray(p.remaining()).also { p.get(it) })
            0x2F -> { val n = u16(p); listeners.forEach { it.onSetupEnd(n) } }
            0x32 -> { val diving = u8(p) == 1; listeners.forEach { it.onDiveStatus(diving) } }
            0x41 -> {
                val msg = AlarmSentMsg(u8(p), u8(p), ByteArray(p.remaining()).also { p.get(it) })
                listeners.forEach { it.onAlarmSent(msg) }
            }
            0x82 -> { val t = u32(p); diveLogListener?.onDiveLogHeader(t, ByteArray(p.remaining()).also { p.get(it) }) }
            0x83 -> {
                val ts = TimeFix.deviceUnixToUtcInstant(u32(p))
                val entryType = u8(p)
                diveLogListener?.onDiveLogRecord(ts, entryType, ByteArray(p.remaining()).also { p.get(it) })
            }
            0x84 -> diveLogListener?.onDiveLogEnded()
            0xE1 -> { val ok = u8(p) == 1; val level = u8(p); listeners.forEach { it.onAuthReply(ok, level) } }
            else -> Log.d("UWIS/Router", "Unhandled type 0x%02X".format(type))
        }
    }

    // Keeps the directories up to date and tells the listeners
    private fun setupItem(type: Int, payload: ByteArray) {
        val p = ByteBuffer.wrap(payload)
        val id: Int
        val summary: String
        when (type) {
            0x21 -> {
                val m = MasterSetupCodec.decode(payload)
                id = 0
                summary = "${m.numDivers} divers, ${m.numStaticMarks} static, ${m.numDynamicMarks} dynamic marks"
            }
            0x22 -> {
                id = DiverSetupCodec.readDiverId(payload)
                val alias = DiverSetupCodec.readAlias(payload)
                DiverDirectory.setAlias(id, alias)
                DiverDirectory.setUnitSerial(id, DiverSetupCodec.readUnitSerial(payload))
                val name = "${DiverSetupCodec.readFirstName(payload).orEmpty()} ${DiverSetupCodec.readLastName(payload).orEmpty()}"
                summary = "#$id ${name.trim()}" + if (alias != null) " ($alias)" else ""
            }
            0x23, 0x24 -> {
                id = u8(p)
                val lon = coord(p); val lat = coord(p); val depth = u16x100(p); val alias = text(p, 16)
                val depthTxt = depth?.let { "depth=%.2f m".format(Locale.US, it) }
                if (type == 0x23) {
                    MarkDirectory.setStatic(id, lon, lat, alias, depth)
                    summary = alias + (depthTxt?.let { " ($it)" } ?: "")
                } else {
                    MarkDirectory.setDynamicMeta(id, lon, lat, alias, depth)
                    summary = "$alias (${u32(p)} ms" + (depthTxt?.let { ", $it)" } ?: ")")
                }
            }
            else -> {
                val info = decodeAlarmSetup(payload)
                id = info.alarmId
                summary = "#$id ${info.alias} (priority ${info.priority})"
                listeners.forEach { it.onAlarmSetup(info) }
            }
        }
        listeners.forEach { it.onSetupItem(type, id, payload, summary) }
    }

    /** Decodes an alarm setup payload (0x25). */
    fun decodeAlarmSetup(payload: ByteArray): AlarmSetup {
        val p = ByteBuffer.wrap(payload)
        val id = u8(p); val priority = u8(p); val ack = (u8(p) and 1) == 1
        return AlarmSetup(id, text(p, 16), text(p, 32), priority, ack)
    }

    private fun u8(b: ByteBuffer): Int = b.get().toInt() and 0xFF
    private fun u16(b: ByteBuffer): Int = b.short.toInt() and 0xFFFF
    private fun u32(b: ByteBuffer): Long = b.int.toLong() and 0xFFFF_FFFFL
    private fun coord(b: ByteBuffer): Double = b.int / 1e7
    private fun u16x100(b: ByteBuffer): Double? = u16(b).let { if (it == 0xFFFF) null else it / 100.0 }
    private fun text(b: ByteBuffer, len: Int): String =
        String(ByteArray(len).also { b.get(it) }, Charsets.ISO_8859_1).substringBefore('\u0000').trim()
}
