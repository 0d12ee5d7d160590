package com.example.uwisviewer.track

// UI-friendly Wi-Fi signal snapshot.
data class WifiUiSnapshot(val ssid: String, val rssi: Int, val level: Int, val savedAtElapsed: Long)
