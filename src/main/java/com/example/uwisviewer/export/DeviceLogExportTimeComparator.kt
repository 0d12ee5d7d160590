/*
 * Orders export log items by gpsUtc ascending, using compareValues so any null values sort first.
 */
package com.example.uwisviewer.export

import com.example.uwisviewer.export.DeviceLogExporter.ExportLogItem
import kotlin.comparisons.compareValues

class DeviceLogExportTimeComparator : Comparator<ExportLogItem> {
    override fun compare(a: ExportLogItem, b: ExportLogItem): Int =
        compareValues(a.gpsUtc, b.gpsUtc)
}
