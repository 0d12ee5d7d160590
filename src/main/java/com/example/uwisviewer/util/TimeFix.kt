package com.example.uwisviewer.util

import java.time.Instant

object TimeFix {
    /** GPS+18s → echte UTC */
    fun deviceUnixToUtcInstant(deviceUnixSeconds: Long): Instant =
        Instant.ofEpochSecond(deviceUnixSeconds - 18)

    private const val GPS_MINUS_UTC_SECONDS = 18L
}
