/*
 * Runs once the fallback style has loaded and wires up the map screen. It builds the MapController
 * with the status line, pulse view and user-mark handlers, stores it in the activity, creates the
 * first MapBasemapManager, applies the basemap from preferences and calls onStyleReady. It then
 * sets up the layers button, places the camera, starts location updates, pushes static marks that
 * arrived early and hides the splash. The state it sets lives on the activity, where the network
 * callback and other handlers read it later. The controller is assigned before onStyleReady,
 * because that call normalizes the layer stack through it.
 */
package com.example.uwisviewer

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import androidx.preference.PreferenceManager
import com.example.uwisviewer.maps.DebugLayerHelper
import com.example.uwisviewer.maps.LayerOrchestrator
import com.example.uwisviewer.maps.MapBasemapManager
import com.example.uwisviewer.marks.UserMarksStore
import com.example.uwisviewer.ui.MapController
import com.example.uwisviewer.ui.MapsSettingsActivity
import com.example.uwisviewer.ui.ScaleBarView
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

internal class MainActivityInitMapClosure(
    private val activity: MainActivity,
    private val map: MapLibreMap
) : Function1<Style, Unit> {

    override fun invoke(style: Style) {
        val ctrl = MapController().apply {
            setSuppressInitialWorldView(true) // prevent early world fit
        }
        ctrl.init(style, map, activity.status, activity.applicationContext)
        ctrl.attachPulseView(activity.findViewById<View>(R.id.statusPulse))
        // Save and delete write the whole store to storage, then change only the affected mark on
        // the map.
        ctrl.setUserMarkUi(activity,
            onSave = { mark ->
                UserMarksStore.upsert(mark)
                UserMarksStore.save(activity)
                ctrl.updateUserMarkOnMap(mark)
            },
            onDelete = { id ->
                UserMarksStore.delete(id)
                UserMarksStore.save(activity)
                ctrl.removeUserMarkFromMap(id)
            }
        )
        activity.controller = ctrl
        activity.findViewById<ScaleBarView>(R.id.scaleBar).attachTo(map)
        activity.controller?.allowOneTimeAutoFit()

        // Ensure known anchors exist, then normalize on the next frame
        LayerOrchestrator.ensureAnchors(style)
        // Because this is posted, the layers added later in this closure are already in the style
        // when normalize runs.
        Handler(Looper.getMainLooper()).post {
            LayerOrchestrator.normalize(style)
        }

        // === Early basemap setup ===
        activity.basemapManager = MapBasemapManager(activity, style, activity.mapView)
        activity.basemapManager.ensureStackReady()
        activity.controller?.renderImportedTracks()
        // migrate previous pref if needed (SATELLITE/NONE/OSM → new key)
        activity.migrateBasemapPrefIfNeeded()

        // Apply resolved base
        activity.basemapManager.setBase(activity.resolveInitialBaseFromPrefs())
        activity.basemapManager.normalizeBasemapsUnderAnchorAndReapplyVisibility()
        // Normalize the controller's layer stack
        activity.mapObj?.getStyle { s -> activity.controller?.normalizeMapStack(s) }
        activity.onStyleReady(style)
        // Open the maps settings from the layers button
        activity.findViewById<ImageButton>(R.id.btnLayers).setOnClickListener {
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)

            // Prefer what the user is currently previewing
            val current: String =
                activity.lastPreviewMode ?: run {
                    val d = prefs.getString(PREF_BASEMAP_MODE, null)
                    if (d in listOf("osm", "satellite", "offline")) d!!
                    else when (prefs.getString("pref_base_map", "OSM")) {
                        "SATELLITE" -> "satellite"
                        "NONE"      -> "osm"
                        else        -> if (prefs.getBoolean("pref_map_satellite_default", false)) "satellite" else "osm"
                    }
                }

            activity.startActivity(
                Intent(activity, MapsSettingsActivity::class.java)
                    .putExtra(EXTRA_BASEMAP_MODE, current)
            )
        }



        // Center on user location (if known)
        val startLatLng = activity.pendingCenterLatLng
            ?: activity.bestLastKnownLocation()?.let { LatLng(it.latitude, it.longitude) }
        // pendingCenterLatLng takes precedence over the last known fix. Either way the camera
        // jumps there, auto-fit is switched off, and didCenterToUserAtStart stops the first
        // location update from centring again.
        if (startLatLng != null) {
            map.moveCamera(CameraUpdateFactory.newLatLng(startLatLng))
            activity.didCenterToUserAtStart = true
            activity.pendingCenterLatLng = null
            activity.controller?.markInitialViewSet()
            activity.controller?.setAutoFitEnabled(false)
            // draw user dot if enabled
            if (activity.showUserLocation && activity.hasFineLocationPermission()) {
                activity.controller?.updateUserLocation(startLatLng.longitude, startLatLng.latitude)
            }
            // allow one auto-fit
            activity.controller?.allowOneTimeAutoFit()
            LayerOrchestrator.ensureAnchors(style)
            LayerOrchestrator.normalize(style)
        } else {
            // With no start point the camera animates to a fixed position at zoom 11, and
            // didCenterToUserAtStart stays false so the first location fix can centre the map.
            map.animateCamera(
                CameraUpdateFactory.newLatLngZoom(LatLng(60.1670, 24.9400), 11.0)
            )
        }

        // Style dump for debug
        DebugLayerHelper.dumpStyleLayers(style)

        // Apply toggleable visuals/behavior
        activity.controller?.setUserLocationVisible(activity.showUserLocation)
        if (activity.showUserLocation && activity.hasFineLocationPermission()) {
            activity.startLocationUpdates()
        }

        // Push any pending static marks
        activity.pendingStaticMarks?.let { pts ->
            activity.controller?.setStaticMarks(pts)
            // Cleared once pushed; later setups reach the controller directly through onSetupEnd.
            activity.pendingStaticMarks = null
        }

        // Hide the splash shortly after
        activity.mapView.postDelayed({ activity.hideMapSplash() }, 120)
        // If a preview override is pending, (re)apply it now
        activity.applyPreviewModeIfPossible()
        // A final anchor and normalize pass after every layer from this closure has been added.
        activity.mapObj?.getStyle { s ->
            LayerOrchestrator.ensureAnchors(s)
            LayerOrchestrator.normalize(s)
        }
    }
}
