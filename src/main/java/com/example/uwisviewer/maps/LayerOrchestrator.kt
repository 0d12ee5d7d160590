/*
 * Keeps a MapLibre style's layer stack in a fixed order around two hidden background layers used
 * as anchors. Unrecognised base layers go below the basemaps anchor, and offline layers sit just
 * above the plain background. Layers matching the middle prefixes go just below the custom anchor,
 * and the UWIS overlays form one contiguous run above it in list order. Callers place layers
 * through the above/below helpers, then request a normalize, which is debounced per style on the
 * main looper. State lives in WeakHashMaps keyed by Style, and most style mutations are wrapped so
 * a failure falls back to appending the layer instead of throwing.
 */
package com.example.uwisviewer.maps

import android.os.Handler
import android.os.Looper
import android.util.Log
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.BackgroundLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.PropertyFactory

internal object LayerOrchestrator {
    private const val TAG = "UWIS/Orchestrator"

    private val ui = Handler(Looper.getMainLooper())
    /**
     * Holds at most one queued runnable per style; a new request replaces the old one.
     */
    private val pendingBaseNormalize = java.util.WeakHashMap<Style, Runnable>()
    private val pendingUwisNormalize = java.util.WeakHashMap<Style, Runnable>()
    /**
     * Set while a normalize runs on a style, so a nested call on the same style returns at once
     * instead of reordering mid-pass.
     */
    private val normalizeInFlight = java.util.WeakHashMap<Style, Boolean>()
    private val normalizeUwisInFlight = java.util.WeakHashMap<Style, Boolean>()

    fun requestNormalize(style: Style, delayMs: Long = 0L) {
        // Cancelling the queued runnable debounces requests: three calls 30 ms apart with delay
        // 100 run normalize once, 100 ms after the last call.
        pendingBaseNormalize.remove(style)?.let { ui.removeCallbacks(it) }
        val r = Runnable {
            try {
                normalize(style)
            } finally {
                pendingBaseNormalize.remove(style)
            }
        }
        pendingBaseNormalize[style] = r
        // A negative delay is clamped to zero, so the work is posted for the next main-loop turn.
        ui.postDelayed(r, delayMs.coerceAtLeast(0L))
    }

    fun requestNormalizeUwis(style: Style, delayMs: Long = 0L) {
        pendingUwisNormalize.remove(style)?.let { ui.removeCallbacks(it) }
        val r = Runnable {
            try {
                normalizeUwisOverlays(style)
            } finally {
                pendingUwisNormalize.remove(style)
            }
        }
        pendingUwisNormalize[style] = r
        ui.postDelayed(r, delayMs.coerceAtLeast(0L))
    }

    private fun isReadyForOps(style: Style): Boolean {
        // A style whose layer list is empty, or whose layer access throws, is treated as not
        // ready.
        return runCatching { style.layers.isNotEmpty() }.getOrDefault(false)
    }

    // Ensure both anchor layers exist
    fun ensureAnchors(style: Style) {
        if (style.getLayer(Layers.BASEMAPS_ANCHOR_LYR) == null) {
            val anchor = BackgroundLayer(Layers.BASEMAPS_ANCHOR_LYR)
                .withProperties(PropertyFactory.visibility("none"))
            // The basemaps anchor goes above the first present layer in this order: coast, admin,
            // offline background, then plain background. If none of these exist, it is appended on
            // top.
            val preferred =
                style.getLayer(Layers.OFFLINE_COAST_LYR)?.id ?:
                style.getLayer(Layers.OFFLINE_ADMIN_LYR)?.id ?:
                style.getLayer(Layers.OFFLINE_BG_LYR)?.id ?:
                style.getLayer(Layers.BG_LYR)?.id
            try {
                preferred?.let { pref -> style.addLayerAbove(anchor, pref) } ?: style.addLayer(anchor)
            } catch (t: Throwable) {
                Log.w(TAG, "add BASEMAPS_ANCHOR fallback addLayer()", t)
                runCatching { style.addLayer(anchor) }
            }
        }
        if (style.getLayer(Layers.CUSTOM_ANCHOR_LYR) == null) {
            val anchor = BackgroundLayer(Layers.CUSTOM_ANCHOR_LYR)
                .withProperties(PropertyFactory.visibility("none"))
            try {
                // The custom anchor must sit directly above the basemaps anchor. If that add
                // throws, it is appended on top and stays out of order until a later normalize.
                style.addLayerAbove(anchor, Layers.BASEMAPS_ANCHOR_LYR)
            } catch (t: Throwable) {
                Log.w(TAG, "add CUSTOM_ANCHOR fallback addLayer(); will normalize later", t)
                runCatching { style.addLayer(anchor) }
            }
        }
    }

    // Layer categories
    private fun isAnchor(id: String) =
        id == Layers.BASEMAPS_ANCHOR_LYR || id == Layers.CUSTOM_ANCHOR_LYR

    private fun isOffline(id: String) =
        id == Layers.OFFLINE_BG_LYR || id == Layers.OFFLINE_ADMIN_LYR || id == Layers.OFFLINE_COAST_LYR

    private fun isMiddle(id: String): Boolean =
        Layers.MIDDLE_PREFIXES.any { id.startsWith(it) }

    private fun isUwis(id: String): Boolean =
        id in Layers.UWIS_IDS_BOTTOM_TO_TOP

    private fun isOurKnown(id: String): Boolean =
        isAnchor(id) || isOffline(id) || isMiddle(id) || isUwis(id)

    // Placement helpers
    fun addOrPlaceBelow(style: Style, newLayer: Layer, anchorId: String, mainHandler: Handler = ui) {
        ensureAnchors(style)
        // Only the two anchor IDs are honoured; any other anchorId, even an existing layer, sends
        // the new layer to the top of the stack.
        val anchor = if (isAnchor(anchorId))
            style.getLayer(anchorId) else null
        if (anchor == null) {
            Log.w(TAG, "Anchor '$anchorId' missing; fallback addLayer() for '${newLayer.id}'")
            runCatching { style.addLayer(newLayer) }
            return
        }
        try {
            style.addLayerBelow(newLayer, anchor.id)
        } catch (t: Throwable) {
            Log.w(TAG, "addLayerBelow failed → fallback addLayer()", t)
            runCatching { style.addLayer(newLayer) }
        }
    }

    fun addOrPlaceAbove(style: Style, newLayer: Layer, anchorId: String, mainHandler: Handler = ui) {
        ensureAnchors(style)
        val anchor = if (isAnchor(anchorId))
            style.getLayer(anchorId) else null
        if (anchor == null) {
            Log.w(TAG, "Anchor '$anchorId' missing; fallback addLayer() for '${newLayer.id}'")
            runCatching { style.addLayer(newLayer) }
            return
        }
        try {
            style.addLayerAbove(newLayer, anchor.id)
        } catch (t: Throwable) {
            Log.w(TAG, "addLayerAbove failed → fallback addLayer()", t)
            runCatching { style.addLayer(newLayer) }
        }
    }

    // Base stack normalizer
    fun normalize(style: Style) {
        if (!isReadyForOps(style)) {
            Log.w(TAG, "normalize skipped: style not ready yet")
            return
        }
        if (normalizeInFlight[style] == true) return
        normalizeInFlight[style] = true
        try {
            ensureAnchors(style)
            // The IDs are snapshotted before any moves, so the loops below walk a fixed list while
            // the real stack changes.
            val ids = runCatching { style.layers.map { it.id } }.getOrElse { emptyList() }

            val backgroundAnchor = style.getLayer(Layers.BG_LYR)?.id
            if (backgroundAnchor != null) {
                // Each layer is put directly above the background in turn, so later ones land
                // lower. The final order from bottom to top is background, coast, admin, then
                // offline background.
                listOf(Layers.OFFLINE_BG_LYR, Layers.OFFLINE_ADMIN_LYR, Layers.OFFLINE_COAST_LYR).forEach { id ->
                    if (style.getLayer(id) != null) moveLayerAbove(style, id, backgroundAnchor)
                }
            }

            // The snapshot runs bottom to top, and each layer is inserted just under the custom
            // anchor. Each one therefore lands above the previous one, and the middle layers keep
            // their relative order.
            ids.forEach { id -> if (isMiddle(id)) moveLayerBelow(style, id, Layers.CUSTOM_ANCHOR_LYR) }
            // The plain background stays at the bottom, under the offline layers
            ids.forEach { id -> if (!isOurKnown(id) && id != backgroundAnchor) moveLayerBelow(style, id, Layers.BASEMAPS_ANCHOR_LYR) }
        } finally {
            normalizeInFlight[style] = false
        }
    }

    /**
     * Moving a layer means removing it and re-adding it next to the anchor, each step in its own
     * runCatching. The self-check avoids anchoring a layer to itself after it has been removed.
     */
    private fun moveLayerBelow(style: Style, targetId: String, anchorId: String) {
        if (targetId == anchorId) return
        val layer = style.getLayer(targetId) ?: return
        runCatching { style.removeLayer(layer) }
        runCatching { style.addLayerBelow(layer, anchorId) }
    }

    private fun moveLayerAbove(style: Style, targetId: String, anchorId: String) {
        if (targetId == anchorId) return
        val layer = style.getLayer(targetId) ?: return
        runCatching { style.removeLayer(layer) }
        runCatching { style.addLayerAbove(layer, anchorId) }
    }

    // UWIS overlays normalizer (keep UWIS contiguous above CUSTOM).
    fun normalizeUwisOverlays(style: Style) {
        if (!isReadyForOps(style)) {
            Log.w(TAG, "normalizeUwisOverlays skipped: style not ready")
            return
        }
        if (normalizeUwisInFlight[style] == true) return
        normalizeUwisInFlight[style] = true
        try {
            ensureAnchors(style)
            // The return inside run exits normalizeUwisOverlays itself, and the finally block
            // still clears the in-flight flag.
            val anchor = style.getLayer(Layers.CUSTOM_ANCHOR_LYR)?.id ?: run {
                Log.w(TAG, "normalizeUwisOverlays: custom anchor missing")
                return
            }

            // The result keeps the bottom-to-top order of UWIS_IDS_BOTTOM_TO_TOP, dropping IDs the
            // style lacks.
            val present = Layers.UWIS_IDS_BOTTOM_TO_TOP.mapNotNull { id ->
                style.getLayer(id)?.let { id }
            }
            if (present.isEmpty()) return

            // Each layer is chained above the previous one. For present [A, C], A goes right above
            // the custom anchor and C right above A, so the run is contiguous whatever the layers'
            // prior positions.
            var prev: String = anchor
            for (id in present) {
                val layer = style.getLayer(id) ?: continue
                runCatching { style.removeLayer(layer) }
                try {
                    style.addLayerAbove(layer, prev)
                } catch (t: Throwable) {
                    Log.w(TAG, "addLayerAbove($id, $prev) failed → fallback addLayer()")
                    // prev still advances after this fallback, so the next overlay is placed above
                    // this appended layer.
                    runCatching { style.addLayer(layer) }
                }
                prev = id
            }
        } finally {
            normalizeUwisInFlight[style] = false
        }
    }

    // Logs layers above the custom anchor that are not ours
    fun dumpForeignAboveCustom(style: Style, tag: String = "UWIS/STACK") {
        val ids = runCatching { style.layers.map { it.id } }.getOrElse { emptyList() }
        val customIdx = ids.indexOf(Layers.CUSTOM_ANCHOR_LYR)
        if (customIdx < 0) { Log.d(tag, "custom anchor missing; nothing to dump"); return }
        // MapLibre lists layers bottom to top, so this takes everything above the anchor. For [bg,
        // basemaps, custom, uwisA, foo], customIdx is 2 and only foo is reported.
        val foreign = ids.drop(customIdx + 1).filter { !isOurKnown(it) }
        Log.d(tag, "---- Foreign layers ABOVE CUSTOM anchor ----")
        if (foreign.isEmpty()) Log.d(tag, "(none)")
        foreign.forEach { Log.d(tag, "  $it") }
        Log.d(tag, "-------------------------------------------")
    }
}
