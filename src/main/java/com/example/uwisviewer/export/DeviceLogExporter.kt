/*
 * Exports device log records, obtained through a replaceable fetcher, to files that the app shares
 * by content URI. fetchAndFilterSorted pulls records from DeviceLogData.fetcher, filters them by
 * the export filter and sorts them. The NDJSON path then encodes each record as one line and
 * writes the file under the app's external Downloads folder. The callback then receives a
 * FileProvider URI and MIME type on the main thread. The fetcher is shared global state that must
 * be set before exporting. The formatting helpers render times in UTC and numbers with Locale.US,
 * writing fixed sentinel strings when a value is null.
 */
package com.example.uwisviewer.export

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import com.example.uwisviewer.ui.DeviceLogExportSheet.DeviceLogExportFilter
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object DeviceLogExporter {

    // ---- Centralized sentinels for invalid values ----
    private const val SENT_COORD = "-214.7483648"
    /**
     * Depth and pressure both fall back to this string; temperature uses the next one.
     */
    private const val SENT_655_35 = "655.35"
    private const val SENT_327_68 = "327.68"

    // FileProvider authority used to share the exported files
    internal const val FILE_PROVIDER_AUTH = "com.example.uwisviewer.fileprovider"

    // ---------------- Public API ----------------

    fun exportQgisTxt(
        context: Context,
        filter: DeviceLogExportFilter,
        cb: (Uri?, String?) -> Unit
    ) {
        // The closure writes the file to the cache and reports uri, "no data" or failure on Main
        CoroutineScope(Dispatchers.IO).launch(block = DeviceLogExporterExportQgisTxtClosure(filter, context, cb))
    }

    /**
     * The callback gets the URI plus MIME type on success; an empty result still writes an empty
     * file and reports its URI.
     */
    fun exportAllNdjson(
        context: Context,
        filter: DeviceLogExportFilter,
        cb: (Uri?, String?) -> Unit
    ) {
        // Each call builds its own scope, so the job is not cancelled with the caller's lifecycle
        // and the callback may run after the caller is gone.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val items = fetchAndFilterSorted(filter)

                // Build NDJSON
                val js = Json { encodeDefaults = true }
                val sw = StringBuilder()
                items.forEach { item ->
                    val line = js.encodeToString(item)
                    // Every record, the last included, ends with a newline, so n items give n
                    // terminated lines.
                    sw.append(line).append('\n')
                }

                // The name holds a six-digit UTC day and a ten-digit minute stamp plus Z, taken
                // from two separate Instant.now() calls.
                val fileName = "uwis_device_logs_all_d${fmtYyMmDd(Instant.now())}_${exportStampNow()}.ndjson"

                // Save to app-specific external Downloads directory
                val outDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                val file = File(outDir, fileName)
                // writeText replaces any existing file, so two exports within the same minute
                // overwrite each other.
                file.writeText(sw.toString(), Charsets.UTF_8)

                // The authority and directory must match the manifest's provider paths, or
                // getUriForFile throws and the catch reports the failure.
                val uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTH, file)
                withContext(Dispatchers.Main) { cb(uri, "application/x-ndjson") } // the callback touches views
            } catch (t: Throwable) {
                // No folder, a failed write or fetch: reported like the QGIS export's failures
                withContext(Dispatchers.Main, DeviceLogExportFailedClosure(cb, t))
            }
        }
    }

// ---------------- Models for filtering and JSON ----------------

    @Serializable
    data class ExportLogItem(
        @SerialName("type") val type: Type,
        @SerialName("gps_utc") @Serializable(with = InstantAsIsoSerializer::class) val gpsUtc: Instant,
        @SerialName("diver_id") val diverId: Int? = null,
        @SerialName("lat") val lat: Double? = null,
        @SerialName("lon") val lon: Double? = null,
        @SerialName("depth_m") val depthM: Float? = null,
        @SerialName("temp_c") val temperatureC: Float? = null,
        @SerialName("pressure") val pressure: Float? = null,
        // Extended fields (for 'all' export)
        @SerialName("msg_type_id") val msgTypeId: Int? = null,
        @SerialName("device_ts_raw") val deviceTsRaw: Long? = null,
        @SerialName("payload_raw") val payloadRaw: String? = null,
        @SerialName("device_unix") val deviceUnix: Long? = null,
        @SerialName("device_utc_iso") val deviceUtcIso: String? = null,
        @SerialName("meta") val meta: Map<String, String> = emptyMap()
    ) {
        /**
         * Entries have no SerialName, so they encode by constant name, such as "DivePosition".
         */
        @Serializable
        enum class Type {
            BuoyInfo, DivePosition, DeviceOn, DeviceOff,
            DiveStarted, DiveEnded, DiverStartTime, DiveLogContent,
            Other
        }
    }


// ---------------- Data source expectation for both exporters ----------------

    /**
     * Expected backing fetcher. Wire this to your repo/DAO.
     * Results are filtered and sorted by gpsUtc after fetching.
     */
    object DeviceLogData {
        /**
         * The default returns an empty list, so exports stay empty until this is assigned.
         */
        var fetcher: (suspend (DeviceLogExportFilter) -> List<ExportLogItem>) = { _ -> emptyList() }
    }

    // ---------------- Helpers ----------------

    internal fun matchesTime(filter: DeviceLogExportFilter, item: ExportLogItem): Boolean {
        // Both bounds are inclusive and a null bound is open; with fromUtc at 10:00, an item at
        // exactly 10:00 passes.
        val afterStart = filter.fromUtc?.let { !item.gpsUtc.isBefore(it) } ?: true
        val beforeEnd  = filter.toUtc?.let { !item.gpsUtc.isAfter(it) } ?: true
        return afterStart && beforeEnd
    }

    internal fun matchesDiver(filter: DeviceLogExportFilter, item: ExportLogItem): Boolean {
        if (filter.diverIds.isEmpty()) return true
        // When diver IDs are requested, items with no diver ID are excluded.
        val id = item.diverId ?: return false
        return id in filter.diverIds
    }

    internal suspend fun fetchAndFilterSorted(filter: DeviceLogExportFilter): List<ExportLogItem> {
        // The filter is passed to the fetcher and applied again here, so the fetcher may return a
        // superset.
        return DeviceLogData.fetcher(filter)
            .asSequence()
            .filter(DeviceLogExportFilterClosure(filter))
            .sortedWith(DeviceLogExportTimeComparator())
            .toList()
    }

    internal fun fmtDdMmYyyyHHmmss(ts: Instant): String {
        // Formatting is in UTC whatever the device zone, so 23:30 UTC prints 23:30 even on a UTC+2
        // device.
        val fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss").withZone(ZoneOffset.UTC)
        return fmt.format(ts)
    }

    /**
     * Locale.US keeps a dot separator; 1.5 becomes "1.5000000".
     */
    internal fun fmtCoordOrSentinel(d: Double?): String =
        if (d != null) String.format(Locale.US, "%.7f", d) else SENT_COORD

    /**
     * For example, 3.1 becomes "3.10".
     */
    internal fun fmtDepthOrSentinel(m: Float?): String =
        if (m != null) String.format(Locale.US, "%.2f", m) else SENT_655_35

    internal fun fmtTempOrSentinel(c: Float?): String =
        if (c != null) String.format(Locale.US, "%.2f", c) else SENT_327_68

    internal fun fmtPressureOrSentinel(p: Float?): String =
        if (p != null) String.format(Locale.US, "%.2f", p) else SENT_655_35

    internal fun fmtYyMmDd(ts: Instant): String {
        val fmt = DateTimeFormatter.ofPattern("yyMMdd").withZone(ZoneOffset.UTC)
        return fmt.format(ts)
    }

    /** yyMMddHHmm followed by 'Z' to denote UTC/zulu time. */
    internal fun exportStampNow(): String {
        // Minute precision only; seconds are dropped.
        val fmt = DateTimeFormatter.ofPattern("yyMMddHHmm").withZone(ZoneOffset.UTC)
        return fmt.format(Instant.now()) + "Z"
    }

    /** Replace control whitespace that could break TSV columns/rows. */
    internal fun tsv(s: String): String = s.replace("\t", " ").replace("\r", " ").replace("\n", " ")
}
