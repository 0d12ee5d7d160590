package com.example.uwisviewer.track

import java.util.Locale
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Einfacher SAX-Parser für GPX-Dateien.
 * Liest alle <trkseg>-Segmente und deren <trkpt>-Koordinaten (lat/lon) ein.
 */
class GpxTrackHandler : DefaultHandler() {

    /** Liste aller Segmente, jedes enthält Liste von Punkten (lat, lon) */
    val segments = mutableListOf<MutableList<Pair<Double, Double>>>()

    /** Text aus <name>-Elementen der GPX-Datei */
    var name: String? = null

    private var inTrkSeg = false
    private var inName = false

    override fun startDocument() {
        // Clearing here lets one handler instance parse several documents without mixing segments.
        segments.clear()
    }

    override fun startElement(
        uri: String?,
        localName: String?,
        qName: String,
        attributes: Attributes?
    ) {
        when (qName.lowercase(Locale.ROOT)) {
            "name" -> inName = true

            "trkseg" -> {
                inTrkSeg = true
                // Every segment gets a list, even one with no valid points.
                segments.add(mutableListOf())
            }

            "trkpt" -> {
                // Points outside a segment are ignored, which also guarantees that last() finds a
                // list.
                if (!inTrkSeg) return
                // Points with a missing or non-numeric lat or lon are skipped without an error.
                val lat = attributes?.getValue("lat")?.toDoubleOrNull() ?: return
                val lon = attributes?.getValue("lon")?.toDoubleOrNull() ?: return
                segments.last().add(lat to lon)
            }
        }
    }

    override fun endElement(uri: String?, localName: String?, qName: String) {
        when (qName.lowercase(Locale.ROOT)) {
            "name" -> { inName = false; name = name?.trim()?.ifEmpty { null } }
            "trkseg" -> inTrkSeg = false
        }
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        // This matches any name element, whether it belongs to the track, the metadata or a
        // waypoint.
        if (inName) {
            // Chunks joined as they come (spaces between words kept); trimmed at the element's end
            name = name.orEmpty() + String(ch, start, length)
        }
    }
}
