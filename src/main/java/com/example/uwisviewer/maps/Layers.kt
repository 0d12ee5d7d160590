package com.example.uwisviewer.maps

/**
 * Central map of on-screen layer ids so we can anchor new overlays.
 */
object Layers {
    // Background
    const val BG_LYR: String = "background"
    const val OFFLINE_BG_LYR: String = "offline-bg"

    // Offline pack
    const val OFFLINE_COAST_LYR: String = "offline-ne-coast-lyr"
    const val OFFLINE_ADMIN_LYR: String = "offline-ne-admin-lyr"

    // Anchors
    const val BASEMAPS_ANCHOR_LYR: String = "uwis-basemap-anchor-lyr"   // basemaps go BELOW this
    const val CUSTOM_ANCHOR_LYR:   String = "uwis-custom-anchor-lyr"    // customs below this

    // Layer prefixes (middle band)
    val MIDDLE_PREFIXES = listOf("custom-lyr-", "uwis-import-lyr-")

    // Explicit UWIS ids, bottom->top
    val UWIS_IDS_BOTTOM_TO_TOP = listOf(
        "", // sentinel to anchor "above background"
        "uwis-static-icon",
        "uwis-static-label",
        "uwis-dyn-icon",
        "uwis-dyn-label",
        "uwis-diver-tracks-halo",
        "uwis-diver-tracks-lyr",
        "uwis-divers-circles",
        "uwis-divers-num",
        "uwis-divers-depth",
        "uwis-buoys-circles",     // buoy dot/label
        "uwis-buoys-labels",
        "uwis-edit-buoy-label",
        "uwis-user-loc-stroke",   // user location ring
        "uwis-user-loc-fill",
        "uwis-user-icon",         // user icon
        "uwis-user-label",        // user label
        "uwis-divers-alert"
    )
}
