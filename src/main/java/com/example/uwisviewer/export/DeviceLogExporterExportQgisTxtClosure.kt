/*
 * Writes the items returned by fetchAndFilterSorted for a filter into a tab-separated text file in
 * the app cache, then hands a FileProvider content URI to cb. The work runs in the caller's
 * coroutine context, and cb is only handed to the no-data, done or failed closures, each run
 * through withContext on Dispatchers.Main. Each row starts with a numeric record code and a type
 * name, then a date-time and type-specific fields. Missing numbers reach the ...OrSentinel
 * formatters as null.
 */
package com.example.uwisviewer.export

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.example.uwisviewer.export.DeviceLogExporter.ExportLogItem
import com.example.uwisviewer.export.DeviceLogExporter.FILE_PROVIDER_AUTH
import com.example.uwisviewer.export.DeviceLogExporter.exportStampNow
import com.example.uwisviewer.export.DeviceLogExporter.fetchAndFilterSorted
import com.example.uwisviewer.export.DeviceLogExporter.fmtCoordOrSentinel
import com.example.uwisviewer.export.DeviceLogExporter.fmtDdMmYyyyHHmmss
import com.example.uwisviewer.export.DeviceLogExporter.fmtDepthOrSentinel
import com.example.uwisviewer.export.DeviceLogExporter.fmtPressureOrSentinel
import com.example.uwisviewer.export.DeviceLogExporter.fmtTempOrSentinel
import com.example.uwisviewer.export.DeviceLogExporter.fmtYyMmDd
import com.example.uwisviewer.ui.DeviceLogExportSheet.DeviceLogExportFilter
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeviceLogExporterExportQgisTxtClosure(
    private val filter: DeviceLogExportFilter,
    private val context: Context,
    private val cb: (Uri?, String?) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Everything below is inside the try, so a throw from fetching, writing or building
            // the URI is reported through the failure closure instead of leaving the coroutine.
            val filtered = fetchAndFilterSorted(filter)

            // With no matching items, the no-data closure is posted and no file is created.
            if (filtered.isEmpty()) {
                withContext(Dispatchers.Main, DeviceLogExportNoDataClosure(cb))
                return
            }

            // Generate filename (if “ALL”, use log range or just “ALL”)
            val fromStr = if (filter.fromUtc == null && filter.toUtc == null) {
                // minOf and maxOf would throw on an empty list; the early return above keeps the
                // list non-empty here.
                fmtYyMmDd(filtered.minOf { it.gpsUtc })
            } else filter.fromUtc?.let { fmtYyMmDd(it) } ?: "ALL"

            val toStr = if (filter.fromUtc == null && filter.toUtc == null) {
                fmtYyMmDd(filtered.maxOf { it.gpsUtc })
            } else filter.toUtc?.let { fmtYyMmDd(it) } ?: "ALL"

            // For example, with only fromUtc set the name becomes UWIS_log_<from>-ALL_<stamp>.txt.
            val fileName = "UWIS_log_${fromStr}-${toStr}_${exportStampNow()}.txt"
            // The file goes into the app cache directory, and FileOutputStream overwrites any
            // existing file of the same name.
            val outFile = File(context.cacheDir, fileName)

            // Both use blocks close the writer and the stream even when a write throws, so the URI
            // below is only built after the file is closed.
            FileOutputStream(outFile).use { fos ->
                BufferedWriter(OutputStreamWriter(fos, Charset.forName("UTF-8")), 8192).use { w ->
                    for (it in filtered) {
                        // Each handled type writes one tab-separated row ending in CRLF. Types
                        // without a branch write nothing.
                        when (it.type) {

                            ExportLogItem.Type.DivePosition -> {
                                // 150. DivePosition, DateTime, Lon, Lat, Depth, Temp, Pressure, diverId
                                val diverTxt = it.diverId?.toString() ?: ""
                                val row = listOf(
                                    "150",
                                    "DivePosition",
                                    fmtDdMmYyyyHHmmss(it.gpsUtc),
                                    fmtCoordOrSentinel(it.lon),
                                    fmtCoordOrSentinel(it.lat),
                                    fmtDepthOrSentinel(it.depthM),
                                    fmtTempOrSentinel(it.temperatureC),
                                    fmtPressureOrSentinel(it.pressure),
                                    diverTxt
                                )
                                w.write(row.joinToString("\t"))
                                w.write("\r\n")
                            }

                            ExportLogItem.Type.DeviceOn -> {
                                // Meta entries become tab-separated extra columns, formatted by
                                // DeviceLogExportTsvValueClosure in the map's iteration order.
                                val metaBlob = it.meta.entries.joinToString(
                                    "\t",
                                    transform = DeviceLogExportTsvValueClosure
                                )
                                val row = listOf(
                                    "144",
                                    "DeviceOn",
                                    fmtDdMmYyyyHHmmss(it.gpsUtc)
                                )
                                w.write(row.joinToString("\t"))
                                // Extras column only when there is any meta
                                if (metaBlob.isNotEmpty()) w.write("\t$metaBlob")
                                w.write("\r\n")
                            }

                            ExportLogItem.Type.DeviceOff -> {
                                // Same layout as DeviceOn; only the code and the name differ.
                                val metaBlob = it.meta.entries.joinToString(
                                    "\t",
                                    transform = DeviceLogExportTsvValueClosure
                                )
                                val row = listOf(
                                    "145",
                                    "DeviceOff",
                                    fmtDdMmYyyyHHmmss(it.gpsUtc)
                                )
                                w.write(row.joinToString("\t"))
                                // Extras column only when there is any meta
                                if (metaBlob.isNotEmpty()) w.write("\t$metaBlob")
                                w.write("\r\n")
                            }

                            ExportLogItem.Type.DiveStarted -> {
                                // A missing reason gives an empty fourth column, so DiveStarted
                                // rows always have four columns.
                                val reason = it.meta["reason"] ?: ""
                                val row = listOf(
                                    "156",
                                    "DiveStarted",
                                    fmtDdMmYyyyHHmmss(it.gpsUtc),
                                    reason
                                )
                                w.write(row.joinToString("\t"))
                                w.write("\r\n")
                            }

                            ExportLogItem.Type.DiveEnded -> {
                                val row = listOf(
                                    "157",
                                    "DiveEnded",
                                    fmtDdMmYyyyHHmmss(it.gpsUtc)
                                )
                                w.write(row.joinToString("\t"))
                                w.write("\r\n")
                            }

                            ExportLogItem.Type.DiverStartTime -> {
                                // 158. DiverStartTime, DateTime, diverId  (include if available)
                                val diverStr = it.diverId?.toString()
                                    ?: it.meta["diverId"]?.toIntOrNull()?.toString()
                                    ?: ""
                                // The diver column uses the item's diverId first, then the meta
                                // diverId parsed as an integer, and is otherwise empty. For
                                // example, a meta value of 07 becomes 7, and a non-numeric value
                                // becomes empty.
                                val row = listOf(
                                    "158",
                                    "DiverStartTime",
                                    fmtDdMmYyyyHHmmss(it.gpsUtc),
                                    diverStr
                                )
                                w.write(row.joinToString("\t"))
                                w.write("\r\n")
                            }

                            ExportLogItem.Type.BuoyInfo -> {
                                // 148. BuoyInfo, DateTime, Lon, Lat, Suriface1Lon, Suriface1Lat, Suriface2Lon, Suriface2Lat, Temp, conn
                                val s1Lon = it.meta["s1_lon"]?.toDoubleOrNull()
                                // Meta values that are absent or fail to parse become null. Like a
                                // missing lon or lat, they are then written through the sentinel
                                // formatter.
                                val s1Lat = it.meta["s1_lat"]?.toDoubleOrNull()
                                val s2Lon = it.meta["s2_lon"]?.toDoubleOrNull()
                                val s2Lat = it.meta["s2_lat"]?.toDoubleOrNull()
                                val tempX100 = it.meta["water_temp_x100"]?.toIntOrNull()
                                // The meta value is in hundredths, so raw 1234 becomes 12.34. A
                                // raw value of 0xFFFF maps to null.
                                val tempC: Float? = tempX100?.let { raw ->
                                    if (raw == 0xFFFF) null else raw / 100f
                                }
                                // A missing conn value leaves the last column empty.
                                val connectionCode = it.meta["conn"] ?: ""
                                val row = listOf(
                                    "148",
                                    "BuoyInfo",
                                    fmtDdMmYyyyHHmmss(it.gpsUtc),
                                    fmtCoordOrSentinel(it.lon),
                                    fmtCoordOrSentinel(it.lat),
                                    fmtCoordOrSentinel(s1Lon),
                                    fmtCoordOrSentinel(s1Lat),
                                    fmtCoordOrSentinel(s2Lon),
                                    fmtCoordOrSentinel(s2Lat),
                                    fmtTempOrSentinel(tempC),
                                    connectionCode
                                )
                                w.write(row.joinToString("\t"))
                                w.write("\r\n")
                            }

                            // Not part of the QGIS TXT format
                            else -> {}
                        }
                    }
                    w.flush()
                }
            }

            // FileProvider gives a content URI for the cache file rather than a file path.
            val uri: Uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTH, outFile)
            withContext(Dispatchers.Main, DeviceLogExportDoneClosure(cb, uri))
        } catch (t: Throwable) {
            withContext(Dispatchers.Main, DeviceLogExportFailedClosure(cb, t))
        }
    }
}
