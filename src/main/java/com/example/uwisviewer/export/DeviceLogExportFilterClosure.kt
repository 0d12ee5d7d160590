/*
 * Acts as an export predicate: an item passes only when matchesTime and matchesDiver both accept
 * it for the held filter, and the diver check is skipped once the time check fails.
 */
package com.example.uwisviewer.export

import com.example.uwisviewer.export.DeviceLogExporter.ExportLogItem
import com.example.uwisviewer.export.DeviceLogExporter.matchesDiver
import com.example.uwisviewer.export.DeviceLogExporter.matchesTime
import com.example.uwisviewer.ui.DeviceLogExportSheet.DeviceLogExportFilter

internal class DeviceLogExportFilterClosure(
    private val filter: DeviceLogExportFilter
) : (ExportLogItem) -> Boolean {
    override fun invoke(it: ExportLogItem): Boolean =
        matchesTime(filter, it) && matchesDiver(filter, it)
}
