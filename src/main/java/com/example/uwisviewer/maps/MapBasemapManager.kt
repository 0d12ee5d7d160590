/*
 * Keeps two online raster basemaps (street tiles and satellite imagery) and any number of custom
 * tile maps in the map style, adding sources and layers on demand and switching which is visible.
 * Public mutators route their work through onUi, so style changes run on the main looper: inline
 * when already there, posted otherwise. Basemap layers go below the basemap anchor and custom
 * layers below the custom anchor through LayerOrchestrator, which is also asked to normalize the
 * stack after changes. currentBase drives applyBaseVisibility, and activeById remembers the ids of
 * custom maps shown through registerAndShow so remove, forceHide and setOpacity can find them.
 */
package com.example.uwisviewer.maps

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.TileSet

/**
 * Manages the basemap raster layers (OSM, satellite) and custom tile maps.
 *
 *   • Basemaps are placed below the basemap anchor, custom maps below the custom anchor.
 *   • All style mutations happen on the main thread. If called off-main,
 *     the work is posted to a Handler on the main looper.
 */
class MapBasemapManager(
    private val context: Context,
    private val style: Style,
    val mapView: MapView
) {
    /**
     * Only SATELLITE is tested in applyBaseVisibility, so OFFLINE shows the same street layer as
     * OSM.
     */
    enum class Base { OSM, SATELLITE, OFFLINE }

    // ---- Constants ----
    private val OSM_SRC = "osm-xyz-src"
    private val OSM_LYR = "online-xyz-lyr"
    private val SAT_SRC = "sat-xyz-src"
    private val SAT_LYR = "sat-xyz-lyr"

    /**
     * Target for work posted from background threads by onUi.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Read by applyBaseVisibility; only changed inside setBase's main-thread block.
     */
    private var currentBase: Base = Base.OSM

    // Custom tracking
    private val activeById = mutableMapOf<String, Pair<String, String>>() // customId -> (lyrId, srcId)
    /**
     * Fallback ids used when a custom id is not tracked in activeById; they must match the ids
     * registerAndShow builds.
     */
    private fun lyrIdFor(id: String) = "custom-lyr-$id"
    private fun srcIdFor(id: String) = "custom-src-$id"

    private inline fun onUi(crossinline block: () -> Unit) {
        // Posted blocks run later in posting order, so callers off the main thread return before
        // the style has changed.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post { block() }
    }

    // ---------- Public API ----------
    fun ensureStackReady() {
        onUi {
            LayerOrchestrator.ensureAnchors(style)
            // Sources and layers must exist first, because applyBaseVisibility silently skips
            // layers it cannot find.
            ensureBasemapSourcesAndLayers()
            applyBaseVisibility()
            LayerOrchestrator.requestNormalize(style)
        }
    }

    fun setBase(base: Base) {
        onUi {
            LayerOrchestrator.ensureAnchors(style)
            ensureBasemapSourcesAndLayers()
            // Set inside the block so the value and the visibility it drives change together on
            // the main thread.
            currentBase = base
            applyBaseVisibility()
            LayerOrchestrator.requestNormalize(style)
            // Requests a redraw now and again after the view's next queued message.
            mapView.postInvalidateOnAnimation()
            mapView.post { mapView.postInvalidateOnAnimation() }
        }
    }

    // ---------- Internals ----------
    private fun ensureBasemapSourcesAndLayers() {
        // Each source and layer is checked separately, so a layer that went missing is re-added
        // against an existing source; the source is always added before the layer that names it.
        if (style.getSource(OSM_SRC) == null) {
            val tileSet = TileSet("2.2.0", "https://tile.openstreetmap.org/{z}/{x}/{y}.png")
            style.addSource(RasterSource(OSM_SRC, tileSet, 256))
        }
        if (style.getLayer(OSM_LYR) == null) addBelowBasemapAnchor(RasterLayer(OSM_LYR, OSM_SRC))

        if (style.getSource(SAT_SRC) == null) {
            val tileSet = TileSet(
                "2.2.0",
                "https://services.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}"
            )
            style.addSource(RasterSource(SAT_SRC, tileSet, 256))
        }
        if (style.getLayer(SAT_LYR) == null) addBelowBasemapAnchor(RasterLayer(SAT_LYR, SAT_SRC))
    }

    private fun addBelowBasemapAnchor(layer: Layer) {
        LayerOrchestrator.addOrPlaceBelow(style, layer, anchorId = Layers.BASEMAPS_ANCHOR_LYR, mainHandler = mainHandler)
    }

    private fun applyBaseVisibility() {
        // Example: currentBase OFFLINE gives useSat false, so the street layer is visible at
        // opacity 1 and the satellite layer is hidden at 0.
        val useSat = currentBase == Base.SATELLITE

        style.getLayerAs<RasterLayer>(OSM_LYR)?.setProperties(
            PropertyFactory.visibility(if (useSat) "none" else "visible"),
            PropertyFactory.rasterOpacity(if (useSat) 0f else 1f)
        )
        style.getLayerAs<RasterLayer>(SAT_LYR)?.setProperties(
            PropertyFactory.visibility(if (useSat) "visible" else "none"),
            PropertyFactory.rasterOpacity(if (useSat) 1f else 0f)
        )
    }

    // Custom registry glue
    fun listActiveCustomIds(): Set<String> = activeById.keys.toSet()

    fun registerAndShow(m: CustomMap) {
        onUi {
            val lyrId = lyrIdFor(m.id)
            val srcId = srcIdFor(m.id)

            // Ensure protocol + registry are set up
            CustomTileRegistry.installCustomProtocol(context)
            CustomTileRegistry.registerIfMissing(m)

            // Source (load-time)
            if (style.getSource(srcId) == null) {
                val urlTemplate = "uwis://tile/${m.id}/{z}/{x}/{y}.png"
                val tileSet = TileSet("2.2.0", urlTemplate).apply {
                    setMinZoom(m.minZoom.toFloat())
                    setMaxZoom(m.maxZoom.toFloat())
                }
                style.addSource(RasterSource(srcId, tileSet, 256))
            }

            // Layer (insert below custom anchor)
            if (style.getLayer(lyrId) == null) {
                // opacity/visibility encode enabled state
                val layer = RasterLayer(lyrId, srcId).withProperties(
                    PropertyFactory.rasterOpacity(if (m.enabled) 1f else 0f),
                    PropertyFactory.visibility(if (m.enabled) "visible" else "none")
                )
                LayerOrchestrator.addOrPlaceBelow(style, layer, anchorId = Layers.CUSTOM_ANCHOR_LYR, mainHandler = mainHandler)
            } else {
                style.getLayerAs<RasterLayer>(lyrId)?.setProperties(
                    PropertyFactory.rasterOpacity(if (m.enabled) 1f else 0f),
                    PropertyFactory.visibility(if (m.enabled) "visible" else "none")
                )
            }

            // Tracked even when the layer already existed, so later lookups use these exact ids.
            activeById[m.id] = lyrId to srcId
        }
    }

    fun remove(customId: String): Boolean {
        var changed = false
        onUi {
            // Untracked ids fall back to the derived names, so layers left by an earlier session
            // can still be removed.
            val (lyrId, srcId) = activeById[customId] ?: (lyrIdFor(customId) to srcIdFor(customId))
            // runCatching absorbs a failed removal, but changed is still set because the item was
            // found.
            if (style.getLayer(lyrId) != null) { runCatching { style.removeLayer(lyrId) }; changed = true }
            if (style.getSource(srcId) != null) { runCatching { style.removeSource(srcId) }; changed = true }
            if (activeById.remove(customId) != null) changed = true
            // Normalizes only when something was actually removed.
            if (changed) LayerOrchestrator.normalize(style)
        }
        return changed
    }

    fun forceHide(customId: String) {
        onUi {
            val lyrId = activeById[customId]?.first ?: lyrIdFor(customId)
            style.getLayerAs<RasterLayer>(lyrId)?.setProperties(
                PropertyFactory.visibility("none"),
                PropertyFactory.rasterOpacity(0f)
            )
        }
    }

    /** Global stack normalization; keeps basemaps under the anchor and re-applies base visibility. */
    fun normalizeBasemapsUnderAnchorAndReapplyVisibility() {
        onUi {
            LayerOrchestrator.ensureAnchors(style)
            applyBaseVisibility()
            LayerOrchestrator.normalize(style)
        }
    }

    fun setOpacity(customId: String, opacity: Float) {
        // Clamped before posting, e.g. 1.4 becomes 1 (visible) and -0.2 becomes 0, which also
        // hides the layer.
        val clamped = opacity.coerceIn(0f, 1f)
        onUi {
            val lyrId = activeById[customId]?.first ?: lyrIdFor(customId)
            // Does nothing if no layer with that id exists; the map is not re-registered.
            style.getLayerAs<RasterLayer>(lyrId)?.setProperties(
                PropertyFactory.rasterOpacity(clamped),
                PropertyFactory.visibility(if (clamped > 0f) "visible" else "none")
            )
        }
    }
}
