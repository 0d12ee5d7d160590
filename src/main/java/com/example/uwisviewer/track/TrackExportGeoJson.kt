/*
 * Turns the logged track points of one session into GeoJSON text, returning a map from file name
 * to file content. buildGeoJsonSplitPerDiver reads a TrackLogger snapshot, looks up the requested
 * session, and walks its divers in a fixed order. Each diver with samples produces two files that
 * share one color and one time-sorted sample list: a LineString file and a file of Point features.
 * The private helpers format times in the device zone, round depths, derive colors and clean the
 * session name for use in file names.
 */
package com.example.uwisviewer.track

import com.example.uwisviewer.wire.DiverDirectory
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private val ISO_LOCAL_TZ: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME

/**
 * Formats the instant in the device's default zone with an offset, so the same tMillis can give
 * different text on devices set to different zones.
 */
private fun toLocalIso(tMillis: Long): String {
    val inst = Instant.ofEpochMilli(tMillis)
    val zdt = ZonedDateTime.ofInstant(inst, ZoneId.systemDefault())
    return zdt.format(ISO_LOCAL_TZ)
}

private fun trimDepth(d: Double): String {
    // Rounds to one decimal using Math.rint, which rounds halves to even. Examples: 12.34 gives
    // 123.4, rounds to 123 and returns "12.3"; 5.96 gives 60, which is a whole number and returns
    // "6"; 0.25 gives 2.5, rounds to 2 and returns "0.2".
    val oneDp = (Math.rint(d * 10.0) / 10.0)
    return if (oneDp % 1.0 == 0.0) oneDp.toInt().toString() else String.format(Locale.US, "%.1f", oneDp)
}

private fun colorHexFrom(id: Int, alias: String, chosenColor: Int?): String {
    // An explicit color wins. Otherwise the low three bytes of the hash of "id|alias" become R, G
    // and B, so the same diver key always maps to the same color.
    val c = chosenColor ?: run {
        val h = "$id|$alias".hashCode()
        val r = (h ushr 16) and 0xFF
        val g = (h ushr 8) and 0xFF
        val b = h and 0xFF
        (r shl 16) or (g shl 8) or b
    }
    // Keeps only the RGB bits and writes them as lowercase hex, so an alpha byte is dropped:
    // 0xFF00FF00 becomes "#00ff00".
    val hex = (c and 0xFFFFFF).toString(16).padStart(6, '0')
    return "#$hex"
}

/**
 * Collapses each run of characters outside letters, digits, dot, underscore and hyphen into one
 * underscore, then strips edge underscores: " Dive A/1 " becomes "Dive_A_1".
 */
private fun sanitizeFilePartStrict(s: String): String =
    s.trim().replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_')

/**
 * 1ダイバーにつき2ファイルを生成：
 *  - <Session>_diver_<id>_line.geojson   (LineString, feature_type=track)
 *  - <Session>_diver_<id>_point.geojson  (Point群,  feature_type=track_point)
 */
fun buildGeoJsonSplitPerDiver(
    sessionId: SessionId?,
    selected: Set<DiverKey>
): Map<String, String> {
    val all = TrackLogger.snapshot()
    // A null session id, or an id missing from the snapshot, yields an empty map and no files.
    val sid = sessionId ?: return emptyMap()
    val (info, byDiverAll) = all[sid] ?: return emptyMap()
    val sessionName = info.name.takeIf { it.isNotBlank() } ?: "Session ${info.id.id}"
    val basePrefix = sanitizeFilePartStrict(sessionName)

    // An empty selection means every diver in the session is exported.
    val filtered = if (selected.isEmpty()) byDiverAll else byDiverAll.filterKeys { it in selected }

    val out = mutableMapOf<String, String>()

    // Sorting by id and then alias gives a fixed export order.
    filtered.entries
        .sortedWith(compareBy({ it.key.id }, { it.key.alias }))
        .forEach { (key, pair) ->
            val (chosenColor, pts) = pair
            val diverId = key.id
            // The dash is used only for displayed text. The color on the next line still hashes
            // the raw alias.
            val alias = key.alias.ifBlank { "—" }
            val unit = DiverDirectory.getUnitSerial(diverId)
            val colorHex = colorHexFrom(diverId, key.alias, chosenColor)

            val samples: List<TrackPoint> = pts.sortedBy { it.tMillis }
            // Skipping empty lists here is what makes samples.first() and samples.last() below
            // safe.
            if (samples.isEmpty()) return@forEach

            // ---------- (A) LineString ----------
            run {
                val coords = JSONArray()
                val coordTimesIn = JSONArray()
                for (p in samples) {
                    // Z is the negated depth, so 12.5 m becomes -12.5. A missing depth is written
                    // as 0.
                    val z = -(p.depthM ?: 0.0)
                    coords.put(JSONArray().put(p.lon).put(p.lat).put(z))
                    coordTimesIn.put(toLocalIso(p.tMillis)) // LineString には coordTimes を同梱
                }
                val timeStart = toLocalIso(samples.first().tMillis)
                val timeEnd   = toLocalIso(samples.last().tMillis)

                val line = JSONObject().put("type", "LineString").put("coordinates", coords)
                val props = JSONObject()
                    .put("feature_type", "track")
                    .put("session_id", info.id.id)
                    .put("session_name", sessionName)
                    .put("diver_id", diverId)
                    .put("alias", alias)
                    .put("unit_serial", unit)
                    .put("point_count", samples.size)
                    .put("start_time", timeStart)
                    .put("end_time", timeEnd)
                    .put("coordTimes", coordTimesIn)
                    .put("stroke", colorHex)
                    .put("stroke-width", 2)
                    .put("title", "Diver $diverId — $alias")

                val fc = JSONObject()
                    .put("type", "FeatureCollection")
                    .put("name", "$sessionName — Diver $diverId line")
                    .put("features", JSONArray().put(
                        JSONObject().put("type","Feature").put("id","line_${info.id.id}_$diverId")
                            .put("properties", props).put("geometry", line)
                    ))

                val fnLine = "${basePrefix}_diver_${diverId}_line.geojson"
                out[fnLine] = fc.toString()
            }

            // ---------- (B) Points ----------
            run {
                val ptFeatures = JSONArray()
                samples.forEachIndexed { idx, p ->
                    val z = -(p.depthM ?: 0.0)
                    val tIso = toLocalIso(p.tMillis)

                    val ptGeom = JSONObject()
                        .put("type", "Point")
                        .put("coordinates", JSONArray().put(p.lon).put(p.lat).put(z))
                    val ptProps = JSONObject()
                        .put("feature_type", "track_point")
                        .put("date_time", tIso)       // ← Features側に LineStringのcoordTimesと同じISO
                        .put("timestamp", p.tMillis)
                        .put("data_name", sessionName)
                        .put("longitude", p.lon)
                        .put("latitude", p.lat)
                        .put("altitude", z)           // Z=-Depth
                    // depth_m is written only when a depth exists, and it is stored as the rounded
                    // string from trimDepth, not as a number.
                    if (p.depthM != null) ptProps.put("depth_m", trimDepth(p.depthM))
                    ptProps
                        .put("diver_id", diverId)
                        .put("alias", alias)
                        .put("unit_serial", unit)
                        .put("marker-color", colorHex)
                        .put("marker-symbol", "circle")
                        .put("title", "Diver $diverId — $alias")

                    // The id suffix is the index in time order, so ids are unique per diver within
                    // a session.
                    ptFeatures.put(
                        JSONObject().put("type","Feature").put("id","pt_${info.id.id}_${diverId}_$idx")
                            .put("properties", ptProps).put("geometry", ptGeom)
                    )
                }

                val fc = JSONObject()
                    .put("type", "FeatureCollection")
                    .put("name", "$sessionName — Diver $diverId points")
                    .put("features", ptFeatures)

                val fnPoints = "${basePrefix}_diver_${diverId}_point.geojson"
                out[fnPoints] = fc.toString()
            }
        }

    return out
}
