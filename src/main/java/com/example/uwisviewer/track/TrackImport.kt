/*
 * Imports a GeoJSON or GPX document from a content URI and turns it into an
 * ImportedTracksStore.Imported whose features each carry a "stroke" color. GeoJSON input may be a
 * FeatureCollection, a single Feature or a bare LineString or MultiLineString. It is normalized
 * into a collection, and each feature's stroke is then rewritten as hex. GPX input is parsed with
 * SAX through GpxTrackHandler, and each segment becomes one LineString feature.
 */
package com.example.uwisviewer.track

import android.content.ContentResolver
import android.net.Uri
import com.example.uwisviewer.util.ColorUtil
import org.json.JSONObject
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

object TrackImport {

    private fun readAll(cr: ContentResolver, uri: android.net.Uri): String =
        cr.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""

    // GeoJSON → FeatureCollection へ正規化（Feature / Geometry / FC の各形式に対応）
    private fun toFeatureCollection(obj: JSONObject): FeatureCollection {
        // Any type not matched below, including an absent one, falls through to an empty
        // collection.
        val type = obj.optString("type") ?: return FeatureCollection.fromFeatures(emptyArray())

        return when (type) {
            // FeatureCollection はそのまま
            "FeatureCollection" -> FeatureCollection.fromJson(obj.toString())

            // 単一 Feature → 1件の FeatureCollection へ
            "Feature" -> FeatureCollection.fromFeatures(arrayOf(Feature.fromJson(obj.toString())))

            // 直接 Geometry（LineString / MultiLineString）→ Feature 化
            "LineString", "MultiLineString" -> {
                // A bare geometry is wrapped in a Feature with empty properties, so the stroke
                // step below can add to it.
                val feature = JSONObject().apply {
                    put("type", "Feature")
                    put("geometry", obj)
                    put("properties", JSONObject())
                }
                FeatureCollection.fromFeatures(arrayOf(Feature.fromJson(feature.toString())))
            }

            else -> FeatureCollection.fromFeatures(emptyArray())
        }
    }

    fun parseGeoJson(
        cr: ContentResolver,
        uri: Uri,
        id: String
    ): ImportedTracksStore.Imported {
        val json = readAll(cr, uri)
        val obj = JSONObject(json)

        // 任意の形式を FeatureCollection に正規化
        val fc = toFeatureCollection(obj)

        // stroke を正規化（属性に無い場合は色を割り当て）
        val features = fc.features()?.mapIndexed { idx, f ->
            val strokeStr = f.getStringProperty("stroke") ?: ""
            // The color comes from the first source that works: a parsable "stroke", then the
            // diver_id property, then the feature's position. For example, the second feature with
            // neither of the first two gets colorForDiverId(1).
            val strokeInt = ColorUtil.parseColorOrNull(strokeStr)
                ?: ColorUtil.colorForDiverId(f.getNumberProperty("diver_id")?.toInt() ?: idx)
            f.addStringProperty("stroke", ColorUtil.toHex(strokeInt))
            f
        } ?: emptyList()

        // name は FeatureCollection 側に付いていればそれを優先、無ければ id を使用
        val name = obj.optString("name", id)

        val normalizedFc = FeatureCollection.fromFeatures(features)
        return ImportedTracksStore.Imported(id = id, title = name, features = normalizedFc)
    }

    fun parseGpx(
        cr: ContentResolver,
        uri: android.net.Uri,
        id: String
    ): ImportedTracksStore.Imported {
        val ins = cr.openInputStream(uri)
        val bytes = java.io.BufferedInputStream(ins).use { it.readBytes() }
        val gpxText = bytes.toString(Charsets.UTF_8)
        // Only the first uwis:color element in the whole file counts, and it must hold 6 or 8 hex
        // digits. All segments share that one color.
        val colorHex = Regex("""<uwis:color>(#[0-9A-Fa-f]{6,8})</uwis:color>""")
            .find(gpxText)?.groupValues?.getOrNull(1)
        val colorInt = ColorUtil.parseColorOrNull(colorHex)

        val spf = javax.xml.parsers.SAXParserFactory.newInstance()
        // 外部エンティティを読み込まない（未対応の実装では無視）
        runCatching { spf.setFeature("http://xml.org/sax/features/external-general-entities", false) }
        runCatching { spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        val parser = spf.newSAXParser()
        val handler = com.example.uwisviewer.track.GpxTrackHandler()
        parser.parse(gpxText.toByteArray(Charsets.UTF_8).inputStream(), handler)

        val features = mutableListOf<Feature>()
        for (seg in handler.segments) {
            // Segment entries are destructured as lat then lon, while Point.fromLngLat takes lon
            // first. Points the factory rejects are dropped.
            val pts = seg.mapNotNull { (lat, lon) ->
                runCatching { Point.fromLngLat(lon, lat) }.getOrNull()
            }
            // Segments with fewer than two usable points are skipped, because a LineString needs
            // at least two positions.
            if (pts.size >= 2) {
                val feat = Feature.fromGeometry(LineString.fromLngLats(pts))
                // Without a usable color in the file, every segment gets colorForDiverId(0).
                val strokeHex = colorInt?.let { ColorUtil.toHex(it) } ?: ColorUtil.toHex(ColorUtil.colorForDiverId(0))
                feat.addStringProperty("stroke", strokeHex)
                features.add(feat)
            }
        }

        val fc = FeatureCollection.fromFeatures(features)
        return ImportedTracksStore.Imported(id = id, title = handler.name ?: id, features = fc)
    }
}
