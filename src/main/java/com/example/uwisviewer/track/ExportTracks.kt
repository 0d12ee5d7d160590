package com.example.uwisviewer.track

import android.text.TextUtils
import com.example.uwisviewer.util.ColorUtil
import java.time.Instant
import java.util.Locale

/** Session and its chosen divers (all if none chosen): colour (set or stable fallback) and time-ordered points. */
private fun sessionTracks(
    sessionId: SessionId?,
    keys: Set<DiverKey>
): Pair<SessionMeta, Map<DiverKey, Pair<Int, List<TrackPoint>>>>? {
    // With no session id, or an id missing from the snapshot, the result is null.
    val sid = sessionId ?: return null
    val (meta, byDiver) = TrackLogger.snapshot()[sid] ?: return null
    // An empty key set means all divers, not none.
    val chosen = if (keys.isEmpty()) byDiver else byDiver.filterKeys { it in keys }
    return meta to chosen.mapValues { (k, v) ->
        (v.first ?: ColorUtil.colorForDiverId(k.id)) to v.second.sortedBy { it.tMillis }
    }
}

/**
 * Escapes text for XML; every title, name and alias written into KML or GPX goes through it.
 */
private fun esc(s: String): String = TextUtils.htmlEncode(s)

/**
 * ISO-8601 in UTC with a Z suffix, e.g. 0 → 1970-01-01T00:00:00Z.
 */
private fun isoUtc(tMillis: Long): String = Instant.ofEpochMilli(tMillis).toString()

/**
 * A blank alias is shown as a dash.
 */
private fun diverTitle(k: DiverKey): String = "Diver ${k.id} — ${k.alias.ifBlank { "—" }}"

fun buildKmlForSession(title: String, sessionId: SessionId?, keys: Set<DiverKey>): String {
    val sb = StringBuilder()
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
    sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n")
    sb.append("<name>").append(esc(title)).append("</name>\n")
    // A missing session still yields a valid KML document holding only the title.
    val (meta, divers) = sessionTracks(sessionId, keys)
        ?: return sb.append("</Document>\n</kml>\n").toString()
    sb.append("<description>").append(esc(meta.name)).append("</description>\n")

    // One line style per diver (KML colour is aabbggrr)
    divers.entries
        .sortedWith(compareBy(DiverIdSortKey, DiverAliasSortKey))
        .forEachIndexed { i, (_, v) ->
            val c = v.first
            // The Int colour is 0xRRGGBB, and KML wants opaque aabbggrr, e.g. 0x12AB34 → ff34ab12.
            val abgr = String.format(Locale.US, "ff%02x%02x%02x", c and 0xFF, (c shr 8) and 0xFF, (c shr 16) and 0xFF)
            // Style ids s0, s1, … follow the same sort as the placemarks below, so index i links
            // each diver to its style.
            sb.append("<Style id=\"s$i\"><LineStyle><color>").append(abgr)
                .append("</color><width>3</width></LineStyle></Style>\n")
        }

    // One placemark per diver: time span and line (z = -depth)
    divers.entries
        .sortedWith(compareBy(DiverIdSortKey, DiverAliasSortKey))
        .forEachIndexed { i, (k, v) ->
            val pts = v.second
            // A diver with no points gets no placemark but still uses its index, so style ids stay
            // aligned.
            if (pts.isEmpty()) return@forEachIndexed
            sb.append("<Placemark><name>").append(esc(diverTitle(k))).append("</name>\n")
            sb.append("<TimeSpan><begin>").append(isoUtc(pts.first().tMillis)).append("</begin><end>")
                .append(isoUtc(pts.last().tMillis)).append("</end></TimeSpan><styleUrl>#s$i</styleUrl>\n")
            sb.append("<LineString><altitudeMode>absolute</altitudeMode><coordinates>\n")
            // KML coordinates are lon,lat,alt. Depth is negated so tracks lie below zero, and a
            // missing depth becomes 0.
            pts.forEach { p -> sb.append(p.lon).append(',').append(p.lat).append(',').append(p.depthM?.let { -it } ?: 0.0).append('\n') }
            sb.append("</coordinates></LineString></Placemark>\n")
        }
    return sb.append("</Document>\n</kml>\n").toString()
}

fun buildGpxForSession(title: String, sessionId: SessionId?, keys: Set<DiverKey>): String {
    val sb = StringBuilder()
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
    sb.append("<gpx version=\"1.1\" creator=\"UWIS Viewer\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:uwis=\"urn:uwis:gpx\">\n")
    sb.append("<metadata><name>").append(esc(title)).append("</name></metadata>\n")
    // A missing session gives a GPX that holds only metadata.
    val divers = sessionTracks(sessionId, keys)?.second ?: emptyMap()

    // One track per diver; its colour in <uwis:color> (read back by TrackImport.parseGpx)
    divers.entries
        .sortedWith(compareBy(DiverIdSortKey, DiverAliasSortKey))
        .forEach { (k, v) ->
            sb.append("<trk><name>").append(esc(diverTitle(k))).append("</name>\n")
            sb.append("<extensions><uwis:color>").append(ColorUtil.toHex(v.first)).append("</uwis:color></extensions>\n<trkseg>\n")
            v.second.forEach { p ->
                sb.append("<trkpt lat=\"").append(p.lat).append("\" lon=\"").append(p.lon).append("\">")
                // ele is the negated depth. Points without depth have no ele element.
                p.depthM?.let { sb.append("<ele>").append(-it).append("</ele>") }
                sb.append("<time>").append(isoUtc(p.tMillis)).append("</time></trkpt>\n")
            }
            sb.append("</trkseg></trk>\n")
        }
    return sb.append("</gpx>\n").toString()
}

fun buildCsvForSession(sessionId: SessionId?, keys: Set<DiverKey>): String {
    // The header order must match the order of the fields appended per point.
    val sb = StringBuilder("session_id,session_name,diver_id,alias,time_utc,timestamp_ms,lat,lon,depth_m\n")
    val (meta, divers) = sessionTracks(sessionId, keys) ?: return sb.toString()
    // Fields are not quoted, so commas in names become underscores to keep the columns intact.
    val session = meta.name.replace(',', '_')
    divers.entries
        .sortedWith(compareBy(DiverIdSortKey, DiverAliasSortKey))
        .forEach { (k, v) ->
            val alias = k.alias.replace(',', '_')
            v.second.forEach { p ->
                sb.append(meta.id.id).append(',').append(session).append(',').append(k.id).append(',')
                    .append(alias).append(',').append(isoUtc(p.tMillis)).append(',').append(p.tMillis).append(',')
                    .append(p.lat).append(',').append(p.lon).append(',').append(p.depthM?.toString() ?: "").append('\n')
            }
        }
    return sb.toString()
}
