package com.example.uwisviewer.track

/** Taucher-ID + (optional) Alias als Schlüssel. */
data class DiverKey(val id: Int, val alias: String)
