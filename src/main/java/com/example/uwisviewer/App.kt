package com.example.uwisviewer

import android.app.Application
import com.example.uwisviewer.maps.CustomTileRegistry
import com.example.uwisviewer.marks.UserMarksStore
import com.example.uwisviewer.track.TrackLogger
import org.maplibre.android.MapLibre
import org.maplibre.android.WellKnownTileServer

/**
 * Runs before any screen. MapLibre must be set up before a MapView is inflated, and the tile
 * protocol handlers before a style asks for their tiles.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Read token from @string/maplibre_access_token
        MapLibre.getInstance(
            this,
            getString(R.string.maplibre_access_token),
            WellKnownTileServer.MapLibre
        )

        // Register the custom tile protocol handlers
        CustomTileRegistry.installCustomProtocol(this)

        // Track logger (autosave as set on the Logs screen) and user marks, ready for every screen
        TrackLogger.init(this, getSharedPreferences("uwis_prefs", MODE_PRIVATE).getBoolean("autosave_enabled", true))
        // Autosave defaults to on when the Logs screen never stored a choice.
        UserMarksStore.load(this)
    }
}
