package com.example.uwisviewer.wire

object PacketRouterHelpers {
    fun isReasonableFix(lon: Double, lat: Double): Boolean {
        TODO("Buoy link: UwisForegroundService, PacketRouter, SetupStore and the buoy stand-in")
    }
}
