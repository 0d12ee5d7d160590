/*
 * Keeps imported tracks in memory for the process, in insertion order, in a thread-safe
 * copy-on-write list.
 */
package com.example.uwisviewer.track

import java.util.concurrent.CopyOnWriteArrayList
import org.maplibre.geojson.FeatureCollection

object ImportedTracksStore {

    data class Imported(
        val id: String,
        val title: String?,
        val features: FeatureCollection
    )

    private val items = CopyOnWriteArrayList<Imported>()

    fun all(): List<Imported> = items.toList()

    /**
     * Remove-then-add moves a replaced track to the end; the two steps are not atomic together.
     */
    fun upsert(repl: Imported) {
        items.removeAll { it.id == repl.id }
        items.add(repl)
    }

    fun clear() {
        items.clear()
    }
}
