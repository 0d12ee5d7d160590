/*
 * Reads and writes fields in place in a fixed 73-byte diver setup payload, at fixed offsets: four
 * ISO-8859-1 text fields null-padded to a set width, and single-byte ids and flags. Readers return
 * null when the array is too short or a text field is empty after trimming. Writers leave the
 * array untouched when it is shorter than DS_LEN. createDefaultPayload builds a fresh array that
 * the write methods can then fill.
 */
package com.example.uwisviewer.wire

import java.nio.charset.Charset

object DiverSetupCodec {
    private val CS: Charset = Charset.forName("ISO-8859-1")

    const val DS_LEN = 73

    // Offsets within the DS payload
    private const val OFF_FIRST_NAME = 6
    private const val LEN_FIRST_NAME = 20
    private const val OFF_LAST_NAME = 26
    private const val LEN_LAST_NAME = 20
    private const val OFF_UNIT_SERIAL = 46
    private const val LEN_UNIT_SERIAL = 16
    private const val OFF_DIVER_ID = 62
    private const val OFF_PAIR_DIVER_ID = 64
    private const val OFF_ALIAS = 67
    private const val LEN_ALIAS = 6

    // Creates a default DS payload (73 bytes)
    fun createDefaultPayload(diverId: Int): ByteArray {
        // Only the low byte of the id is stored, so 300 becomes 44. Visualization is the only
        // other field set non-zero, so every text field reads back as null.
        val buf = ByteArray(DS_LEN)
        // Keep other fields zero; set id
        buf[OFF_DIVER_ID] = (diverId and 0xFF).toByte()
        // role default 0
        buf[OFF_ROLE] = 0
        // pairDiverId default 0
        buf[OFF_PAIR_DIVER_ID] = 0
        // group id default 0
        buf[OFF_GROUP_ID] = 0
        // visualization default
        buf[OFF_VISUAL] = 1
        return buf
    }

    fun readFirstName(payload: ByteArray): String? = readIsoNullPadded(payload, OFF_FIRST_NAME, LEN_FIRST_NAME)
    fun readLastName(payload: ByteArray): String? = readIsoNullPadded(payload, OFF_LAST_NAME, LEN_LAST_NAME)
    fun readUnitSerial(payload: ByteArray): String? = readIsoNullPadded(payload, OFF_UNIT_SERIAL, LEN_UNIT_SERIAL)
    fun readAlias(payload: ByteArray): String? = readIsoNullPadded(payload, OFF_ALIAS, LEN_ALIAS)
    /**
     * Returns 0 both for a stored buddy id of 0 and when the array is too short to reach offset
     * 64.
     */
    fun readDiveBuddyId(payload: ByteArray): Int = if (payload.size > OFF_PAIR_DIVER_ID) (payload[OFF_PAIR_DIVER_ID].toInt() and 0xFF) else 0

    fun writeFirstName(payload: ByteArray, value: String) = writeIsoNullPadded(payload, OFF_FIRST_NAME, LEN_FIRST_NAME, value)
    fun writeLastName(payload: ByteArray, value: String) = writeIsoNullPadded(payload, OFF_LAST_NAME, LEN_LAST_NAME, value)
    fun writeUnitSerial(payload: ByteArray, value: String) = writeIsoNullPadded(payload, OFF_UNIT_SERIAL, LEN_UNIT_SERIAL, value)
    fun writeAlias(payload: ByteArray, value: String) = writeIsoNullPadded(payload, OFF_ALIAS, LEN_ALIAS, value)
    fun writeDiveBuddyId(payload: ByteArray, buddyId: Int) {
        if (payload.size < DS_LEN) return
        payload[OFF_PAIR_DIVER_ID] = (buddyId and 0xFF).toByte()
    }

    private fun readIsoNullPadded(buf: ByteArray, off: Int, len: Int): String? {
        if (buf.size < off + len) return null
        val slice = buf.copyOfRange(off, off + len)
        // Text ends at the first zero byte. A field filled to its full width has no terminator, so
        // the whole slice is decoded.
        val zeroIndex = slice.indexOf(0)
        val terminated = if (zeroIndex >= 0) slice.copyOfRange(0, zeroIndex) else slice
        val value = String(terminated, CS).trim()
        return value.ifEmpty { null }
    }

    private fun writeIsoNullPadded(buf: ByteArray, off: Int, len: Int, value: String) {
        if (buf.size < DS_LEN) return
        // Clear field
        for (i in 0 until len) buf[off + i] = 0
        // The value is trimmed and then cut to the field width, so writing "ABCDEFGH" as the alias
        // stores "ABCDEF" with no trailing zero. Characters outside ISO-8859-1 become the
        // charset's replacement byte.
        val bytes = value.trim().toByteArray(CS)
        val n = minOf(len, bytes.size)
        for (i in 0 until n) buf[off + i] = bytes[i]
        // remaining bytes stay zero (null padding)
    }

    // --- Helpers for id, role, group and visualization ---
    private const val OFF_ROLE = 63
    private const val OFF_VISUAL = 66

    fun writeDiverId(payload: ByteArray, diverId: Int) {
        if (payload.size < DS_LEN) return
        payload[OFF_DIVER_ID] = (diverId and 0xFF).toByte()
    }

    fun readDiverId(buf: ByteArray): Int = buf[OFF_DIVER_ID].toInt() and 0xFF

    private const val OFF_GROUP_ID = 65
}
