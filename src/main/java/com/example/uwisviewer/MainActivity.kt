package com.example.uwisviewer

import com.example.uwisviewer.maps.CustomMap
import com.example.uwisviewer.maps.MapBasemapManager

const val ACTION_PREVIEW_BASEMAP = "com.example.uwisviewer.maps.ACTION_PREVIEW_BASEMAP"
private const val DEBUG_LAYERS = true

private fun MapBasemapManager.addOrUpdate(m: CustomMap) {
    // Registers the map and shows it
    this.registerAndShow(m)
}
