package com.example.uwisviewer

import android.app.Application
import com.example.uwisviewer.maps.CustomTileRegistry
import org.maplibre.android.MapLibre
import org.maplibre.android.WellKnownTileServer

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        val appCtx = this

        // Read token from @string/maplibre_access_token
        MapLibre.getInstance(
            appCtx,
            getString(R.string.maplibre_access_token),
            WellKnownTileServer.MapLibre
        )

        // Register the custom tile protocol handlers
        CustomTileRegistry.installCustomProtocol(appCtx)
    }
}
