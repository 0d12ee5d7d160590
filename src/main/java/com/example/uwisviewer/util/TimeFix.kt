package com.example.uwisviewer.util

import java.time.Instant

object TimeFix {
    /** GPS+18s → echte UTC */
    fun deviceUnixToUtcInstant(deviceUnixSeconds: Long): Instant =
        Instant.ofEpochSecond(deviceUnixSeconds - GPS_MINUS_UTC_SECONDS)

    /**
     * Fixed offset: device second 100 becomes UTC second 82.
     */
    const val GPS_MINUS_UTC_SECONDS = 18L
}
