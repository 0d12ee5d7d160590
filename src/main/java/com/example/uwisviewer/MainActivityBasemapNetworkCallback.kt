/*
 * Rebuilds the basemaps on the UI thread the first time a default network becomes available. It
 * sets the activity's once-only flag first; then, with the loaded style, it migrates the basemap
 * preference, creates a fresh MapBasemapManager, sets the base from preferences, reorders the
 * basemaps, hides the offline fallback layers and calls onStyleReady. Its state lives on the
 * activity, so later network events find the flag set and do nothing, and onLost does nothing.
 */
package com.example.uwisviewer

import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import com.example.uwisviewer.maps.MapBasemapManager
import org.maplibre.android.maps.MapLibreMap

class MainActivityBasemapNetworkCallback internal constructor(
    private val activity: MainActivity,
    private val map: MapLibreMap
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        activity.runOnUiThread {
            if (activity.basemapUpgradedAfterOfflineStart) return@runOnUiThread
            activity.basemapUpgradedAfterOfflineStart = true

            map.getStyle { style ->
                activity.applyBasemapFromPrefs()
                activity.basemapManager = MapBasemapManager(activity, style, activity.mapView)
                activity.basemapManager.ensureStackReady()
                activity.basemapManager.setBase(activity.resolveInitialBaseFromPrefs())
                activity.basemapManager.normalizeBasemapsUnderAnchorAndReapplyVisibility()
                activity.hideFallback(style)

                Log.d("MAPDB", "About to dump basemap state (online ready)")
                activity.dumpBasemapState(style, "MAPDB")
                // Normalize the controller's layer stack, then report the style as ready
                activity.mapObj?.getStyle { st -> activity.controller?.normalizeMapStack(st) }
                activity.onStyleReady(style)

                Log.d("MAPDB", "About to dump basemap state (online ready)")
                activity.dumpBasemapState(style, "MAPDB")
            }
        }
    }

    override fun onLost(network: Network) {}
}
