/*
 * Holds static marks and dynamic mark metadata for the whole process, in two concurrent maps keyed
 * by mark id. Setting an id again replaces its entry, and clearAll empties both maps.
 */
package com.example.uwisviewer.wire

import java.util.concurrent.ConcurrentHashMap

object MarkDirectory {
    data class DynamicMarkMeta(
        val id: Int,
        val lon: Double,
        val lat: Double,
        val alias: String? = null,
        val depthMeters: Double? = null
    )

    data class StaticMark(
        val id: Int,
        val lon: Double,
        val lat: Double,
        val alias: String? = null,
        val depthMeters: Double? = null
    )

    private val staticMarks = ConcurrentHashMap<Int, StaticMark>()
    private val dynamicMeta = ConcurrentHashMap<Int, DynamicMarkMeta>()

    fun setStatic(id: Int, lon: Double, lat: Double, alias: String?, depthMeters: Double?) {
        staticMarks[id] = StaticMark(id = id, lon = lon, lat = lat, alias = alias, depthMeters = depthMeters)
    }

    fun setDynamicMeta(id: Int, lon: Double, lat: Double, alias: String?, depthMeters: Double?) {
        dynamicMeta[id] = DynamicMarkMeta(id = id, lon = lon, lat = lat, alias = alias, depthMeters = depthMeters)
    }

    /**
     * Sorting builds a new list, so later changes to the map don't alter a list already returned.
     */
    fun staticMarks(): List<StaticMark> = staticMarks.values.sortedBy { it.id }

    fun getDynamicMeta(id: Int): DynamicMarkMeta? = dynamicMeta[id]

    @Synchronized
    fun clearAll() {
        staticMarks.clear()
        dynamicMeta.clear()
    }
}
