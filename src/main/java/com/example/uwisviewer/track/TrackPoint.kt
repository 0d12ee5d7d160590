package com.example.uwisviewer.track

/** A single recorded point for a diver. */
data class TrackPoint(
    val tMillis: Long,
    val lat: Double,
    val lon: Double,
    val depthM: Double? // null = unknown
)
