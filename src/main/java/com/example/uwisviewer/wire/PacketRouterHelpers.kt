package com.example.uwisviewer.wire

object PacketRouterHelpers {
    /** A usable position: finite, on the globe, not the 0/0 of an empty fix. */
    fun isReasonableFix(lon: Double, lat: Double): Boolean =
        lon.isFinite() && lat.isFinite() && lon in -180.0..180.0 && lat in -90.0..90.0 &&
            !(lon == 0.0 && lat == 0.0)
}
