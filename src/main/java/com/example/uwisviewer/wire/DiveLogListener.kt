package com.example.uwisviewer.wire

import java.time.Instant

/** Callback für Divelog-Header, -Einträge und -Ende. */
interface DiveLogListener {
    /**
     * The header gets raw device seconds, while records get an Instant.
     */
    fun onDiveLogHeader(deviceUnixSeconds: Long, headerPayload: ByteArray)
    fun onDiveLogRecord(tsUtc: Instant, entryType: Int, payload: ByteArray)
    fun onDiveLogEnded()
}
