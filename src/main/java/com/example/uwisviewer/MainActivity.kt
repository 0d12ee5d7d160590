package com.example.uwisviewer

import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.uwisviewer.maps.CustomMap
import com.example.uwisviewer.maps.MapBasemapManager
import com.example.uwisviewer.ui.MapController
import com.example.uwisviewer.wire.AlarmEvent
import com.example.uwisviewer.wire.MarkDirectory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

const val ACTION_PREVIEW_BASEMAP = "com.example.uwisviewer.maps.ACTION_PREVIEW_BASEMAP"
private const val DEBUG_LAYERS = true

private fun MapBasemapManager.addOrUpdate(m: CustomMap) {
    // Registers the map and shows it
    this.registerAndShow(m)
}

class MainActivity : AppCompatActivity() {

    data class QueuedAlarm(val event: AlarmEvent, val seq: Long)

    internal lateinit var status: TextView
    internal lateinit var mapView: MapView
    internal var mapObj: MapLibreMap? = null
    internal var controller: MapController? = null
    internal lateinit var basemapManager: MapBasemapManager
    internal var lastPreviewMode: String? = null
    internal var pendingCenterLatLng: LatLng? = null
    internal var pendingStaticMarks: List<MarkDirectory.StaticMark>? = null
    internal var showUserLocation = true
    internal var basemapUpgradedAfterOfflineStart = false
    internal var didCenterToUserAtStart = false
    internal val mainHandler: Handler by lazy(MainActivityMainHandlerClosure2)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }

    internal fun applyBasemapFromPrefs() {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }

    internal fun resolveInitialBaseFromPrefs(): MapBasemapManager.Base {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }

    internal fun migrateBasemapPrefIfNeeded() {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }

    internal fun hideFallback(style: Style) {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }

    internal fun dumpBasemapState(style: Style, tag: String) {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }

    internal fun onStyleReady(style: Style) {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }

    internal fun bestLastKnownLocation(): Location? {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }

    internal fun hasFineLocationPermission(): Boolean {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }

    internal fun startLocationUpdates() {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }

    internal fun hideMapSplash() {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }

    internal fun applyPreviewModeIfPossible() {
        TODO("Main screen, part 1: MainActivity start, map, basemaps, licence gate, controls, user marks, and the README's start")
    }
}
