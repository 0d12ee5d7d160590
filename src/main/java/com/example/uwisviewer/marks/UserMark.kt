package com.example.uwisviewer.marks

/** User-defined map marker (point of interest). */
data class UserMark(
    val id: Int,
    var lon: Double,
    var lat: Double,
    var alias: String?,
    var description: String?,
    var depthM: Double?
)
