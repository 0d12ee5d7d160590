/*
 * Converts a 68-byte big-endian master setup payload to and from MasterSetupModel. decode reads
 * coordinates for the master and two slaves, the water temperature, two 16-byte serials and
 * several one-byte counts and settings, and keeps a copy of the raw bytes in rawBasePayload.
 * encode starts from that copy, so bytes the model has no field for keep their decoded values, and
 * then overwrites each modeled field. An undefined coordinate is a sentinel value on the wire and
 * null in the model.
 */
package com.example.uwisviewer.wire

import java.nio.charset.Charset

object MasterSetupCodec {
    const val LEN = 68
    private const val SERIAL_LEN = 16
    private val ISO_8859_1: Charset = Charset.forName("ISO-8859-1")

    /**
     * This is Int.MIN_VALUE, the bytes 80 00 00 00 on the wire.
     */
    private const val UNDEFINED_COORD = 0x80000000.toInt()

    private const val OFF_LON_MASTER = 0
    private const val OFF_LAT_MASTER = 4
    private const val OFF_LON_SLAVE1 = 8
    private const val OFF_LAT_SLAVE1 = 12
    private const val OFF_LON_SLAVE2 = 16
    private const val OFF_LAT_SLAVE2 = 20
    private const val OFF_WATER_TEMP = 24
    private const val OFF_SLAVE1_SERIAL = 26
    private const val OFF_SLAVE2_SERIAL = 42
    private const val OFF_NUM_DIVERS = 61
    private const val OFF_NUM_STATIC_MARKS = 62
    private const val OFF_NUM_DYNAMIC_MARKS = 63
    private const val OFF_SALT_PPT = 65
    private const val OFF_SYSTEM_OPTIONS = 66
    private const val OFF_DIVER_MAX_SPEED = 67

    fun decode(payload: ByteArray): MasterSetupModel {
        // Longer payloads are accepted, and the copy below drops bytes past LEN.
        require(payload.size >= LEN) { "MasterSetup too short: ${payload.size}" }

        val model = MasterSetupModel(
            longitudeMaster = readCoordOrNull(payload, OFF_LON_MASTER),
            latitudeMaster = readCoordOrNull(payload, OFF_LAT_MASTER),

            longitudeSlave1 = readCoordOrNull(payload, OFF_LON_SLAVE1),
            latitudeSlave1 = readCoordOrNull(payload, OFF_LAT_SLAVE1),

            longitudeSlave2 = readCoordOrNull(payload, OFF_LON_SLAVE2),
            latitudeSlave2 = readCoordOrNull(payload, OFF_LAT_SLAVE2),

            waterTempCentiCelsius = readU16(payload, OFF_WATER_TEMP),

            slave1Serial = readCharArrayOrNull(payload, OFF_SLAVE1_SERIAL, SERIAL_LEN),
            slave2Serial = readCharArrayOrNull(payload, OFF_SLAVE2_SERIAL, SERIAL_LEN),

            numDivers = readU8(payload, OFF_NUM_DIVERS),
            numStaticMarks = readU8(payload, OFF_NUM_STATIC_MARKS),
            numDynamicMarks = readU8(payload, OFF_NUM_DYNAMIC_MARKS),
            saltPpt = readU8(payload, OFF_SALT_PPT),
            systemOptions = readU8(payload, OFF_SYSTEM_OPTIONS),
            diverMaxSpeed = readU8(payload, OFF_DIVER_MAX_SPEED)
        )
        model.rawBasePayload = payload.copyOf(LEN)
        return model
    }

    fun encode(model: MasterSetupModel): ByteArray {
        // Without a prior decode, the unmodeled bytes (58 to 60 and 64) are zero. copyOf(LEN) also
        // pads a shorter stored array with zeros.
        val out = model.rawBasePayload?.copyOf(LEN) ?: ByteArray(LEN)

        writeCoordOrUndefined(out, OFF_LON_MASTER, model.longitudeMaster)
        writeCoordOrUndefined(out, OFF_LAT_MASTER, model.latitudeMaster)

        writeCoordOrUndefined(out, OFF_LON_SLAVE1, model.longitudeSlave1)
        writeCoordOrUndefined(out, OFF_LAT_SLAVE1, model.latitudeSlave1)

        writeCoordOrUndefined(out, OFF_LON_SLAVE2, model.longitudeSlave2)
        writeCoordOrUndefined(out, OFF_LAT_SLAVE2, model.latitudeSlave2)

        writeU16(out, OFF_WATER_TEMP, model.waterTempCentiCelsius)

        writeCharArray(out, OFF_SLAVE1_SERIAL, SERIAL_LEN, model.slave1Serial)
        writeCharArray(out, OFF_SLAVE2_SERIAL, SERIAL_LEN, model.slave2Serial)

        writeU8(out, OFF_NUM_DIVERS, model.numDivers)
        writeU8(out, OFF_NUM_STATIC_MARKS, model.numStaticMarks)
        writeU8(out, OFF_NUM_DYNAMIC_MARKS, model.numDynamicMarks)
        writeU8(out, OFF_SALT_PPT, model.saltPpt)
        writeU8(out, OFF_SYSTEM_OPTIONS, model.systemOptions)
        writeU8(out, OFF_DIVER_MAX_SPEED, model.diverMaxSpeed)

        return out
    }

    private fun readU8(src: ByteArray, off: Int): Int =
        src[off].toInt() and 0xFF

    /**
     * Keeps only the low byte, so 300 is stored as 44 and reads back as 44.
     */
    private fun writeU8(dst: ByteArray, off: Int, value: Int) {
        dst[off] = (value and 0xFF).toByte()
    }

    private fun readU16(src: ByteArray, off: Int): Int =
        ((src[off].toInt() and 0xFF) shl 8) or (src[off + 1].toInt() and 0xFF)

    /**
     * Most significant byte first: 1850 becomes 0x07 then 0x3A, and readU16 returns it as an
     * unsigned value from 0 to 65535.
     */
    private fun writeU16(dst: ByteArray, off: Int, value: Int) {
        dst[off] = ((value ushr 8) and 0xFF).toByte()
        dst[off + 1] = (value and 0xFF).toByte()
    }

    /**
     * Shifting the first byte left by 24 puts its top bit in the sign bit, so the result is signed
     * without extra handling.
     */
    private fun readI32(src: ByteArray, off: Int): Int =
        ((src[off].toInt() and 0xFF) shl 24) or
                ((src[off + 1].toInt() and 0xFF) shl 16) or
                ((src[off + 2].toInt() and 0xFF) shl 8) or
                (src[off + 3].toInt() and 0xFF)

    private fun writeI32(dst: ByteArray, off: Int, value: Int) {
        dst[off] = ((value ushr 24) and 0xFF).toByte()
        dst[off + 1] = ((value ushr 16) and 0xFF).toByte()
        dst[off + 2] = ((value ushr 8) and 0xFF).toByte()
        dst[off + 3] = (value and 0xFF).toByte()
    }

    private fun readCoordOrNull(src: ByteArray, off: Int): Int? {
        val v = readI32(src, off)
        return if (v == UNDEFINED_COORD) null else v
    }

    private fun writeCoordOrUndefined(dst: ByteArray, off: Int, value: Int?) {
        writeI32(dst, off, value ?: UNDEFINED_COORD)
    }

    private fun readCharArrayOrNull(src: ByteArray, off: Int, len: Int): String? {
        // A zero first byte means no value. Otherwise the text runs to the first zero byte, or the
        // full width if there is none, and is trimmed. A blank result also gives null.
        if (src[off] == 0.toByte()) return null
        val raw = src.copyOfRange(off, off + len)
        val zero = raw.indexOf(0)
        val trimmed = if (zero >= 0) raw.copyOf(zero) else raw
        return String(trimmed, ISO_8859_1).trim().ifBlank { null }
    }

    private fun writeCharArray(dst: ByteArray, off: Int, len: Int, value: String?) {
        // The field is zeroed before the copy, so a shorter new value leaves no trace of the old
        // one. A value of exactly 16 bytes fills the field with no terminator, and a longer one is
        // cut to 16 bytes. Unlike the diver setup writer, this one doesn't trim the value.
        for (i in 0 until len) dst[off + i] = 0
        if (!value.isNullOrEmpty()) {
            val raw = value.toByteArray(ISO_8859_1)
            System.arraycopy(raw, 0, dst, off, minOf(len, raw.size))
        }
    }
}
